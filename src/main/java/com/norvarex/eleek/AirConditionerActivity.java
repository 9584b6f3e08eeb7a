/*
 * Shows the air-conditioner screen and wires a return button plus a bottom bar of five entries:
 * home, message, remoter, detector and exit. onCreate inflates the layout, then initView looks up
 * the bar views, and only after that are the listener fields attached, so initView must run before
 * any setOnClickListener call. Home brings the existing home page forward, while message, remoter
 * and detector each open their own screen and close this one. Exit asks for confirmation, clears
 * the stored login flag and then leaves the app.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

/**
 * 空调控制活动类
 */
public class AirConditionerActivity extends Activity {
	/**
	 * Bar entries and their icons, all filled by initView from the inflated layout; the bar
	 * entries get the listeners declared below.
	 */
	private FrameLayout mButtonHome;
	private ImageView mImageViewHome;
	private LinearLayout mButtonMessage;
	private ImageView mImageViewMessage;
	private LinearLayout mButtonRemoter;
	private ImageView mImageViewRemoter;
	private LinearLayout mButtonDetector;
	private ImageView mImageViewDetector;
	private LinearLayout mButtonExit;
	private ImageView mImageViewExit;
	/**
	 * Assigned only inside the exit confirmation, where the login flag is written through it.
	 */
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_air_conditioner);
		// The return button only finishes this activity, so the user lands on whatever screen
		// started it.
		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Must follow setContentView, since findViewById searches the inflated layout; the
		// listeners attached next go onto the fields it fills.
		initView();
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
	}

	// 监听事件
	private OnClickListener mListenerHome = new OnClickListener() {
		// Finishes this screen and starts the home page with REORDER_TO_FRONT, which moves an
		// existing instance of it to the top of the task instead of stacking a new one.
		public void onClick(View v) {
			finish();
			Intent intent = new Intent(AirConditionerActivity.this,
					HomePageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	};

	private OnClickListener mListenerMessage = new OnClickListener() {
		// Unlike home, this starts a new location screen and then finishes the current one, so
		// this screen is not left on the back stack; remoter and detector below follow the same
		// pattern.
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(AirConditionerActivity.this,
					LocationActivity.class);
			startActivity(intent);
			finish();
		}
	};
	private OnClickListener mListenerRemoter = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(AirConditionerActivity.this,
					RemoterActivity.class);
			startActivity(intent);
			finish();
		}
	};
	private OnClickListener mListenerDetector = new OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(AirConditionerActivity.this,
					DetectorActivity.class);
			startActivity(intent);
			finish();
		}
	};
	private OnClickListener mListenerExit = new OnClickListener() {
		public void onClick(View v) {
			// Nothing is changed until the user answers: OK logs out and leaves the app, Cancel
			// only shows a toast.
			Builder builder = new AlertDialog.Builder(AirConditionerActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Sets APP_LOGIN_STATUS to false in the private APP_USER_INFO store;
							// commit writes synchronously, so the flag is stored before the
							// process is ended below.
							preferences = getSharedPreferences(
									"APP_USER_INFO", Context.MODE_PRIVATE);
							Editor editor = preferences.edit();
							editor.putBoolean("APP_LOGIN_STATUS", false);
							editor.commit();
							// On API levels above ECLAIR_MR1 the user is sent to the launcher home
							// screen and the process then exits; on older levels ActivityManager
							// is asked to restart this package instead.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
							{
								Intent intent = new Intent(Intent.ACTION_MAIN);
								intent.addCategory(Intent.CATEGORY_HOME);
								intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(intent);
								System.exit(0);
							}
							else
							{
								ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								am.restartPackage(getPackageName());
							}
						}
					});
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The dialog closes and nothing is stored; only a long toast is shown.
							Toast.makeText(AirConditionerActivity.this,
									R.string.operation_cancel,
									Toast.LENGTH_LONG).show();
						}
					});
			builder.create().show();
		}
	};

	private void initView() {
		mButtonHome = (FrameLayout) findViewById(R.id.buttonHome);
		mImageViewHome = (ImageView) findViewById(R.id.imageViewHome);
		mButtonMessage = (LinearLayout) findViewById(R.id.buttonMessage);
		mImageViewMessage = (ImageView) findViewById(R.id.imageViewMessage);
		mButtonRemoter = (LinearLayout) findViewById(R.id.buttonRemoter);
		mImageViewRemoter = (ImageView) findViewById(R.id.imageViewRemoter);
		mButtonDetector = (LinearLayout) findViewById(R.id.buttonDetector);
		mImageViewDetector = (ImageView) findViewById(R.id.imageViewDetector);
		mButtonExit = (LinearLayout) findViewById(R.id.buttonExit);
		mImageViewExit = (ImageView) findViewById(R.id.imageViewExit);
	}

	/**
	 * Inflates the air_conditioner menu; returning true lets it be displayed.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.air_conditioner, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action, and every other item goes to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
