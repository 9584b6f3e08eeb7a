package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	@Test
	public void guidePagesLeadToTheLogin() {
		WhatsNewActivity guide = Robolectric.buildActivity(WhatsNewActivity.class).setup().get();
		ViewPager pager = (ViewPager) guide.findViewById(R.id.guidePagers);
		ViewGroup dots = (ViewGroup) guide.findViewById(R.id.viewPoints);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		assertEquals(R.drawable.whatsnew_focus, shadowOf(((ImageView) dots.getChildAt(3)).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.whatsnew_normal, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());
		View start = pager.getChildAt(pager.getChildCount() - 1);
		guide.startbutton(start);
		assertEquals(LoginActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void ownerLogsInAndIsRemembered() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.editTextAccounts, "zhangsan");
		type(login, R.id.editTextPassword, "123456");
		click(login, R.id.checkBoxAutoSavePassword);
		click(login, R.id.buttonVerify);
		next(login, HomePageActivity.class);
		assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE)
				.getBoolean("APP_LOGIN_STATUS", false));
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("123456", Support.text(again, R.id.editTextPassword));
	}
}
