/*
 * Home screen that routes taps to the feature screens and handles log-out-and-quit. onCreate pairs
 * each tile id with the activity at the same index and wires the about icon. It then looks up the
 * bottom-bar buttons and attaches listeners, which already exist because they are field
 * initializers. The exit listener asks for confirmation in a dialog, marks the user logged out in
 * shared preferences, and then leaves the app.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 首页活动类：各功能磁贴的入口
 */
public class HomePageActivity extends Activity {
	private FrameLayout mButtonHome;
	private LinearLayout mButtonMessage;
	private LinearLayout mButtonRemoter;
	private LinearLayout mButtonDetector;
	private LinearLayout mButtonExit;
	private SharedPreferences preferences;

	// 磁贴与其打开的活动
	private final int[] mMagnetIds = { R.id.magnetInformationCenter,
			R.id.magnetAlerter, R.id.magnetLocation, R.id.magnetSpeedLimit,
			R.id.magnetGuard, R.id.magnetMotionProbe, R.id.magnetSoftSecurity,
			R.id.magnetDiagnoseKey, R.id.magnetCharger,
			R.id.magnetAirConditioner };
	/**
	 * Must stay index-aligned with mMagnetIds, because the loop in onCreate takes its length from
	 * mMagnetIds. Tapping tile i opens entry i here: for example, the fourth tile,
	 * magnetSpeedLimit, opens SpeedLimitActivity.
	 */
	private final Class<?>[] mMagnetActivities = {
			InformationCenterActivity.class, AlerterActivity.class,
			LocationActivity.class, SpeedLimitActivity.class,
			GuardActivity.class, MotionProbeActivity.class,
			SoftSecurityActivity.class, DiagnoseKeyActivity.class,
			ChargerActivity.class, AirConditionerActivity.class };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_page);

		for (int i = 0; i < mMagnetIds.length; i++) {
			// Copied into a final local so each anonymous listener captures its own activity class
			// rather than the loop index.
			final Class<?> activity = mMagnetActivities[i];
			// Every id must resolve to a MagnetView in activity_home_page, or the cast or the
			// listener call fails.
			MagnetView magnet = (MagnetView) findViewById(mMagnetIds[i]);
			magnet.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(HomePageActivity.this, activity));
				}
			});
		}
		// 右上角工具图标进入帮助
		ImageView mImageViewAbout = (ImageView) findViewById(R.id.imageViewAbout);
		mImageViewAbout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(HomePageActivity.this, AboutActivity.class));
			}
		});

		// initView must run before the setOnClickListener calls below. The listener fields are
		// already non-null because field initializers run before onCreate.
		initView();
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
	}

	// 监听事件
	private View.OnClickListener mListenerHome = new View.OnClickListener() {
		public void onClick(View v) {
		}
	};

	/**
	 * The message button opens LocationActivity, the same screen the magnetLocation tile opens.
	 */
	private View.OnClickListener mListenerMessage = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(HomePageActivity.this, LocationActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(HomePageActivity.this, RemoterActivity.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener mListenerDetector = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(HomePageActivity.this, DetectorActivity.class);
			startActivity(intent);
		}
	};

	/**
	 * Nothing changes until the user confirms. Cancel only shows a toast.
	 */
	private View.OnClickListener mListenerExit = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(HomePageActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("APP_LOGIN_STATUS", false);
							// commit writes synchronously, so the logged-out flag is on disk
							// before System.exit below ends the process.
							editor.commit();
							// Above API level 7 the home screen is brought to the front and the
							// process exits. On older releases restartPackage is used instead.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								System.exit(0);
							} else {
								ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								am.restartPackage(getPackageName());
							}
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(HomePageActivity.this,
									R.string.operation_cancel, Toast.LENGTH_LONG).show();
						}
					});
			builder.create().show();
		}
	};

	private void initView() {
		mButtonHome = (FrameLayout) findViewById(R.id.buttonHome);
		mButtonMessage = (LinearLayout) findViewById(R.id.buttonMessage);
		mButtonRemoter = (LinearLayout) findViewById(R.id.buttonRemoter);
		mButtonDetector = (LinearLayout) findViewById(R.id.buttonDetector);
		mButtonExit = (LinearLayout) findViewById(R.id.buttonExit);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.home_page, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action. Other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
