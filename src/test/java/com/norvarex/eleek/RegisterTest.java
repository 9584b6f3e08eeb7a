/*
 * Drives registration end to end against the vehicle server process that startServer launches once
 * per JVM. One test has a new owner fill both tabs and register. One has bad input refused, either
 * on the phone or by the server. One has a staff account pair a device with a chassis and later
 * read the pair back, and one feeds a scanned QR frame into the chassis field. Server replies
 * arrive on real threads, so results are awaited through toasts. The server keeps accounts in
 * memory for the whole run, so each test uses its own names and device numbers.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TabHost;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {
	/**
	 * Runs once before this class's tests; startServer returns at once when another test class in
	 * the same JVM already launched the server.
	 */
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	@Test
	public void newOwnerRegisters() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity register = open(login, R.id.buttonRegist, RegisterActivity.class);
		TabHost tabs = (TabHost) register.findViewById(R.id.tabhost_info);
		assertNotNull(shadowOf(tabs).getSpecByTag("基本信息"));
		// Arguments follow field order: user name, password, confirmation, device number, chassis
		// number, phone; zhangsan already exists on the server, as the first refusal below shows.
		fill(register, "zhangsan", "pw0003", "pw0003", "860001000000003", "LEEK1A000000003", "13600136003");
		tabs.setCurrentTabByTag("详细信息");
		assertEquals(1, tabs.getCurrentTab());
		// choose opens the field's list dialog and clicks the item at this zero-based index, after
		// which the field shows that item's text.
		choose(register, R.id.editTextCarType, 2);
		assertEquals("E9", text(register, R.id.editTextCarType));
		choose(register, R.id.editTextDealer, 1);
		assertEquals("FL20192", text(register, R.id.editTextDealer));
		click(register, R.id.editTextPurchaseDate);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from 0, so month 4 is the fifth month and the field is expected
		// to read 5月.
		date.updateDate(2024, 4, 20);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The positive button's handling is posted to the main looper; idling runs it before the
		// field is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2024年5月20日", text(register, R.id.editTextPurchaseDate));
		type(register, R.id.editTextEMail, "wangwu003@example.com");
		// The server checks the device and chassis pair before the user name, so a refusal for the
		// name also shows this pair is known and unowned, and only the name changes for the retry.
		click(register, R.id.buttonRegist);
		waitForToast("您所输入的用户名已存在，请返回重新输入，如果还存在问题请联系售后支持。");
		assertFalse(register.isFinishing());
		type(register, R.id.editTextUserName, "wangwu003");
		click(register, R.id.buttonRegist);
		waitForToast("您已完成新用户注册，返回登录。");
		assertTrue(register.isFinishing());
		// A successful registration leaves the device number and the purchase date text in the
		// app's preferences.
		SharedPreferences prefs = prefs();
		assertEquals("860001000000003", prefs.getString("APP_DEVICE_ID", ""));
		assertEquals("2024年5月20日", prefs.getString("APP_PURCHASE_DATE", ""));
		// Logging in with the new name reaches the home page only if the server stored the
		// account; otherwise open fails after waitFor's 20-second limit.
		type(login, R.id.editTextAccounts, "wangwu003");
		type(login, R.id.editTextPassword, "pw0003");
		open(login, R.id.buttonVerify, HomePageActivity.class);
	}

	@Test
	public void registerFormRefusesBadInput() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		RegisterActivity register = open(login, R.id.buttonRegist, RegisterActivity.class);
		// Starts with an empty device number; each bad value is corrected in turn so the next
		// check is reached.
		fill(register, "wangwu099", "pw", "pw", "", "LEEK1A000000098", "13600136099");
		click(register, R.id.buttonRegist);
		// Read straight after click with no waiting, so this check is expected from the click
		// handling itself, before any server reply.
		assertEquals("设备串号不得为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.editTextProductID, "860001000000099");
		type(register, R.id.editTextPassword2, "px");
		click(register, R.id.buttonRegist);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("前后密码输入不一致"));
		// a staff name is refused unless the staff account logged in on the login screen
		type(register, R.id.editTextPassword2, "pw");
		type(register, R.id.editTextUserName, "fl");
		click(register, R.id.buttonRegist);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您所填写的fl系统已存在，请选择其他的用户名。", shadowOf(dialog).getMessage().toString());
		// Dismissing through the positive button and idling runs the posted handling, leaving the
		// form usable again.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(register, R.id.editTextUserName, "wangwu099");
		click(register, R.id.buttonRegist);
		// A device ending 099 with a chassis ending 098 fails the server's pair check, which comes
		// before any name check.
		waitForToast("您所输入的设备号和车架号未能通过一致性验证，请返回重新输入，如果还存在问题请联系售后支持。");
		assertFalse(register.isFinishing());
	}

	@Test
	public void staffAccountPairsDeviceAndChassis() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// On the login screen, the register button with a staff name first sends the account to
		// the server for verification.
		type(login, R.id.editTextAccounts, "fl");
		type(login, R.id.editTextPassword, "wrong");
		click(login, R.id.buttonRegist);
		// Asserted without waiting, so this toast appears while the click is handled, before the
		// server answers.
		assertEquals("集团用户工作账号，正发往服务器验证……", ShadowToast.getTextOfLatestToast());
		waitForToast("您所输入的密码错误，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。");
		assertNull(shadowOf(login).peekNextStartedActivity());
		type(login, R.id.editTextPassword, "888888");
		RegisterActivity register = open(login, R.id.buttonRegist, RegisterActivity.class);
		assertTrue(prefs().getBoolean("APP_LOGIN_STATUS", false));
		// For the staff account the password field is hidden and the confirmation field holds the
		// password typed at login.
		assertEquals(View.INVISIBLE, register.findViewById(R.id.editTextPassword).getVisibility());
		assertEquals("888888", text(register, R.id.editTextPassword2));
		type(register, R.id.editTextUserName, "fl");
		type(register, R.id.editTextProductID, "860001000000091");
		type(register, R.id.editTextChassisNumber, "LEEK1A000000091");
		type(register, R.id.editTextPhoneNumber, "13600136091");
		click(register, R.id.buttonRegist);
		waitForToast("设备号和车架号匹配完成，返回登录。");
		assertTrue(register.isFinishing());
		// the next visit loads what the server stored for the account
		RegisterActivity again = open(login, R.id.buttonRegist, RegisterActivity.class);
		waitForToast("您可以更改注册信息，请输入新的待检测设备串号和车架编号。");
		assertEquals("fl", text(again, R.id.editTextUserName));
		assertEquals("860001000000091", text(again, R.id.editTextProductID));
		assertEquals("LEEK1A000000091", text(again, R.id.editTextChassisNumber));
		assertEquals("13600136091", text(again, R.id.editTextPhoneNumber));
	}

	@Test
	public void scannedCodeFillsTheChassisNumber() throws Exception {
		RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		click(register, R.id.imageViewQRChassisNumber);
		Intent scan = shadowOf(register).getNextStartedActivityForResult().intent;
		assertEquals(CameraTestActivity.class.getName(), scan.getComponent().getClassName());
		CameraTestActivity camera = Robolectric.buildActivity(CameraTestActivity.class, scan).setup().get();
		// mCamera is the scanner's private camera; its shadow hands the frame to the preview
		// callback the activity registered, as a real preview would.
		Camera device = ReflectionHelpers.getField(camera, "mCamera");
		((ShadowCamera) Shadow.extract(device)).invokePreviewCallback(frame("LEEK1A000000077", 640, 480));
		assertTrue(camera.isFinishing());
		// Gives the scanner's result code and intent to the register screen for the request intent
		// scan, as if the scanner had returned.
		shadowOf(register).receiveResult(scan, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertEquals("LEEK1A000000077", text(register, R.id.editTextChassisNumber));
	}

	private static void fill(RegisterActivity register, String name, String pass, String pass2, String device,
			String chassis, String phone) {
		type(register, R.id.editTextUserName, name);
		type(register, R.id.editTextPassword, pass);
		type(register, R.id.editTextPassword2, pass2);
		type(register, R.id.editTextProductID, device);
		type(register, R.id.editTextChassisNumber, chassis);
		type(register, R.id.editTextPhoneNumber, phone);
	}

	/** Opens a chooser field's list and picks an item. */
	private static void choose(RegisterActivity register, int field, int item) {
		click(register, field);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** An NV21 preview frame showing a QR code of the text on white. */
	private static byte[] frame(String text, int width, int height) throws Exception {
		// QRCodeWriter renders at least the requested 300 by 300, quiet zone included; a code
		// wider than 640 or taller than 480 would make the offsets below negative and the indexing
		// fail.
		BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		// NV21 is a full-size luma plane followed by interleaved chroma at half size each way:
		// 640x480 gives 307200 + 153600 = 460800 bytes, luma white and chroma neutral.
		byte[] frame = new byte[width * height * 3 / 2];
		Arrays.fill(frame, 0, width * height, (byte) 255);
		Arrays.fill(frame, width * height, frame.length, (byte) 128);
		// Centres the code: (640 − 300) / 2 = 170 across and (480 − 300) / 2 = 90 down.
		int left = (width - code.getWidth()) / 2;
		int top = (height - code.getHeight()) / 2;
		for (int y = 0; y < code.getHeight(); y++) {
			for (int x = 0; x < code.getWidth(); x++) {
				// Only luma is written: dark modules become 0, light ones 255.
				frame[(top + y) * width + left + x] = code.get(x, y) ? 0 : (byte) 255;
			}
		}
		return frame;
	}
}
