/*
 * Checks the car-status and one-key diagnosis screens against the device data the vehicle server
 * holds. Each test writes a device number into the app's preferences and logs in as zhangsan. It
 * then opens the screen from the home page and waits for the toast telling which kind of answer
 * arrived. A test can switch device while a screen is open by rewriting the preferences and
 * pressing refresh. Diagnosis rows are read from the list's adapter, not from laid-out list
 * children.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StatusTest {
	/**
	 * Toast texts telling which kind of status answer the app got: live data, the last stored data
	 * while the device is offline, or data it could not use.
	 */
	static final String LIVE = "GPS设备已返回实时数据，已更新！";
	static final String OFFLINE = "GPS设备不在线，返回最近车身数据！";
	static final String UNREADABLE = "GPS设备不在线，或者返回实时数据无法解析！";

	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	/** Logs in zhangsan with the given device on this phone and opens the screen behind the home page's button. */
	static <T extends Activity> T open(String device, int button, Class<T> screen) {
		registeredOnThisPhone("zhangsan", "123456", device);
		HomePageActivity home = login("zhangsan", "123456");
		// A method named open in this class hides the statically imported Support.open here, so
		// the call must name Support.
		return Support.open(home, button, screen);
	}

	@Test
	public void carStatusShowsTheCarsDataAndRefreshes() {
		DetectorActivity status = open("860001000000001", R.id.buttonDetector, DetectorActivity.class);
		waitForToast(LIVE);
		assertEquals("车速36KM/H", text(status, R.id.textViewSpeed));
		assertEquals(36, ((MeterPan) status.findViewById(R.id.meterSpeed)).getMeterValue());
		assertEquals("76%", text(status, R.id.textViewSoc));
		WaterWaveView soc = (WaterWaveView) status.findViewById(R.id.meterSoc);
		assertEquals("76%", ReflectionHelpers.getField(soc, "mText"));
		// The water level is the percentage as a fraction: 76% gives 0.76.
		assertEquals(0.76f, (float) ReflectionHelpers.getField(soc, "mWaterLevel"), 0.001f);
		assertEquals("58℃ 45℃ 72V 120A", text(status, R.id.textViewMotorT) + " " + text(status, R.id.textViewControllerT)
				+ " " + text(status, R.id.textViewBatteryV) + " " + text(status, R.id.textViewMotorC));
		assertEquals("您本次出行\n小计里程\n23公里", text(status, R.id.textViewMiles));

		// Counts toasts before refresh, then waits for two more: the request-sent notice and the
		// answer's toast, which must be the latest.
		int shown = ShadowToast.shownToastCount();
		click(status, R.id.buttonViewResfresh);
		waitFor(() -> ShadowToast.shownToastCount() == shown + 2);
		assertTrue(ShadowToast.showedToast("已向服务器发送请求，返回数据后将刷新车况结果。"));
		assertEquals(LIVE, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void carStatusOfflineAndUnreadable() {
		DetectorActivity status = open("860001000000002", R.id.buttonDetector, DetectorActivity.class);
		waitForToast(OFFLINE);
		assertEquals("48%", text(status, R.id.textViewSoc));
		// a device whose data has too few fields
		registeredOnThisPhone("zhangsan", "123456", "860001000000006");
		click(status, R.id.buttonViewResfresh);
		waitForToast(UNREADABLE);
		// An unreadable answer leaves the charge shown earlier unchanged.
		assertEquals("48%", text(status, R.id.textViewSoc));
	}

	@Test
	public void diagnosisFillsTheGroupsBadgesAndScore() {
		DiagnoseKeyActivity diagnose = open("860001000000001", R.id.magnetDiagnoseKey, DiagnoseKeyActivity.class);
		waitForToast(LIVE);
		assertEquals("95", text(diagnose, R.id.textViewHealthScore));
		assertEquals("一键诊断", text(diagnose, R.id.textViewTitle));
		ExpandableListView list = (ExpandableListView) diagnose.findViewById(R.id.listFDD);
		assertEquals(6, list.getExpandableListAdapter().getGroupCount());
		assertEquals("36KM/H 12860KM 23KM 1小时25分钟", group(list, 0));
		assertEquals("开 前进 关闭 启动", group(list, 1));
		assertEquals("68V 120A 85NM 2860R/MIN 58℃", group(list, 2));
		assertEquals("72V 42A 76%", group(list, 3));
		assertEquals("输出 45℃ 3.2V", group(list, 4));
		assertEquals("正常 正常 正常 正常 正常 正常 正常 正常 正常 正常 正常 正常 故障 正常", group(list, 5));
		// A normal row's badge reads v, a faulty row's reads i on a coloured background, and group
		// 0 rows carry no badge at all.
		assertEquals("v", badge(list, 5, 0).getText().toString());
		TextView fault = badge(list, 5, 12); // DC充电故障
		assertEquals("i", fault.getText().toString());
		assertEquals(0xaaff3030, ((ColorDrawable) fault.getBackground()).getColor());
		assertNull(badge(list, 0, 0));
	}

	@Test
	public void diagnosisOfflineGreysTheTitleAndUnreadableSaysSo() {
		DiagnoseKeyActivity diagnose = open("860001000000002", R.id.magnetDiagnoseKey, DiagnoseKeyActivity.class);
		waitForToast(OFFLINE);
		assertEquals("一键诊断[历史数据]", text(diagnose, R.id.textViewTitle));
		View title = diagnose.findViewById(R.id.layoutTitle);
		// Offline data greys both the title bar and the charge meter with the same colour.
		assertEquals(0xFF888888, ((ColorDrawable) title.getBackground()).getColor());
		assertEquals(0xFF888888, (int) ReflectionHelpers.getField(diagnose.findViewById(R.id.meterSoc), "mColor"));
		assertEquals("100", text(diagnose, R.id.textViewHealthScore));
		assertEquals("48%", value((ExpandableListView) diagnose.findViewById(R.id.listFDD), 3, 2));
		// an unknown device: the server answers ""
		registeredOnThisPhone("zhangsan", "123456", "860009999999999");
		click(diagnose, R.id.buttonViewResfresh);
		waitForToast(UNREADABLE);
	}

	private static TextView valueView(ExpandableListView list, int group, int child) {
		// Passing no view to reuse makes the adapter inflate a fresh row on each call, independent
		// of the list's own layout.
		View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
		return (TextView) row.findViewById(R.id.child_value);
	}

	private static String value(ExpandableListView list, int group, int child) {
		// Trimmed so padding around a value does not affect comparisons.
		return valueView(list, group, child).getText().toString().trim();
	}

	/**
	 * Joins the trimmed values of a group's rows with single spaces, so group 3 gives "72V 42A
	 * 76%".
	 */
	private static String group(ExpandableListView list, int group) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		StringBuilder values = new StringBuilder();
		for (int child = 0; child < adapter.getChildrenCount(group); child++) {
			values.append(child == 0 ? "" : " ").append(value(list, group, child));
		}
		return values.toString();
	}

	/** The badge shown beside a row's value, or null. */
	private static TextView badge(ExpandableListView list, int group, int child) {
		// A badge, when present, is a sibling of the value view in the same parent; the first
		// BadgeView child is returned.
		ViewGroup holder = (ViewGroup) valueView(list, group, child).getParent();
		for (int i = 0; i < holder.getChildCount(); i++) {
			if (holder.getChildAt(i) instanceof BadgeView) {
				return (TextView) holder.getChildAt(i);
			}
		}
		return null;
	}
}
