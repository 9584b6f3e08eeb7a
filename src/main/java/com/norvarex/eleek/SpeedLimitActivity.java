/*
 * Shows an on/off choice for the car over-speed alert and a speed slider, both restored from the
 * APP_USER_INFO preferences. After a confirmation dialog, it sends the choice to a SOAP web
 * service on a background task. The confirm button fills the shared fields strOnOff, strParams and
 * strDeviceNo just before starting TaskRemoter, which reads them. TaskRemoter hands its result
 * string through mHttpResponse and a message to HttpActionHandler on the UI thread. The new
 * settings are written back to preferences only when that result is "OK", so the stored state
 * follows the server's answer, not the screen. Bottom-bar buttons switch to other activities or
 * log out and quit.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class SpeedLimitActivity extends Activity {

	private SharedPreferences preferences;

	/**
	 * These fields are shared by the confirm handler, TaskRemoter and HttpActionHandler, so all
	 * three must be assigned before a TaskRemoter is started.
	 */
	private String strCommand, strOnOff, strParams, strDeviceNo;

	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");

	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");

	/**
	 * Holds the latest result token. It is written just before message 20090821 is sent, and
	 * HttpActionHandler reads it when that message arrives.
	 */
	private String mHttpResponse;

	private LinearLayout mButtonMessage, mButtonRemoter, mButtonDetector,
			mButtonExit;
	private ImageView mImageViewMessage, mImageViewRemoter, mImageViewDetector,
			mImageViewExit;
	private FrameLayout mButtonHome;
	private ImageView mImageViewHome;
	private RadioGroup mGroupOnOff;
	private RadioButton mFlagOn, mFlagOff;
	private TextView mTextViewOnOff, mTextViewSpeedLimit;
	private PopMarkSeekbar mSeekSpeedLimit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_speed_limit);

		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// Must run before the listener wiring below and before the slider is restored at the end
		// of onCreate. It assigns every bottom-bar view and sets mMin, and without it those calls
		// hit null views or a zero offset.
		initView();

		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);

		mGroupOnOff = (RadioGroup) findViewById(R.id.radioGroupSpeedAlert);
		mFlagOn = (RadioButton) findViewById(R.id.radioSpeedAlertOn);
		mFlagOff = (RadioButton) findViewById(R.id.radioSpeedAlertOff);
		mTextViewOnOff = (TextView) findViewById(R.id.textViewSpeedAlert);
		// Only updates the label. Because it is registered before the stored state is restored
		// below, the restoring setChecked calls also set the label.
		mGroupOnOff.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (mFlagOn.isChecked() == true) {
					mTextViewOnOff.setText("开");
				} else {
					mTextViewOnOff.setText("关");
				}
			}

		});

		Button mButtonVerify = (Button) findViewById(R.id.buttonVerify);
		mButtonVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						SpeedLimitActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("您确定要进行当前设置吗？");
				builder.setMessage("确定将当前设置发送至服务器，取消返回操作。");
				builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// The device id is read fresh on each confirm. If none was ever
								// stored, the empty default is sent to the service as is.
								preferences = getSharedPreferences(
										"APP_USER_INFO", MODE_PRIVATE);
								strDeviceNo = preferences.getString(
										"APP_DEVICE_ID", "");

								// Both branches send the slider value as progress plus mMin, so
								// progress 30 gives "40". Only strOnOff differs, and TaskRemoter
								// ignores strParams when it is "off".
								if (mFlagOn.isChecked() == true) {
									strCommand = "speedlimit.do";
									strOnOff = "on";
									strParams = Integer.toString(mSeekSpeedLimit.getProgress() + mSeekSpeedLimit.mMin);
									// A new task is created each time because an AsyncTask
									// instance can execute only once.
									new TaskRemoter().execute();

								} else {
									strCommand = "speedlimit.do";
									strOnOff = "off";
									strParams = Integer.toString(mSeekSpeedLimit.getProgress() + mSeekSpeedLimit.mMin);
									new TaskRemoter().execute();
								}
							}

						});

				builder.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int whichButton) {
								Toast.makeText(SpeedLimitActivity.this,
										R.string.operation_cancel,
										Toast.LENGTH_LONG).show();
							}

						});
				builder.create().show();
			}

		});

		// In this key, "0" means the alert is on and anything else means off. The default "1"
		// therefore starts the alert off.
		preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
		String strLock = preferences.getString("APP_SPEEDLIMIT_SET", "1");
		if (strLock.equals("0")) {
			mFlagOn.setChecked(true);
			mFlagOff.setChecked(false);
		} else {
			mFlagOn.setChecked(false);
			mFlagOff.setChecked(true);
		}
		// The stored speed is turned back into slider progress by subtracting mMin. For example,
		// the default "40" becomes progress 30. Every value this class stores comes from
		// strParams, which is always a decimal integer, so parseInt accepts it.
		String strValue = preferences.getString("APP_SPEEDLIMIT_VALUE", "40");
		mSeekSpeedLimit.setProgress(Integer.parseInt(strValue) - mSeekSpeedLimit.mMin);
	}

	/**
	 * Sends a request through HttpConnect. Only for connStatus 100 with no error does it decode
	 * the received bytes as UTF-8 into mHttpResponse and post the same message id that TaskRemoter
	 * uses, so HttpActionHandler handles both paths alike.
	 */
	private void httpTest_NOMORE(String url) {
		HttpRespond httpRespond = new HttpRespond() {

			@Override
			public void respond(final HttpConnect connect, Object connId,
					int connStatus) {

				switch (connStatus) {
				case 100: {
					try {
						final String errorStr = connect.getError();
						if (errorStr == null) {
							final String string = EncodingUtils.getString(
									connect.getReciveByte(), "UTF-8");
							mHttpResponse = string;
							Message message = new Message();
							message.what = 20090821;
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				default:
					break;
				}
			}
		};
		final Object connID = new Object();
		URL urlObject = null;
		try {
			// If the URL cannot be parsed, urlObject stays null and is still passed to
			// HttpConnect.
			urlObject = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpConnect httpConnect = new HttpConnect(urlObject, httpRespond, connID);
		Hashtable<String, String> head = new Hashtable<String, String>();
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");
		httpConnect.connect(head, null, 1, null, true);
	}

	/**
	 * Runs on the UI thread for both result paths. "OK" shows success and saves the settings.
	 * "FAIL", "NULL", "EXCEPTION" or any other text shows the failure toast and leaves preferences
	 * untouched. Any throwable inside is caught and dropped, so a null mHttpResponse produces no
	 * toast at all.
	 */
	private Handler HttpActionHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				int msgId = msg.what;
				switch (msgId) {
				// result of the speed limit command
				case 20090821:
					if (mHttpResponse.equals("OK") == true) {
						Toast.makeText(SpeedLimitActivity.this,
								"远程设置指令发送执行成功", Toast.LENGTH_LONG).show();
						preferences = getSharedPreferences("APP_USER_INFO",
								MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						// Turning the alert off flips only the flag and keeps the last speed
						// value, so the slider reopens at the previous limit.
						if (strOnOff.equals("on")) {
							editor.putString("APP_SPEEDLIMIT_SET", "0");
							editor.putString("APP_SPEEDLIMIT_VALUE", strParams);
						} else {
							editor.putString("APP_SPEEDLIMIT_SET", "1");
						}
						editor.commit();
					} else {
						Toast.makeText(SpeedLimitActivity.this,
								"远程设置指令未能正确执行", Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
			} catch (Throwable e) {
			}
		}
	};

	private View.OnClickListener mListenerHome = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing HomePageActivity instance forward
			// instead of stacking a new one, while finish removes this screen.
			finish();
			Intent intent = new Intent(SpeedLimitActivity.this,
					HomePageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}

	};

	private View.OnClickListener mListenerMessage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// This starts the target and then finishes, so this screen does not stay on the back
			// stack. The remoter and detector buttons follow the same pattern.
			Intent intent = new Intent();
			intent.setClass(SpeedLimitActivity.this, LocationActivity.class);
			startActivity(intent);
			finish();
		}

	};

	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SpeedLimitActivity.this, RemoterActivity.class);
			startActivity(intent);
			finish();
		}

	};

	private View.OnClickListener mListenerDetector = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(SpeedLimitActivity.this, DetectorActivity.class);
			startActivity(intent);
			finish();
		}

	};

	private View.OnClickListener mListenerExit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(SpeedLimitActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							// The logged-out status is committed first, so it is saved before the
							// process is ended below.
							preferences = getSharedPreferences("APP_USER_INFO",
									MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences
									.edit();
							editor.putBoolean("APP_LOGIN_STATUS", false);
							editor.commit();
							// On releases after ECLAIR_MR1, it shows the home screen in a new task
							// and then ends the process with System.exit. Older releases use
							// ActivityManager.restartPackage instead.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
								Intent startMain = new Intent(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain
										.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								System.exit(0);
							} else {
								ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
								am.restartPackage(getPackageName());
							}
						}

					});

			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Toast.makeText(SpeedLimitActivity.this,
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

		mTextViewSpeedLimit = (TextView) findViewById(R.id.textViewSpeedLimit);

		// SeekBar progress starts at 0, so the shown and sent speed is always progress plus mMin.
		// Progress 0 means 10, and the preference restore in onCreate relies on the same offset.
		mSeekSpeedLimit = (PopMarkSeekbar) findViewById(R.id.seekBarSpeedLimit);
		mSeekSpeedLimit.mMin = 10;
		mSeekSpeedLimit.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Builds the label from the offset value, so progress 30 shows "40KM/H".
				mTextViewSpeedLimit.setText(new StringBuilder(
						String.valueOf(mSeekSpeedLimit.mMin
								+ progress)).append(
						"KM/H").toString());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.speed_limit, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	// sends the speed alert command to the web service
	private class TaskRemoter extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			// Every path below overwrites this, so the task always returns one of "OK", "FAIL",
			// "NULL" or "EXCEPTION".
			String strResult = "";
			try {
				// allow access to SSL-website
				SSLConnection.allowAllSSL();
				// create the SOAP-request object for setting or cancelling the alert
				SoapObject request;
				// "on" calls SetCarOverSpeedAlert with deviceN and speedValue. Anything else calls
				// CancelCarOverSpeedAlert with deviceN only.
				if (strOnOff.equals("on")) {
					request = new SoapObject("http://tempuri.org/",
							"SetCarOverSpeedAlert");
				} else {
					request = new SoapObject("http://tempuri.org/",
							"CancelCarOverSpeedAlert");
				}
				// add the request parameters
				request.addProperty("deviceN", strDeviceNo);
				Log.d("NORVAREX", strDeviceNo);
				if (strOnOff.equals("on")) {
					request.addProperty("speedValue", strParams);
				}
				// instantiate the envelope with SOAP 1.2
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER12);
				// assign the SOAP-request to the envelope body
				envelope.bodyOut = request;
				HttpTransportSE ht = new HttpTransportSE(
						GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx"));
				// we're running Microsoft .Net
				envelope.dotNet = true;
				// This is a blocking network call with no SOAP action, which is why it runs in
				// doInBackground.
				ht.call(null, envelope);
				// process the SoapResponse if available
				if (envelope.getResponse() != null) {
					SoapPrimitive soapResponse = (SoapPrimitive) envelope
							.getResponse();
					// A trimmed reply of "0" counts as success, and any other reply, for example
					// "1", gives "FAIL". A non-primitive response makes the cast throw, and the
					// task then ends as "EXCEPTION".
					if (soapResponse.toString().trim().equals("0")) {
						strResult = "OK";
					} else {
						strResult = "FAIL";
					}
					Log.d("NORVAREX", strResult);
				} else {
					strResult = "NULL";
					Log.d("NORVAREX", strResult);
				}
			} catch (Exception e) {
				strResult = "EXCEPTION";
				Log.d("NORVAREX", "EXCEPTION");
			}
			// return the result of the call so it can be used in
			// onPostExecute()
			return strResult;
		}

		// this method runs on the UI thread
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the field is set before the message is
			// queued, and the handler later reads it on the same thread.
			mHttpResponse = result;
			Message message = new Message();
			message.what = 20090821;
			HttpActionHandler.sendMessage(message);
		}
	}
}
