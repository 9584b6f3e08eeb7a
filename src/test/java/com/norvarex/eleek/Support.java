/*
 * Helpers shared by the Robolectric tests. startServer launches the vehicle server once as a
 * separate JVM, and the other helpers act as a user: typing, clicking, waiting for toasts and
 * following started activities. Server replies arrive on real threads, so every wait goes through
 * waitFor, which keeps running the main looper's queued work until a condition holds.
 */
package com.norvarex.eleek;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Test support: starts the server stand-in once per JVM and drives the app as a user does. */
final class Support {
	private Support() {
	}

	/** Starts stubs/server once for the whole test JVM (the System class is shared by Robolectric's sandboxes). */
	static synchronized void startServer() throws Exception {
		if (System.getProperty("eleek.stub.started") != null) {
			return;
		}
		// Runs the server source file with this JDK's own java; the trust store path from the test
		// JVM is where the server writes its certificate, and it must be set, since a null command
		// element makes ProcessBuilder throw.
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		final Process server = new ProcessBuilder(java, "stubs/server/VehicleServer.java",
				"stubs/server/vehicles.txt", System.getProperty("javax.net.ssl.trustStore"))
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
		String line;
		// Echoes server output until its ready line, printed once both ports listen; end of stream
		// first means the process ended.
		while ((line = out.readLine()) != null && !line.contains("ready")) {
			System.out.println(line);
		}
		if (line == null) {
			fail("the server stand-in did not start");
		}
		// Keeps reading the merged output so a full pipe never blocks the server's writes.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (Exception e) {
			}
		});
		drain.setDaemon(true);
		drain.start();
		// Set only after ready, so a start that fails is tried again by the next caller.
		System.setProperty("eleek.stub.started", "yes");
	}

	/** Runs the main looper until the condition holds: the app's tasks and HTTP requests run on real threads. */
	static void waitFor(BooleanSupplier condition) {
		// The 20-second deadline is checked between polls; each poll runs queued main-looper work,
		// then sleeps 20 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a toast with the given text and returns it. */
	static void waitForToast(String text) {
		// String.valueOf turns a missing toast into text, so the comparison never throws before
		// the first toast.
		waitFor(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
	}

	/** Waits for the activity to start another one, and brings that one up. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		// Peeking leaves the intent queued and getNextStartedActivity then takes it, so a later
		// call waits for the next start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((android.widget.TextView) activity.findViewById(id)).getText().toString();
	}

	static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		// Runs what the click posted to the main looper before the caller checks the outcome.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Logs in from the login screen as a user does, and brings up the home page. */
	static HomePageActivity login(String user, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editTextAccounts, user);
		type(login, R.id.editTextPassword, password);
		return open(login, R.id.buttonVerify, HomePageActivity.class);
	}

	/** The app's stored user information. */
	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
	}

	/** Clicks a view of the screen and brings up the screen it opens. */
	static <T extends Activity> T open(Activity from, int id, Class<T> screen) {
		click(from, id);
		return next(from, screen);
	}

	/** What the register screen leaves on the phone for its user's car. */
	static void registeredOnThisPhone(String user, String password, String device) {
		// commit writes synchronously, so the values are in place before the next screen reads
		// them.
		prefs().edit()
				.putString("APP_USER_NAME", user).putString("APP_USER_PASS", password)
				.putString("APP_DEVICE_ID", device).commit();
	}
}
