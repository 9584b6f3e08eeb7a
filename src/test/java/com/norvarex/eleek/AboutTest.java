/*
 * Robolectric tests for the help screen and the update check, run against a test server that is
 * started once per class. The helpers reach the help screen from the login screen's more menu and
 * trigger the update check. The tests cover the help list and page, the upgrade prompt when the
 * server offers 1.1, the up-to-date answer, and the download that ends in an install intent.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	/** The help screen as the login screen's more area offers it. */
	private static AboutActivity help() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.moreArea);
		// Checks that the more menu is visible before tapping its help button, so a hidden menu
		// fails here rather than later.
		assertEquals(View.VISIBLE, login.findViewById(R.id.moreMenu).getVisibility());
		return open(login, R.id.buttonAboutHelp, AboutActivity.class);
	}

	/** Checks for an update and returns the dialog that answers. */
	private static AlertDialog checkUpdate(AboutActivity about) {
		click(about, R.id.buttonSubmit);
		// The dialog appears only after the server answers, so the test polls instead of asserting
		// at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("最新版本：1.1", shadowOf(dialog).getTitle().toString());
		return dialog;
	}

	@Test
	public void helpListAndPage() throws Exception {
		AboutActivity about = help();
		ExpandableListView list = (ExpandableListView) about.findViewById(R.id.listMessage);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		assertEquals(3, adapter.getGroupCount());
		// All three groups are expected to be expanded without any user tap.
		assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));
		View group = adapter.getGroupView(1, true, null, list);
		assertEquals("系统主页", ((TextView) group.findViewById(R.id.group_title)).getText().toString());
		View child = adapter.getChildView(1, 0, false, null, list);
		assertEquals("点击右上角工具图标进入帮助", ((TextView) child.findViewById(R.id.child_text)).getText().toString());
		WebView page = (WebView) about.findViewById(R.id.webViewAbout);
		// The page comes from a bundled asset, checked both as the loaded URL and by reading the
		// asset itself.
		assertEquals("file:///android_asset/help.html", shadowOf(page).getLastLoadedUrl());
		String html = new String(about.getAssets().open("help.html").readAllBytes(), "UTF-8");
		assertTrue(html.contains("使用帮助"));
	}

	@Test
	public void newerVersionAsksToUpgradeAndNeedsTheCard() {
		HomePageActivity home = login("zhangsan", "123456");
		AboutActivity about = open(home, R.id.imageViewAbout, AboutActivity.class);
		AlertDialog dialog = checkUpdate(about);
		String message = shadowOf(dialog).getMessage().toString();
		// The installed version 1.0 is older than the server's 1.1, so the dialog offers an
		// upgrade.
		assertTrue(message, message.startsWith("当前版本：1.0\n") && message.contains("存在更新版本"));
		assertEquals("确定升级", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the click. With no mounted storage, the app answers with a toast
		// instead of downloading.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("SD卡不可用，请插入SD卡", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sameVersionSaysItIsTheLatest() {
		AboutActivity about = help();
		// Setting versionName to 1.1 makes every part compare equal, so no update is offered.
		shadowOf(about.getPackageManager()).getInternalMutablePackageInfo(about.getPackageName()).versionName = "1.1";
		AlertDialog dialog = checkUpdate(about);
		assertEquals("当前版本：1.1\n示例汽车APP已是最新版本。", shadowOf(dialog).getMessage().toString());
		assertEquals("确定", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void upgradeDownloadsAndHandsTheFileToTheInstaller() throws Exception {
		// Marks external storage as mounted so the download path is taken.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AboutActivity about = help();
		checkUpdate(about).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals("正在下载", shadowOf(progress).getTitle().toString());
		// The download runs on a worker thread and posts the install intent, so the test waits for
		// it.
		waitFor(() -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("eleek.apk", apk.getName());
		// The served package is 4096 bytes. The file size, the dialog's max (taken from the
		// content length) and its final progress all equal 4096, and the dialog has been
		// dismissed.
		assertEquals(4096, Files.size(apk.toPath()));
		assertEquals(4096, progress.getMax());
		assertEquals(4096, progress.getProgress());
		assertFalse(progress.isShowing());
	}
}
