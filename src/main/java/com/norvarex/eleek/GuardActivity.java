/*
 * Shows a screen for switching a vehicle range-limit alert on or off and choosing its distance,
 * then sends the choice to a SOAP service and stores it locally once the service accepts it.
 * onCreate restores the last accepted setting from the "APP_USER_INFO" preferences into the radio
 * buttons and the seek bar. Pressing verify asks for confirmation, fills the shared fields
 * strDeviceNo, strOnOff and strParams, and starts TaskRemoter. The task reads those fields on a
 * worker thread and hands its result string back through mHttpResponse and HttpActionHandler,
 * which persists the setting on success. Navigation buttons leave this screen for sibling screens,
 * and exit clears the login flag before leaving the app.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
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
import android.widget.Toast;

import java.net.URL;
import java.util.Hashtable;

import org.apache.http.protocol.HTTP;
import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class GuardActivity extends Activity {

	// Button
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

	// Custom components
	private MagnetView mMagnetCar;

	// View
	private PopMarkSeekbar mSeekRangeLimit;
	
	private RadioGroup mGroupOnOff;
	private RadioButton mFlagOn;
	private RadioButton mFlagOff;
	
	// Parameters
	private String strDeviceNo;
	private String strOnOff;
	private String strParams;
	private String strCommand;
	
	// URI
	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	/**
	 * Endpoint that TaskRemoter posts its SOAP request to.
	 */
	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");
	
	// SharedPreferences
	private SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guard);
		
		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				GuardActivity.this.finish();
			}
		});

		// Must run before the listeners below are attached, because it fills the button fields
		// they are set on and sets mSeekRangeLimit.mMin, which both the verify handler and the
		// restore at the end of onCreate add to or subtract from.
		initView();

		// Listener
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);

		// OnCheckedChangeListener
		mGroupOnOff = (RadioGroup) findViewById(R.id.radioGroupRangeLimit);
		mFlagOn = (RadioButton) findViewById(R.id.radioRangeLimitOn);
		mFlagOff = (RadioButton) findViewById(R.id.radioRangeLimitOff);
		// Registered before the stored state is restored below, so the setChecked calls at the end
		// of onCreate also fire this listener and show the car image that matches the restored
		// state.
		mGroupOnOff.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (mFlagOn.isChecked()) {
					mMagnetCar.setImageResource(R.drawable.car_guard_on);
				} else {
					mMagnetCar.setImageResource(R.drawable.car_guard_off);
				}
			}

		});
		
		Button mButtonVerify = (Button) findViewById(R.id.buttonVerify);
		mButtonVerify.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						GuardActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle("您确定要进行当前设置吗？");
				builder.setMessage("确定将当前设置发送至服务器，取消返回操作。");
				builder.setPositiveButton(R.string.button_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								// Device id is read fresh at confirm time; if none is stored, an
								// empty string is sent as deviceN.
								preferences = getSharedPreferences(
										"APP_USER_INFO", Context.MODE_PRIVATE);
								strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
								// Both branches send the current distance in strParams, but
								// TaskRemoter only includes it in the request when strOnOff is
								// "on". Example: mMin 100 and progress 150 give strParams "250".
								if (mFlagOn.isChecked()) {
									strCommand = "rangelimit.do";
									strOnOff = "on";
									strParams = Integer.toString(mSeekRangeLimit.mMin + mSeekRangeLimit.getProgress());
									new TaskRemoter().execute();
								} else {
									strCommand = "rangelimit.do";
									strOnOff = "off";
									strParams = Integer.toString(mSeekRangeLimit.mMin + mSeekRangeLimit.getProgress());
									new TaskRemoter().execute();
								}
							}
						});
				builder.setNegativeButton(R.string.button_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								Toast.makeText(GuardActivity.this,
										R.string.operation_cancel,
										Toast.LENGTH_LONG).show();
							}
						});
				builder.create().show();
			}
		});
		
		preferences = getSharedPreferences("APP_USER_INFO",
				Context.MODE_PRIVATE);
		// Stored flag is inverted relative to the radio labels: "0" means the limit is on and "1"
		// means off. A missing key defaults to "1", so a first visit shows it switched off.
		String strFlag = preferences.getString("APP_FENCE_SET", "1");
		if (strFlag.equals("0")) {
			mFlagOn.setChecked(true);
			mFlagOff.setChecked(false);
		} else {
			mFlagOn.setChecked(false);
			mFlagOff.setChecked(true);
		}
		
		// Stored value is the absolute distance, so mMin is subtracted to get seek bar progress.
		// The default "200" with mMin 100 gives progress 100. The value is always written from
		// Integer.toString, so parseInt receives digits.
		String strValue = preferences.getString("APP_FENCE_VALUE", "200");
		mSeekRangeLimit.setProgress(Integer.parseInt(strValue)-mSeekRangeLimit.mMin);
	}
	
	/**
	 * Sends one range-limit request and reduces every outcome to one of four strings: "OK",
	 * "FAIL", "NULL" or "EXCEPTION". Only "OK" is treated as success by HttpActionHandler.
	 */
	private class TaskRemoter extends AsyncTask<Object, Integer, String> {

		// This method is executed in non-UI thread
		@Override
		protected String doInBackground(Object... params) {
			String strResult;

			try {
				SSLConnection.allowAllSSL();

				// Create request
				String methodName;
				// The on/off choice selects a different service operation rather than passing a
				// flag.
				if (strOnOff.equals("on")) {
					methodName = "SetUnknowMovingAlert";
				} else {
					methodName = "CancelUnknowMovingAlert";
				}
				SoapObject request = new SoapObject("http://tempuri.org/",
						methodName);
				
				// Property which holds input parameters
				request.addProperty("deviceN", strDeviceNo);
				if (strOnOff.equals("on")) {
					request.addProperty("movingDistance", strParams);
				}

				// Create envelope
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER12);
				envelope.bodyOut = request;

				// Create HTTP call object
				HttpTransportSE ht = new HttpTransportSE(URI_APP);
				// Set before the call so the envelope is serialized in the form expected by a .NET
				// service.
				envelope.dotNet = true;
				ht.call(null, envelope);

				if (envelope.getResponse() != null) {
					SoapPrimitive soapResponse = (SoapPrimitive) envelope
							.getResponse();
					// Only a primitive reply of "0", with surrounding whitespace ignored, counts
					// as success. Any other reply, such as "1", becomes "FAIL".
					if (soapResponse.toString().trim().equals("0")) { // OK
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
				Log.d("NORVAREX", strResult);
			}
			return strResult;
		}

		// Executing in UI thread
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Pass result to handler
			mHttpResponse = result;
			Message msgDetail = new Message();
			msgDetail.what = 20090821;
			HttpActionHandler.sendMessage(msgDetail);
		}
	}

	/**
	 * Last result string from TaskRemoter, read by HttpActionHandler when it receives the message
	 * sent after the task finishes.
	 */
	private String mHttpResponse;

	@SuppressWarnings("unused")
	private void httpTest_NOMORE(String url) {

		HttpRespond httpRespond = new HttpRespond() {

			public void respond(HttpConnect connect, Object connId, int connStatus) {
				switch (connStatus) {

				case 100:

					try {
						String errorStr = connect.getError();

						if (errorStr == null) {
							String string = EncodingUtils.getString(connect.getReciveByte(),
									HTTP.UTF_8);

							mHttpResponse = string;

							Message msgDetail = new Message();
							msgDetail.what = 20090821;
							HttpActionHandler.sendMessage(msgDetail);

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
			}
		};
		Object connID = new Object();
		URL urlObject = null;

		try {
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
	 * Created on the UI thread during construction, so handleMessage runs on the main thread and
	 * may show toasts and update preferences.
	 */
	private Handler HttpActionHandler = new Handler() {

		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);
				int msgId = msg.what;

				switch (msgId) {
				case 20090821:

					// On success the confirmed choice is saved with the inverted encoding: "0"
					// plus the distance when on, "1" when off. Switching off leaves
					// APP_FENCE_VALUE untouched, so the seek bar later reopens at the last
					// distance that was switched on. On any failure nothing is stored and the
					// screen keeps the user's unsent choice.
					if (mHttpResponse.equals("OK")) {
						Toast.makeText(GuardActivity.this,
								"远程设置指令发送执行成功", Toast.LENGTH_LONG).show();
						
						preferences = getSharedPreferences("APP_USER_INFO",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						if (strOnOff.equals("on")) {
							editor.putString("APP_FENCE_SET", "0");
							editor.putString("APP_FENCE_VALUE", strParams);
						} else {
							editor.putString("APP_FENCE_SET", "1");
						}
						editor.commit();
					} else {
						Toast.makeText(GuardActivity.this,
								"远程设置指令未能正确执行",
								Toast.LENGTH_LONG).show();
					}
					break;

				default:
					break;
				}
			} catch (Throwable th) {
			}
		}
	};

	/**
	 * Finishes this screen first, then uses REORDER_TO_FRONT so an existing home screen instance
	 * in the task is brought forward rather than a second one being created.
	 */
	private View.OnClickListener mListenerHome = new View.OnClickListener() {
		public void onClick(View v) {
			GuardActivity.this.finish();

			Intent intent = new Intent(GuardActivity.this, HomePageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	};

	/**
	 * Each sibling-screen button starts its target and then finishes this screen, so the target
	 * screen does not pile up behind it.
	 */
	private View.OnClickListener mListenerMessage = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(GuardActivity.this, LocationActivity.class);
			startActivity(intent);
			GuardActivity.this.finish();
		}
	};

	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(GuardActivity.this, RemoterActivity.class);
			startActivity(intent);
			GuardActivity.this.finish();
		}
	};

	private View.OnClickListener mListenerDetector = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(GuardActivity.this, DetectorActivity.class);
			startActivity(intent);
			GuardActivity.this.finish();
		}
	};

	private View.OnClickListener mListenerExit = new View.OnClickListener() {
		public void onClick(View v) {

			AlertDialog.Builder builder = new AlertDialog.Builder(
					GuardActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							
							// Modify login status
							preferences = getSharedPreferences("APP_USER_INFO",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							// Committed synchronously before the process is ended below, so the
							// cleared login flag is already written when the app stops.
							editor.putBoolean("APP_LOGIN_STATUS", false);
							editor.commit();
							
							// On newer platform versions the app shows the home screen and then
							// ends its own process. On older ones it asks ActivityManager to
							// restart the package instead.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
								Intent startMain = new Intent(
										Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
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
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Toast.makeText(GuardActivity.this,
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

		mMagnetCar = (MagnetView) findViewById(R.id.magnetCarUnderControl);

		// mMin is a field of PopMarkSeekbar that this screen sets. It acts as an offset of 100
		// between seek bar progress and the distance that is stored and sent.
		mSeekRangeLimit = (PopMarkSeekbar) findViewById(R.id.seekBarRangeLimit);
		mSeekRangeLimit.mMin = 100;
		mSeekRangeLimit
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}
				});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.guard, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		int id = item.getItemId();
		// The settings item is consumed without any action; other items fall through to the
		// default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
