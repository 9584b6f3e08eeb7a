/*
 * Robolectric tests for the home page and its shared toolbar: every tile and toolbar button must
 * start the right activity, and the exit button must ask before logging out. The exit path ends
 * the process. A temporary `SecurityManager` therefore turns `System.exit` into an exception the
 * test can catch, and the previous manager is restored in all cases.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import java.security.Permission;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	@Test
	public void homePageOpensEveryScreen() {
		registeredOnThisPhone("zhangsan", "123456", "860001000000001");
		HomePageActivity home = login("zhangsan", "123456");
		int[] tiles = { R.id.magnetInformationCenter, R.id.magnetAlerter, R.id.magnetLocation,
				R.id.magnetSpeedLimit, R.id.magnetGuard, R.id.magnetMotionProbe, R.id.magnetSoftSecurity,
				R.id.magnetDiagnoseKey, R.id.magnetCharger, R.id.magnetAirConditioner, R.id.imageViewAbout };
		Class<?>[] screens = { InformationCenterActivity.class, AlerterActivity.class, LocationActivity.class,
				SpeedLimitActivity.class, GuardActivity.class, MotionProbeActivity.class, SoftSecurityActivity.class,
				DiagnoseKeyActivity.class, ChargerActivity.class, AirConditionerActivity.class, AboutActivity.class };
		// The tiles and screens arrays are parallel; `open` is given the expected class for each
		// tile.
		for (int i = 0; i < tiles.length; i++) {
			open(home, tiles[i], screens[i].asSubclass(Activity.class));
		}
		click(home, R.id.buttonHome);
		// Pressing Home on the home page itself must start nothing.
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void chargerSeekBarCountsHoursFromOneAndToolbarGoesWhereItSays() {
		registeredOnThisPhone("zhangsan", "123456", "860001000000001");
		HomePageActivity home = login("zhangsan", "123456");
		ChargerActivity charger = open(home, R.id.magnetCharger, ChargerActivity.class);
		PopMarkSeekbar hours = (PopMarkSeekbar) charger.findViewById(R.id.seekBarChargerTime);
		// The hour bar's minimum is 1, so the first selectable charge time is one hour, not zero.
		assertEquals(1, hours.mMin);

		int[] buttons = { R.id.buttonMessage, R.id.buttonRemoter, R.id.buttonDetector, R.id.buttonHome };
		Class<?>[] screens = { LocationActivity.class, RemoterActivity.class, DetectorActivity.class, HomePageActivity.class };
		// Each button gets a new screen because every toolbar jump finishes the screen it was
		// pressed on.
		for (int i = 0; i < buttons.length; i++) {
			ChargerActivity screen = Robolectric.buildActivity(ChargerActivity.class).setup().get();
			click(screen, buttons[i]);
			Intent intent = shadowOf(screen).getNextStartedActivity();
			// The message button opens `LocationActivity`, not a message screen.
			assertEquals(screens[i].getName(), intent.getComponent().getClassName());
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void exitAsksThenLogsOutOrCancels() {
		registeredOnThisPhone("zhangsan", "123456", "860001000000001");
		AirConditionerActivity screen = Robolectric.buildActivity(AirConditionerActivity.class).setup().get();
		click(screen, R.id.buttonExit);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Cancel shows the cancelled toast and must neither start an activity nor log out.
		assertEquals("操作已取消", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(screen).getNextStartedActivity());

		// Login status is set to true so the test can see the confirmed exit clear it.
		prefs().edit()
				.putBoolean("APP_LOGIN_STATUS", true).commit();
		click(screen, R.id.buttonExit);
		SecurityManager before = System.getSecurityManager();
		// `checkExit` turns the app's `System.exit` into a `SecurityException` carrying the
		// status. The empty `checkPermission` lets every other check pass, including putting the
		// old manager back.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// Reaching this line means the positive button returned without trying to exit.
			fail("the app did not end its process");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Always restored, so a failure here cannot leave the process unable to exit for later
			// tests.
			System.setSecurityManager(before);
		}
		// The default is true, so only a stored false passes.
		assertFalse(prefs()
				.getBoolean("APP_LOGIN_STATUS", true));
		// The home-screen intent was recorded before the exit attempt, so the app sends the user
		// to the launcher before ending.
		assertTrue(shadowOf(screen).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
	}
}
