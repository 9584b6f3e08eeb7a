/*
 * Robolectric UI tests for the car-control screens (remote control, speed limit, fence, motion
 * alarm and soft security), run against a server that `startServer` brings up once per class. Each
 * test registers a device on this phone, logs in, and opens a screen from the home page. It then
 * drives the screen through its confirmation dialogs and checks three things: the toast, the
 * drawable or status text, the `SharedPreferences` flags, and what the server now holds for the
 * device, read back by a direct SOAP call in `settings`. Taps and dialog buttons are always
 * followed by idling the main looper so that posted work runs before the assertions.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import java.time.Duration;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Remote control, speed limit, fence, motion alarm, soft security. */
@RunWith(RobolectricTestRunner.class)
public class ControlTest {
	/**
	 * CAR is the device used by most tests; SENT and SET are the success toasts for control
	 * commands and for settings commands. `confirm` and `set` wait for them.
	 */
	static final String CAR = "860001000000001", SENT = "远程控制指令发送执行成功", SET = "远程设置指令发送执行成功";

	/**
	 * Runs once before any test in the class, so all tests share one server and whatever state
	 * earlier tests left on it.
	 */
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	@Test
	public void remoteControlSendsCommandsAndShowsTheCar() throws Exception {
		registeredOnThisPhone("zhangsan", "123456", CAR);
		HomePageActivity home = login("zhangsan", "123456");
		RemoterActivity r = open(home, R.id.buttonRemoter, RemoterActivity.class);
		ViewGroup menu = (ViewGroup) r.findViewById(R.id.id_menulayout);
		tap(menu.getChildAt(2)); // 解锁 (child 0 is the centre)
		assertEquals("车门：未锁\n车窗：关闭\n车灯：关闭", text(r, R.id.textViewCarModelStatus));
		assertEquals(R.drawable.car_model_dwb_oxx, picture(r, R.id.magnetCarUnderControl));
		// Child 0 sends whichever command was selected last, but only after a verification dialog.
		// Its title is checked here so that `confirm` presses the right dialog.
		tap(menu.getChildAt(0));
		assertEquals(r.getString(R.string.verify_before_remoter), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm(SENT);
		// `settings` ends with "command:" plus the last control code, so `endsWith` proves this
		// unlock was the most recent command sent.
		assertTrue(settings(CAR).endsWith("command:unlock.do"));
		tap(menu.getChildAt(1)); // 落锁
		tap(menu.getChildAt(0));
		confirm(SENT);
		assertTrue(settings(CAR).endsWith("command:lock.do"));

		// Each light button is checked with the door state left by the previous step: locked after
		// the lock above, unlocked after the light-unlock button.
		flash(r, R.id.buttonRemoterBulb, "锁定", "locatelighter.do");
		flash(r, R.id.buttonRemoterLightunLock, "未锁", "locateunlock.do");
		flash(r, R.id.buttonRemoterLightLock, "锁定", "locatelock.do");

		// Every media source reports a 1000 ms duration, so idling 1001 ms always carries playback
		// past its end.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// A one-element array lets the create listener's lambda hand the created player back to
		// the test.
		MediaPlayer[] player = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((p, shadow) -> player[0] = p);
		click(r, R.id.buttonRemoterSpeaker);
		// Each pass must find the player still playing; after the third 1001 ms idle it has
		// stopped. This shows the sound restarts on completion exactly twice.
		for (int i = 0; i < 3; i++) { // played three times over
			assertTrue(player[0].isPlaying());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1001));
		}
		assertFalse(player[0].isPlaying());

