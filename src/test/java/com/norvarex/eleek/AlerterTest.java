/*
 * Robolectric tests for the alert timeline screen and the background alert service, run against a
 * test server that is started once per class. The timeline helper renders the adapter's rows into
 * strings so tests can compare whole days. device rewrites the stored device id so the next load
 * asks for a different device. The tests cover grouping by day, the filters, refresh, empty and
 * failing reads, and an unreachable server. They also cover the service's notification, its sound
 * and its 30-second re-poll alarm.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlerterTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	/** The timeline as the user sees it: per day "date:title,title,...". */
	private static List<String> timeline(AlerterActivity alerter) {
		ExpandableListView list = (ExpandableListView) alerter.findViewById(R.id.listAlertMessage);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		List<String> days = new ArrayList<>();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			// Views are built fresh with a null convertView, so each call reads the adapter's
			// current data.
			View group = adapter.getGroupView(g, true, null, list);
			// Tag and title together must equal the string day() produces; a colon follows, then
			// the child titles joined by commas.
			String day = text(group, R.id.textViewGroupTag) + text(group, R.id.textViewGroupTitle) + ":";
			for (int c = 0; c < adapter.getChildrenCount(g); c++) {
				day += (c > 0 ? "," : "") + text(adapter.getChildView(g, c, false, null, list), R.id.textViewChildTitle);
			}
			days.add(day);
		}
		return days;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String day(int daysBack) {
		// The month has no leading zero and the day has one. The L suffix keeps the product a
		// long: as an int, 25 days would be 2,160,000,000 ms and overflow.
		return new SimpleDateFormat("yyyy年M月dd日").format(new Date(System.currentTimeMillis() - daysBack * 86400000L));
	}

	private static void device(String device) {
		// commit writes synchronously, so the next activity that is built reads the new id.
		prefs().edit()
				.putString("APP_DEVICE_ID", device).commit();
	}

	@Test
	public void alertsOfTwoDaysByDayWithFiltersAndRefresh() {
		registeredOnThisPhone("zhangsan", "123456", "860001000000001");
		HomePageActivity home = login("zhangsan", "123456");
		AlerterActivity alerter = open(home, R.id.magnetAlerter, AlerterActivity.class);
		// Waits for a count of 5 (2 alerts today plus 3 yesterday) because loading finishes
		// asynchronously.
		waitFor(() -> Support.text(alerter, R.id.textViewMessageInfo).equals("5"));
		String today = day(0) + ":车辆非法移动,超速报警";
		String yesterday = day(1) + ":驶出电子围栏,电量不足,设备自检";
		assertEquals(List.of(today, yesterday), timeline(alerter));

		click(alerter, R.id.buttonViewToday);
		assertEquals("2", Support.text(alerter, R.id.textViewMessageInfo));
		assertEquals(List.of(today), timeline(alerter));
		click(alerter, R.id.buttonViewYestoday);
		assertEquals("3", Support.text(alerter, R.id.textViewMessageInfo));
		assertEquals(List.of(yesterday), timeline(alerter));
		click(alerter, R.id.buttonViewAll);
		assertEquals(List.of(today, yesterday), timeline(alerter));

		click(alerter, R.id.buttonViewResfresh);
		// Refresh confirms the request at once. The sixth alert, from five days back, appears as a
		// third group only after the server answers.
		assertEquals("已向服务器发送数据获取请求", ShadowToast.getTextOfLatestToast());
		waitFor(() -> Support.text(alerter, R.id.textViewMessageInfo).equals("6"));
		assertEquals(List.of(today, yesterday, day(5) + ":车辆非法移动"), timeline(alerter));

		click(alerter, R.id.magnetInformationCenter);
		// Leaving through the information-center tile stops AlerterService.
		assertEquals(AlerterService.class.getName(),
				shadowOf(alerter).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void noAlertsAndAFailedReadShowTheirRows() {
		// reached from the home page as in the test above
		device("860001000000005");
		AlerterActivity alerter = Robolectric.buildActivity(AlerterActivity.class).setup().get();
		// This device has no alerts, so a single placeholder row appears under today's date and
		// the count is 0.
		waitFor(() -> timeline(alerter).get(0).endsWith(":系统正常，无报警信息"));
		assertEquals(List.of(day(0) + ":系统正常，无报警信息"), timeline(alerter));
		assertEquals("0", Support.text(alerter, R.id.textViewMessageInfo));
		click(alerter, R.id.buttonViewYestoday);
		// The yesterday filter keeps the placeholder but dates it yesterday.
		assertEquals(List.of(day(1) + ":系统正常，无报警信息"), timeline(alerter));

		device("860009999999999"); // unknown to the server
		click(alerter, R.id.buttonViewResfresh);
		waitFor(() -> timeline(alerter).get(0).endsWith(":暂时无法从服务器中读取数据"));
		assertEquals(List.of(day(0) + ":暂时无法从服务器中读取数据"), timeline(alerter));
		assertEquals("0", Support.text(alerter, R.id.textViewMessageInfo));

		// no server within reach: the same row, and the filters keep it
		String server = System.getProperty("eleek.server");
		// The server address is changed only around setup and restored in finally. The activity
		// reads the unreachable address, while later tests see the original one.
		System.setProperty("eleek.server", "127.0.0.2");
		AlerterActivity offline;
		try {
			offline = Robolectric.buildActivity(AlerterActivity.class).setup().get();
		} finally {
			System.setProperty("eleek.server", server);
		}
		waitFor(() -> timeline(offline).get(0).endsWith(":暂时无法从服务器中读取数据"));
		click(offline, R.id.buttonViewToday);
		assertEquals(List.of(day(0) + ":暂时无法从服务器中读取数据"), timeline(offline));
	}

	@Test
	public void motionAlarmServiceTellsTheOwnerAndPollsAgain() {
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every media source reports a duration of 1000 ms, and each player that is created is
		// collected for inspection.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		registeredOnThisPhone("zhangsan", "123456", "860001000000001");
		Application app = RuntimeEnvironment.getApplication();
		prefs().edit().putString("APP_UNKNOWNMOVE_SET", "0").commit();
		login("zhangsan", "123456");
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(AlerterService.class.getName(), started.getComponent().getClassName());

		// Captured before the service starts, so the expected alarm time is this value plus 30000
		// ms.
		long now = SystemClock.elapsedRealtime();
		// Builds the service from the same intent that login started and runs one start command.
		AlerterService service = Robolectric.buildService(AlerterService.class, started).create().startCommand(0, 1).get();
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("车辆非法移动：车辆熄火时发生移动"));
		Notification note = shadowOf(service).getLastForegroundNotification();
		assertEquals("收到非法移动消息，进入查看！", note.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// the sound plays three times
		assertEquals(1, players.size());
		// One player is reused for all three plays. At 3 × 1000 ms, it is still playing at 2500 ms
		// and has completed by 3500 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
		assertEquals(State.STARTED, players.get(0).getState());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(State.PLAYBACK_COMPLETED, players.get(0).getState());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(now + 30000, alarm.getTriggerAtMs());
		Intent broadcast = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(AlerterReceiver.class.getName(), broadcast.getComponent().getClassName());
		// Delivering the alarm's broadcast by hand starts AlerterService again, which closes the
		// polling loop.
		new AlerterReceiver().onReceive(app, broadcast);
		assertEquals(AlerterService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
