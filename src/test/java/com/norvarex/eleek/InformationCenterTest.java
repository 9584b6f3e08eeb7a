/*
 * Robolectric tests for the information centre. It lists the registration in the first group of an
 * expandable list, and its dialogs change the phone number, device, password, or remove the
 * registration. `dialog` fills a dialog's text fields and presses one of its buttons. `row` reads
 * a value straight from the list adapter, so assertions work whether or not the list has been laid
 * out. Changes are checked twice: on screen, and again after a fresh login, which proves the
 * server stored them.
 */
package com.norvarex.eleek;

import static com.norvarex.eleek.Support.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InformationCenterTest {
	@BeforeClass
	public static void server() throws Exception {
		startServer();
	}

	/** The value the list shows in the registration group's row. */
	private static String row(InformationCenterActivity info, int row) {
		ExpandableListView list = (ExpandableListView) info.findViewById(R.id.listMessage);
		// The child view is built directly from the adapter for group 0. Rows need not be expanded
		// or on screen to be read.
		return ((TextView) list.getExpandableListAdapter().getChildView(0, row, false, null, list)
				.findViewById(R.id.child_value)).getText().toString().trim();
	}

	/** Clicks the button, fills its dialog's fields (id, text, id, text, ...) and presses the given button. */
	private static void dialog(InformationCenterActivity info, int button, int which, Object... fields) {
		click(info, button);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Fields alternate view id and text; an odd count fails on `fields[i + 1]`, and no fields
		// means the button is pressed on an untouched dialog.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) dialog.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void ok(InformationCenterActivity info, int button, Object... fields) {
		dialog(info, button, DialogInterface.BUTTON_POSITIVE, fields);
	}

	@Test
	public void ownerSeesAndChangesTheRegistrationThenUnregisters() {
		registeredOnThisPhone("lisi", "654321", "860001000000005");
		HomePageActivity home = login("lisi", "654321");
		InformationCenterActivity info = open(home, R.id.magnetInformationCenter, InformationCenterActivity.class);
		// The list fills in after the screen opens, so the test waits for the first row before
		// reading the others.
		waitFor(() -> row(info, 0).equals("lisi"));
		// Rows in order: user name, phone, mail, device, then further registration values down to
		// row 7.
		String[] shown = { "lisi", "13700137000", "lisi@example.com", "860001000000005", "LEEK1A000000005", "E9",
				"2016年3月8日", "AW30901" };
		for (int i = 0; i < shown.length; i++) {
			assertEquals(shown[i], row(info, i));
		}

		ok(info, R.id.buttonChangeMobilephone, R.id.editTextPassword, "654321",
				R.id.editTextMobilephoneNewFirst, "13700137001", R.id.editTextMobilephoneNewSecond, "13700137001");
		waitForToast("手机号重置操作成功。");
		assertEquals("13700137001", row(info, 1));

		// The device dialog's password field takes the code the server checks; "998137" is
		// accepted here, while "123456" is refused in the next test.
		ok(info, R.id.buttonChangeDevice, R.id.editTextPassword, "998137", R.id.editTextProductID, "860001000000004");
		waitForToast("设备号重置操作成功。");
		assertEquals("860001000000004", row(info, 3));
		// The new device also replaces `APP_DEVICE_ID`, so later screens on this phone use it.
		assertEquals("860001000000004", prefs().getString("APP_DEVICE_ID", ""));

		ok(info, R.id.buttonChangePassword, R.id.editTextPasswordOld, "654321",
				R.id.editTextPasswordNewFirst, "654322", R.id.editTextPasswordNewSecond, "654322");
		waitForToast("新密码设置操作成功。");
		// The phone change goes through with the new password, showing the password change was
		// applied.
		ok(info, R.id.buttonChangeMobilephone, R.id.editTextPassword, "654322",
				R.id.editTextMobilephoneNewFirst, "13700137002", R.id.editTextMobilephoneNewSecond, "13700137002");
		waitForToast("手机号重置操作成功。");

		// the server kept all three: the new password logs in, the list shows the new phone and device
		HomePageActivity again = login("lisi", "654322");
		InformationCenterActivity stored = open(again, R.id.magnetInformationCenter, InformationCenterActivity.class);
		waitFor(() -> row(stored, 0).equals("lisi"));
		assertEquals("13700137002", row(stored, 1));
		assertEquals("860001000000004", row(stored, 3));
		assertEquals("lisi@example.com", row(stored, 2));

		// Unregistering needs no input, so the dialog is confirmed as shown.
		ok(stored, R.id.buttonUnRegist);
		waitForToast("您已注销当前用户。");
		// After unregistering, the device row and the row below it are shown as "0".
		assertEquals("0", row(stored, 3));
		assertEquals("0", row(stored, 4));
	}

	@Test
	public void refusedInputsSendNothingOrShowTheServersRefusal() {
		// reached from the home page as in the test above; lisi may be changed or gone by now
		registeredOnThisPhone("lisi", "654321", "860001000000005");
		// The screen is built directly, without a login, relying only on the registration stored
		// on this phone.
		InformationCenterActivity info = Robolectric.buildActivity(InformationCenterActivity.class).setup().get();

		ok(info, R.id.buttonChangePassword, R.id.editTextPasswordOld, "111111",
				R.id.editTextPasswordNewFirst, "654322", R.id.editTextPasswordNewSecond, "654322");
		// These toasts are read right after the looper idles, without `waitForToast`, so they must
		// already be showing by then.
		assertEquals("您所输入的旧密码不正确，请确认后重试！", ShadowToast.getTextOfLatestToast());
		ok(info, R.id.buttonChangePassword, R.id.editTextPasswordOld, "654321",
				R.id.editTextPasswordNewFirst, "654322", R.id.editTextPasswordNewSecond, "654323");
		assertEquals("您所前后两次所输入的新密码不一致，请确认后重试！", ShadowToast.getTextOfLatestToast());
		// The new-password fields are left empty, which must be refused with the empty-password
		// toast.
		ok(info, R.id.buttonChangePassword, R.id.editTextPasswordOld, "654321");
		assertEquals("密码不得为空!", ShadowToast.getTextOfLatestToast());

		ok(info, R.id.buttonChangeMobilephone, R.id.editTextPassword, "111111",
				R.id.editTextMobilephoneNewFirst, "13700137002", R.id.editTextMobilephoneNewSecond, "13700137002");
		assertEquals("您所输入的密码不正确，请确认后重试！", ShadowToast.getTextOfLatestToast());
		ok(info, R.id.buttonChangeMobilephone, R.id.editTextPassword, "654321");
		assertEquals("手机号不得为空!", ShadowToast.getTextOfLatestToast());

		ok(info, R.id.buttonChangeDevice, R.id.editTextPassword, "123456", R.id.editTextProductID, "860001000000004");
		assertEquals("您所输入的动态口令不正确，返回重试！", ShadowToast.getTextOfLatestToast());

		// Pressing the negative button sends nothing and only shows the cancelled toast.
		dialog(info, R.id.buttonUnRegist, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(info.getString(R.string.operation_cancel), ShadowToast.getTextOfLatestToast());

		// a comma would break the server's comma-joined answers: it refuses it whoever asks
		ok(info, R.id.buttonChangeMobilephone, R.id.editTextPassword, "654321",
				R.id.editTextMobilephoneNewFirst, "137,0013", R.id.editTextMobilephoneNewSecond, "137,0013");
		waitForToast("输入中存在服务器所不能处理的字符。");
		// The comma value is never shown, whatever number the row held before.
		assertNotEquals("137,0013", row(info, 1));
	}
}
