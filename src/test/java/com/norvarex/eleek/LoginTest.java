/*
 * Robolectric tests for the first screens: the guide pages that lead to the login, and the login
 * itself. The login tests cover success, remembered credentials, each refusal message, an
 * unreachable server, and the more menu. Login state is checked through the shared
 * `APP_LOGIN_STATUS` preference, and started activities and services through Robolectric's
 * shadows.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	/**
	 * Returns the resource id of the i-th page indicator, which tells the focused dot from the
	 * normal ones.
	 */
	private static int dot(ViewGroup dots, int i) {
		return shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void guidePagesLeadToTheLogin() {
		WhatsNewActivity guide = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePagers);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.viewPoints);
		assertEquals(4, pager.getAdapter().getCount());
		assertEquals(R.drawable.whatsnew_focus, dot(dots, 0));
		// Moving to the last page must move the focus dot from 0 to 3.
		pager.setCurrentItem(3);
		assertEquals(R.drawable.whatsnew_focus, dot(dots, 3));
		assertEquals(R.drawable.whatsnew_normal, dot(dots, 0));
		ArrayList<View> start = new ArrayList<View>();
		// The start button is found by its text, because it sits inside one of the pager's pages.
		pager.findViewsWithText(start, "开始使用", View.FIND_VIEWS_WITH_TEXT);
		start.get(0).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void ownerLogsInStartsTheAlarmServiceAndIsRemembered() {
		// from this target on, Android refuses files that other apps may read
		RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion = Build.VERSION_CODES.N;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// "0" stands for the motion alarm being on, so this login is expected to start
		// `AlerterService`.
		prefs().edit().putString("APP_UNKNOWNMOVE_SET", "0").commit();
		type(login, R.id.editTextAccounts, "zhangsan");
		type(login, R.id.editTextPassword, "123456");
		// Ticking auto-save is what makes the next login screen come up filled in.
		click(login, R.id.checkBoxAutoSavePassword);
		open(login, R.id.buttonVerify, HomePageActivity.class);
		assertTrue(prefs().getBoolean("APP_LOGIN_STATUS", false));
		assertEquals(AlerterService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(login.isFinishing());

		// A new login screen reads the saved name and password back into its fields.
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("zhangsan", text(again, R.id.editTextAccounts));
		assertEquals("123456", text(again, R.id.editTextPassword));
	}

	@Test
	public void eachRefusalShowsItsMessage() {
		// Each case is user name, password and the expected toast; the comma case and the empty
		// name are refused as well.
		String[][] cases = {
				{ "zhangsan", "wrong", "您所输入的密码错误，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。" },
				{ "nobody", "123456", "您所输入的用户名不存在，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。" },
				{ "a,b", "123456", "您所输入的字符串非法，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。" },
				{ "", "123456", "请填写注册用户名" } };
		for (String[] c : cases) {
			// Each case gets a new screen so that no state from the previous attempt carries over.
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.editTextAccounts, c[0]);
			type(login, R.id.editTextPassword, c[1]);
			click(login, R.id.buttonVerify);
			waitForToast(c[2]);
			assertNull(shadowOf(login).getNextStartedActivity());
			// No refusal may leave the user marked as logged in.
			assertFalse(prefs().getBoolean("APP_LOGIN_STATUS", false));
		}
	}

	@Test
	public void anUnreachableServerFailsTheLogin() {
		// The `eleek.server` property points the app at another host, so the call fails; it is
		// reset in `finally` so later tests reach the test server again.
		System.setProperty("eleek.server", "127.0.0.2");
		try {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			type(login, R.id.editTextAccounts, "zhangsan");
			type(login, R.id.editTextPassword, "123456");
			click(login, R.id.buttonVerify);
			waitForToast("服务器未能通过您的用户信息验证，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。");
			assertNull(shadowOf(login).getNextStartedActivity());
		} finally {
			System.setProperty("eleek.server", "127.0.0.1");
		}
	}

	@Test
	public void moreMenuShowsAndHidesAndItsHelpLinkOpensAbout() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View menu = login.findViewById(R.id.moreMenu);
		// The more menu starts gone, and each tap on its area toggles it.
		assertEquals(View.GONE, menu.getVisibility());
		click(login, R.id.moreArea);
		assertEquals(View.VISIBLE, menu.getVisibility());
		click(login, R.id.buttonAboutHelp);
		assertEquals(AboutActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		click(login, R.id.moreArea);
		assertEquals(View.GONE, menu.getVisibility());
	}
}