		// Unlock is selected first so that the reset can be seen returning the door to locked.
		tap(menu.getChildAt(2));
		click(r, R.id.buttonRemoterReset);
		assertEquals("关闭车窗车灯车门落锁", ShadowToast.getTextOfLatestToast());
		assertEquals("车门：锁定\n车窗：关闭\n车灯：关闭", text(r, R.id.textViewCarModelStatus));
	}

	@Test
	public void speedLimitIsSentStoredAndShownNextTime() throws Exception {
		registeredOnThisPhone("zhangsan", "123456", CAR);
		HomePageActivity home = login("zhangsan", "123456");
		SpeedLimitActivity s = open(home, R.id.magnetSpeedLimit, SpeedLimitActivity.class);
		// A fresh screen with nothing stored shows the alert off and a 40 KM/H limit.
		assertEquals("关", text(s, R.id.textViewSpeedAlert));
		assertEquals("40KM/H", text(s, R.id.textViewSpeedLimit));
		((SeekBar) s.findViewById(R.id.seekBarSpeedLimit)).setProgress(50);
		set(s, R.id.radioSpeedAlertOn);
		assertEquals("开", text(s, R.id.textViewSpeedAlert));
		// The stored flag is inverted: "0" means on and "1" means off. Progress 50 is expected to
		// be stored and sent as 60, ten above the bar's progress.
		assertEquals("0", pref("APP_SPEEDLIMIT_SET"));
		assertEquals("60", pref("APP_SPEEDLIMIT_VALUE"));
		assertTrue(settings(CAR).startsWith("speed:60;"));

		// A second instance reads the stored preferences, so it must come up with on checked and
		// 60 KM/H shown.
		SpeedLimitActivity again = open(home, R.id.magnetSpeedLimit, SpeedLimitActivity.class);
		assertTrue(checked(again, R.id.radioSpeedAlertOn));
		assertEquals("60KM/H", text(again, R.id.textViewSpeedLimit));
		set(again, R.id.radioSpeedAlertOff);
		assertEquals("1", pref("APP_SPEEDLIMIT_SET"));
		assertTrue(settings(CAR).startsWith("speed:off;"));
	}

	@Test
	public void fenceIsSentStoredAndShownNextTime() throws Exception {
		registeredOnThisPhone("zhangsan", "123456", CAR);
		HomePageActivity home = login("zhangsan", "123456");
		GuardActivity g = open(home, R.id.magnetGuard, GuardActivity.class);
		((SeekBar) g.findViewById(R.id.seekBarRangeLimit)).setProgress(200);
		set(g, R.id.radioRangeLimitOn);
		assertEquals(R.drawable.car_guard_on, picture(g, R.id.magnetCarUnderControl));
		// The fence uses the same inverted flag. Progress 200 is expected as a stored and sent
		// value of 300, one hundred above the bar.
		assertEquals("0", pref("APP_FENCE_SET"));
		assertEquals("300", pref("APP_FENCE_VALUE"));
		// The fence sits between other fields in the server string, so it is matched with
		// semicolons on both sides.
		assertTrue(settings(CAR).contains(";fence:300;"));

		GuardActivity again = open(home, R.id.magnetGuard, GuardActivity.class);
		assertTrue(checked(again, R.id.radioRangeLimitOn));
		// Reopening turns the stored 300 back into progress 200, the reverse of the offset above.
		assertEquals(200, ((SeekBar) again.findViewById(R.id.seekBarRangeLimit)).getProgress());
		set(again, R.id.radioRangeLimitOff);
		assertEquals("1", pref("APP_FENCE_SET"));
		assertTrue(settings(CAR).contains(";fence:off;"));
	}

	@Test
	public void motionAlarmStartsAndStopsTheAlerter() throws Exception {
		// A separate account and device keep this test's motion setting apart from the device the
		// other tests change.
		registeredOnThisPhone("superuser", "super888", "860001000000002");
		HomePageActivity home = login("superuser", "super888");
		MotionProbeActivity m = open(home, R.id.magnetMotionProbe, MotionProbeActivity.class);
		// Starting and stopping services is recorded in queues shared across the app. The stop
		// left by the login is removed here so that the later `getNextStoppedService` returns the
		// one caused by switching the alarm off.
		shadowOf(m).getNextStoppedService(); // the login's
		set(m, R.id.radioMotionProbeOn);
		assertEquals(R.drawable.car_motion_probe_on, picture(m, R.id.magnetCarUnderControl));
		// Turning the motion alarm on must start `AlerterService`; the inverted flag "0" is stored
		// for on.
		assertEquals(AlerterService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
		assertEquals("0", pref("APP_UNKNOWNMOVE_SET"));
		assertTrue(settings("860001000000002").contains(";motion:on;"));

		MotionProbeActivity again = open(home, R.id.magnetMotionProbe, MotionProbeActivity.class);
		assertTrue(checked(again, R.id.radioMotionProbeOn));
		assertEquals(R.drawable.car_motion_probe_on, picture(again, R.id.magnetCarUnderControl));
		set(again, R.id.radioMotionProbeOff);
		// The queue is read through the first screen `m` because it is shared across the app; the
		// stop was caused by `again`.
		assertEquals(AlerterService.class.getName(), shadowOf(m).getNextStoppedService().getComponent().getClassName());
		assertEquals("1", pref("APP_UNKNOWNMOVE_SET"));
		assertTrue(settings("860001000000002").contains(";motion:off;"));
	}

	@Test
	public void softSecurityIsSentAndStored() throws Exception {
		registeredOnThisPhone("zhangsan", "123456", CAR);
		HomePageActivity home = login("zhangsan", "123456");
		SoftSecurityActivity s = open(home, R.id.magnetSoftSecurity, SoftSecurityActivity.class);
		set(s, R.id.radioSoftSecurityOn);
		assertEquals(R.drawable.car_soft_security_on, picture(s, R.id.magnetCarUnderControl));
		assertEquals("0", pref("APP_SOFTSECURITY_SET"));
		// Soft security is sent as a control command, not a setting, so it shows up as the last
		// command at the end of the server string.
		assertTrue(settings(CAR).endsWith("command:softsecurityon.do"));

		SoftSecurityActivity again = open(home, R.id.magnetSoftSecurity, SoftSecurityActivity.class);
		assertTrue(checked(again, R.id.radioSoftSecurityOn));
		assertEquals(R.drawable.car_soft_security_on, picture(again, R.id.magnetCarUnderControl));
		set(again, R.id.radioSoftSecurityOff);
		assertEquals("1", pref("APP_SOFTSECURITY_SET"));
		assertTrue(settings(CAR).endsWith("command:softsecurityoff.do"));
	}

	@Test
	public void refusalsShowTheMessageAndStoreNothing() {
		// The login still succeeds, so the refusals come from the control and settings calls
		// alone.
		registeredOnThisPhone("zhangsan", "123456", "860009999999999"); // a device the server does not know
		HomePageActivity home = login("zhangsan", "123456");
		RemoterActivity r = open(home, R.id.buttonRemoter, RemoterActivity.class);
		ViewGroup menu = (ViewGroup) r.findViewById(R.id.id_menulayout);
		tap(menu.getChildAt(0));
		// Cancelling the verify dialog sends nothing and only shows the operation-cancelled toast.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(r.getString(R.string.operation_cancel), ShadowToast.getTextOfLatestToast());
		tap(menu.getChildAt(0));
		confirm("远程控制指令未能正确执行");

		// The three arrays are parallel: index i pairs a home tile, its on button and the screen
		// it opens.
		int[] tiles = { R.id.magnetSpeedLimit, R.id.magnetGuard, R.id.magnetMotionProbe, R.id.magnetSoftSecurity };
		int[] ons = { R.id.radioSpeedAlertOn, R.id.radioRangeLimitOn, R.id.radioMotionProbeOn, R.id.radioSoftSecurityOn };
		Class<?>[] screens = { SpeedLimitActivity.class, GuardActivity.class, MotionProbeActivity.class,
				SoftSecurityActivity.class };
		for (int i = 0; i < tiles.length; i++) {
			Activity screen = open(home, tiles[i], screens[i].asSubclass(Activity.class));
			// These steps repeat `set` by hand because `set` waits for the success toast, while
			// here the refusal toast is expected.
			click(screen, ons[i]);
			click(screen, R.id.buttonVerify);
			confirm("远程设置指令未能正确执行");
		}
		// No setting was accepted, so even the motion alarm must not have started
		// `AlerterService`.
		assertNull(shadowOf(home).getNextStartedService());
		for (String key : new String[] { "APP_SPEEDLIMIT_SET", "APP_SPEEDLIMIT_VALUE", "APP_FENCE_SET",
				"APP_FENCE_VALUE", "APP_UNKNOWNMOVE_SET", "APP_SOFTSECURITY_SET" }) {
			// The key is passed as the message so that a failure names which preference was
			// written.
			assertNull(key, pref(key));
		}
	}

	/** Chooses on or off, presses the confirm button and confirms the dialog; waits for the success toast. */
	private static void set(Activity screen, int radio) {
		click(screen, radio);
		click(screen, R.id.buttonVerify);
		// Checking the title ensures the latest dialog is this screen's settings confirmation and
		// not an earlier one.
		assertEquals("您确定要进行当前设置吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm(SET);
	}

	private static void confirm(String toast) {
		// Toasts are cleared first so that `waitForToast` cannot match a toast left by an earlier
		// step.
		ShadowToast.reset();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the work the positive button posted, which sends the request whose toast is
		// then awaited.
		shadowOf(Looper.getMainLooper()).idle();
		waitForToast(toast);
	}

	/** Presses a light button: the car's lights blink while the button is hidden, and the code is sent. */
	private static void flash(RemoterActivity r, int button, String door, String code) throws Exception {
		ShadowToast.reset();
		click(r, button);
		View b = r.findViewById(button);
		// While the lights blink the button is hidden, which stops a second press during the
		// blink.
		assertEquals(View.INVISIBLE, b.getVisibility());
		assertEquals("车门：" + door + "\n车窗：关闭\n车灯：开启", text(r, R.id.textViewCarModelStatus));
		waitForToast(SENT);
		assertTrue(settings(CAR).endsWith("command:" + code));
		// The button returns only when the blink ends, and only then are the lights reported off
		// again.
		waitFor(() -> b.getVisibility() == View.VISIBLE);
		assertEquals("车门：" + door + "\n车窗：关闭\n车灯：关闭", text(r, R.id.textViewCarModelStatus));
	}

	private static boolean checked(Activity a, int radio) {
		return ((RadioButton) a.findViewById(radio)).isChecked();
	}

	private static void tap(View view) {
		view.performClick();
		// Idling after the click makes the status text and dialogs it posts visible to the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int picture(Activity a, int id) {
		// Compares drawables by the resource they were inflated from, since drawable objects
		// cannot be compared directly.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String pref(String key) {
		// A missing key gives null, which lets the refusal test tell "never stored" apart from an
		// empty value.
		return prefs().getString(key, null);
	}

	/** What the server holds for the car: "speed:…;fence:…;motion:…;command:<last control code>". */
	private static String settings(String device) throws Exception {
		// Asks the server's `GetCarAlertInfoTemp` for the device's current values, with no app
		// screen in between.
		SoapObject request = new SoapObject("http://tempuri.org/", "GetCarAlertInfoTemp");
		request.addProperty("deviceN", device);
		SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		// `dotNet` makes ksoap2 build the envelope the way an ASMX service expects.
		envelope.dotNet = true;
		envelope.bodyOut = request;
		SSLConnection.allowAllSSL();
		// A null SOAP action is passed; the request is identified only by the body built above.
		new HttpTransportSE("https://127.0.0.1:9000/AppControl.asmx").call(null, envelope);
		return envelope.getResponse().toString();
	}
}
