/*
 * Lets the user turn a motion-probe alert on or off for a device and sends the choice to a SOAP
 * web service. The radio group starts from the stored APP_UNKNOWNMOVE_SET flag and swaps the car
 * picture when it changes. After confirmation, the verify button fills the shared request fields,
 * and TaskRemoter calls the service on a background thread. Its result comes back through
 * mHttpResponse and a message to HttpActionHandler, which on success starts or stops
 * AlerterService and stores the new flag. The bottom buttons switch to other screens or exit the
 * app.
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
import android.widget.Toast;

import java.net.URL;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class MotionProbeActivity extends Activity {
	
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

	private RadioGroup mGroupOnOff;
	private RadioButton mFlagOn;
	private RadioButton mFlagOff;
	
	private MagnetView mMagnetCar;

	/**
	 * Request state shared between threads: these fields are filled on the UI thread before
	 * TaskRemoter runs, then read in doInBackground and again in the handler.
	 */
	private SharedPreferences preferences = null;
	private String strDeviceNo;
	private String strCommand;
	private String strOnOff;
	private String strParams;
	
	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");

	private String mHttpResponse;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_motion_probe);
		
		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});

		Button mButtonVerify = (Button) findViewById(R.id.buttonVerify);
		mButtonVerify.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MotionProbeActivity.this);
					builder.setIcon(R.drawable.ic_launcher);
					builder.setTitle("您确定要进行当前设置吗？");
					builder.setMessage("确定将当前设置发送至服务器，取消返回操作。");
					builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
	
					@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The device number is read fresh at send time; if none is stored, an
							// empty string is sent as deviceN.
							preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
							strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
							// Only the on/off word differs between the two branches; strCommand
							// and strParams are set but never read by TaskRemoter.
							if (mFlagOn.isChecked() == true ) {
								strCommand = "motionprobe.do";
								strOnOff = "on";
								strParams = "null";
								new TaskRemoter().execute();
							} else {
								strCommand = "motionprobe.do";
								strOnOff = "off";
								strParams = "null";
								new TaskRemoter().execute();
							}							
						}
					});	
					builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
	
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(MotionProbeActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
						}
					});
					builder.create().show();						
				}
			});
		
		mGroupOnOff = (RadioGroup) findViewById(R.id.radioGroupMotionProbe);
		mFlagOn = (RadioButton) findViewById(R.id.radioMotionProbeOn);
		mFlagOff = (RadioButton) findViewById(R.id.radioMotionProbeOff);
		mMagnetCar = (MagnetView) findViewById(R.id.magnetCarUnderControl);
		mGroupOnOff.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Swaps the car picture to match the choice; the change is local until the verify
				// button sends it.
				if (mFlagOn.isChecked() == true ) {
					mMagnetCar.setImageResource(R.drawable.car_motion_probe_on);
				} else {
					mMagnetCar.setImageResource(R.drawable.car_motion_probe_off);
				}
			}
		});
		preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
		// The stored flag is inverted: "0" means the alert is on; "1", a missing key (default "1")
		// or any other value shows it as off.
		if (preferences.getString("APP_UNKNOWNMOVE_SET", "1").equals("0") ) {
			mFlagOn.setChecked(true);
			mFlagOff.setChecked(false);
		} else {
			mFlagOn.setChecked(false);
			mFlagOff.setChecked(true);
		}

		initView();		
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
				
	}

	private void httpTest_NOMORE(String url) {

		// Callback for the HttpConnect request below; only status 100 with no connection error
		// stores the decoded UTF-8 body and notifies the handler. Any other status, or an error,
		// posts nothing.
		HttpRespond httpRespond = new HttpRespond() {
			public void respond(HttpConnect connect,
					Object handback, int status) {
				switch (status) {
				// Data received completely
				case 100:
					try {
						String strErr = connect.getError();
						if (strErr == null) {					
							byte[] byteRecived = connect.getReciveByte();
							String strResponse = EncodingUtils.getString(byteRecived, "UTF-8");
							mHttpResponse = strResponse;
							Message msg = new Message();
							msg.what = 20090821;
							HttpActionHandler.sendMessage(msg);
						}
						break;
					} catch (Exception e) {
						e.printStackTrace();
						break;
					}
				default:
					break;
				}
			}
		};
		Object connID = new Object();
		URL urlInstance = null;
		try {
			urlInstance = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpConnect httpConnect = new HttpConnect(urlInstance, httpRespond, connID);
		Hashtable<String, String> head = new Hashtable<String, String>();
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");

		// 1 selects the GET method
		httpConnect.connect(head, null, 1, null, true);
	}

	/**
	 * Runs on the UI thread and reacts to the single message code that both TaskRemoter and the
	 * HTTP callback post after setting mHttpResponse.
	 */
	private Handler HttpActionHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				int msgID = msg.what;
				switch (msgID) {
				case 20090821:
					// Only the exact string "OK" counts as success; "FAIL", "NULL" and "EXCEPTION"
					// from TaskRemoter all lead to the failure toast.
					if (mHttpResponse.equals("OK")) {
						// The service choice reads the radio button as it is when the reply
						// arrives, while the stored flag below follows strOnOff as it was when the
						// request was sent.
						if (mFlagOn.isChecked() == true) {
							Intent intentService = new Intent(MotionProbeActivity.this, AlerterService.class);
							startService(intentService);
						} else {
							Intent intentService = new Intent(MotionProbeActivity.this, AlerterService.class);
							stopService(intentService);
						}
						
						Toast.makeText(MotionProbeActivity.this,
								"远程设置指令发送执行成功", Toast.LENGTH_LONG)
								.show();
						preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						// Writes "0" for on and "1" for off, the same inverted encoding onCreate
						// reads back.
						if (strOnOff.equals("on")) {
							editor.putString("APP_UNKNOWNMOVE_SET", "0");
						} else {
							editor.putString("APP_UNKNOWNMOVE_SET", "1");
						}
						editor.commit();
					} else {
						Toast.makeText(MotionProbeActivity.this,
								"远程设置指令未能正确执行", Toast.LENGTH_LONG)
								.show();
					}
					break;
				}
			} catch (Throwable ex) {
			}
		}
	};
	
	/**
	 * Turns strOnOff and strDeviceNo into a SOAP call and reduces the outcome to one of four
	 * strings for the handler: OK, FAIL, NULL or EXCEPTION.
	 */
	private class TaskRemoter extends AsyncTask<Object, Integer, String> {
		String strResult = null;
		@Override
		protected String doInBackground(Object... arg0) {
			
			try {

				SSLConnection.allowAllSSL();				
				
				String webServiceMethod;
				// Any value other than "on" selects the cancel method, so off is the fallback.
				if (strOnOff.equals("on")) {
					webServiceMethod = "SetUnknowMovingFeifaAlert";
				} else {
					webServiceMethod = "CancelUnknowMovingFeifaAlert";
				}
				
				SoapObject request = new SoapObject("http://tempuri.org/", webServiceMethod);

				request.addProperty("deviceN", strDeviceNo);

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
						SoapEnvelope.VER12);
				envelope.bodyOut = request;
				// The second argument is the transport timeout in milliseconds, here 36 seconds.
				HttpTransportSE ht = new HttpTransportSE(URI_APP, 36000);

				// ksoap2's .NET mode, set before the call so the envelope is built in the form an
				// ASMX service expects.
				envelope.dotNet = true;

				// call
				ht.call(null, envelope);

				String result = null;
		
				if (envelope.getResponse() != null) {
					// A non-primitive response would fail this cast and land in the catch as
					// EXCEPTION.
					SoapPrimitive soapResponse = (SoapPrimitive) envelope
							.getResponse();

					result = soapResponse.toString().trim();

					// The service signals success with a trimmed reply of exactly "0"; any other
					// primitive, such as "1", maps to FAIL.
					if (result.equals("0")) {
						strResult = "OK";
					} else{
						strResult = "FAIL";
					}
					
					Log.d("NORVAREX", strResult);
				} else {

					Log.d("NORVAREX", "NULL");
					strResult = "NULL";
				}
			} catch (Exception e) {
	
				Log.d("NORVAREX", "EXCEPTION");
				strResult = "EXCEPTION";
			}

			return strResult;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Runs on the UI thread after doInBackground, so mHttpResponse is set before the
			// message is handled.
			mHttpResponse = result;
			Message msg = new Message();
			msg.what = 20090821;
			HttpActionHandler.sendMessage(msg);
		}	
	}

	private View.OnClickListener mListenerHome = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			finish();
			Intent intent = new Intent(MotionProbeActivity.this, HomePageActivity.class);
			// REORDER_TO_FRONT brings an existing home screen forward instead of stacking a new
			// one, and finish removes this screen first.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
		
	};
	
	private View.OnClickListener mListenerMessage = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MotionProbeActivity.this, LocationActivity.class);
			startActivity(intent);
			finish();
		}
		
	};

	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MotionProbeActivity.this, RemoterActivity.class);
			startActivity(intent);
			finish();
		}
		
	};

	private View.OnClickListener mListenerDetector = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(MotionProbeActivity.this, DetectorActivity.class);
			startActivity(intent);
			finish();
		}
		
	};

	private View.OnClickListener mListenerExit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
				AlertDialog.Builder builder = new AlertDialog.Builder(MotionProbeActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.verify_before_exit_title);
				builder.setMessage(R.string.verify_before_exit_message);
				builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {

				@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						// Logged-in status is cleared and committed before the process is left, so
						// the next launch sees the user as logged out.
						editor.putBoolean("APP_LOGIN_STATUS", false);
						editor.commit();						
						// Newer systems get the home screen started and the process ended; systems
						// up to Android 2.1 use restartPackage on this package instead.
						if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
							Intent startMain = new Intent(Intent.ACTION_MAIN);  
					        startMain.addCategory(Intent.CATEGORY_HOME);  
					        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					        startActivity(startMain);  
					        System.exit(0);  						
						} else {// android2.1
						    ActivityManager am = (ActivityManager)getSystemService(ACTIVITY_SERVICE);  
						    am.restartPackage(getPackageName());
						}
					}
				});	
				builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						Toast.makeText(MotionProbeActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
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
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.motion_probe, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here with no action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
