/*
 * Shows a vehicle status screen. On creation and on each refresh tap it reads a stored device
 * number from shared preferences and runs an AsyncTask that calls a SOAP method on the app-control
 * service. The task stores the trimmed reply in mHttpResponse, and onPostExecute posts a message
 * to HttpActionHandler. The handler splits that reply and pushes speed, charge level,
 * temperatures, voltage, current and trip distance into the meters and text views. The bottom
 * toolbar listeners switch to other activities, or, after confirmation, log out and leave the app.
 */
package com.norvarex.eleek;

import android.annotation.SuppressLint;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class DetectorActivity extends Activity {
	
	private WaterWaveView mWaterWaveView;
	private MeterPan mMeaterSpeed;
	private MeterPan mMeaterRotationalSpeed;
	private MeterPan mMeaterV;
	private MeterPan mMeaterA;
	
	private TextView mTextViewSpeed;
	private TextView mTextViewSoc;
	private TextView mTextViewRotationalSpeed;
	private TextView mTextViewV;
	private TextView mTextViewA;
	
	private TextView mTextViewMotorT;
	private TextView mTextViewControllerT;
	private TextView mTextViewBatteryV;
	private TextView mTextViewMotorC;
	
	private TextView mTextViewMiles;
	
	private SharedPreferences preferences;
	private String strDeviceNo;
	private ImageButton mButtonViewResfresh;
	
    /**
     * Both endpoints pass through GetServerUrl.host, so a set eleek.server system property swaps
     * in its host while the port and path stay the same.
     */
    private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
    private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");
    
	/**
	 * Hand-off between the background task and the handler: it is written just before message
	 * 20090821 is sent and read only when that message is handled.
	 */
	private String mHttpResponse;
	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so handleMessage may touch views directly.
	 */
	@SuppressLint("HandlerLeak")
	private Handler HttpActionHandler = new Handler()
	{
		@SuppressLint("SetTextI18n")
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			try
			{	
				// Only message code 20090821 is acted on; any other code falls through the switch
				// and is ignored.
				int msgId = msg.what;
				switch (msgId)
				{
				case 20090821:
					// The expected reply is STATUS|v0,v1,...; a reply with no '|', such as the
					// task's NULL or EXCEPTION markers, splits into one element, so the status
					// check below fails and the generic toast shows.
					String[] strStatus = mHttpResponse.split("\\|");
					
					// Both FAIL and OK carry data. An OK or FAIL with no '|' makes strStatus[1]
					// throw, and the Throwable catch turns that into the same toast.
					if(strStatus[0].equals("FAIL")||strStatus[0].equals("OK"))
					{
						String[] strArray = strStatus[1].split(",");
						
						// At least 40 comma-separated fields are required, although the highest
						// index read is 36.
						if(strArray.length>=40)
						{
							mMeaterSpeed.setMeterValue(Integer.parseInt(strArray[0]));
							mTextViewSpeed.setText("车速" + strArray[0] + "KM/H");
							mTextViewSoc.setText(strArray[31]+"%");
							// Field 31 is a percentage turned into a 0..1 fill level, e.g. "80"
							// gives 0.8; a non-numeric value throws into the catch below.
							float volume = (float)(Integer.parseInt(strArray[31]))/100;
							mWaterWaveView.setmWaterLevel(volume, strArray[31]+"%", "电量", getResources().getColor(R.color.detector_background));
							mWaterWaveView.startWave();
							
							mTextViewMotorT.setText(strArray[27]+"℃");
							mTextViewControllerT.setText(strArray[26]+"℃");
							mTextViewBatteryV.setText(strArray[25]+"V");
							mTextViewMotorC.setText(strArray[36]+"A");
							
							mTextViewMiles.setText("您本次出行\n小计里程\n"+strArray[34]+"公里");
							
							// Only a FAIL status with field 16 equal to "1" gets the stale-data
							// toast; every other case, including FAIL with another field-16 value,
							// reports fresh data.
							if(strStatus[0].equals("FAIL")&&strArray[16].equals("1")){
								Toast.makeText(DetectorActivity.this, "GPS设备不在线，返回最近车身数据！", Toast.LENGTH_LONG).show();
							}
							else{
								Toast.makeText(DetectorActivity.this, "GPS设备已返回实时数据，已更新！", Toast.LENGTH_LONG).show();
							}
						}
						else{
							Toast.makeText(DetectorActivity.this, "GPS设备不在线，或者返回实时数据无法解析！", Toast.LENGTH_LONG).show();
						}
					}
					else{
						Toast.makeText(DetectorActivity.this, "GPS设备不在线，或者返回实时数据无法解析！", Toast.LENGTH_LONG).show();
					}
					break;
				}
			}
			catch (Throwable e)
			{
				// Catches anything thrown while parsing or indexing the reply, so a malformed
				// reply shows a toast instead of crashing the main thread.
				Toast.makeText(DetectorActivity.this, "GPS设备不在线，或者返回实时数据无法解析！", Toast.LENGTH_LONG).show();
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detector);
        Button mButtonReturn = (Button)findViewById(R.id.buttonReturn);
        mButtonReturn.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v) {
				DetectorActivity.this.finish();
			}
        });
		
		// Must run before the toolbar listeners are attached below, because it fills those button
		// fields, which are null until then.
		initView();
		
		preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
        // An empty string is stored and sent as the device number when none was saved.
        strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
		
		// The request is started before the listeners are wired; its result arrives later on the
		// main thread through onPostExecute.
		new TaskGetRealCarStatusInfo().execute();
		
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
		
		mButtonViewResfresh = (ImageButton)findViewById(R.id.buttonViewResfresh);
		mButtonViewResfresh.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0) {
				// Preferences are read again on every tap, so a device number saved elsewhere
				// since onCreate is used. Each tap starts a new task.
				preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
		        strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
				new TaskGetRealCarStatusInfo().execute();
				Toast.makeText(DetectorActivity.this, "已向服务器发送请求，返回数据后将刷新车况结果。", Toast.LENGTH_LONG).show();
			}
		});
	}
	
    private class TaskGetRealCarStatusInfo extends AsyncTask <Object, Integer, String>{
    	@Override
		protected String doInBackground(Object... params) {
    		// The result is never null: it is the trimmed reply, "NULL" when the envelope holds no
    		// response, or "EXCEPTION" on any failure.
    		String result_data = "";
    		try{
			SoapSerializationEnvelope envelope = null;      
			SoapPrimitive response=null; 
			String methodName = "GetRealCarStatusInfoTemp";  
			SoapObject request = new SoapObject("http://tempuri.org/", methodName); 
  
			request.addProperty("deviceN",strDeviceNo);
			
			// The request uses a SOAP 1.2 envelope with the body element named after the service
			// method.
			envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12); 
			envelope.bodyOut = request; 
  
			// 36000 is the HTTP timeout in milliseconds for the call.
			HttpTransportSE ht = new HttpTransportSE(URI_APP,36000); 
			// dotNet makes ksoap2 write the request in the form that ASP.NET services expect.
			envelope.dotNet = true;
			ht.call(null, envelope);
			
			if (envelope.getResponse() != null) {
				// The cast assumes the service returns a primitive value. Any other type throws
				// ClassCastException, which is caught below and reported as EXCEPTION.
				response = (SoapPrimitive) envelope.getResponse(); 
				result_data = response.toString().trim(); 
				Log.d("NORVAREX", result_data);
			}  
			else
			{
				Log.d("NORVAREX", "NULL");
				result_data = "NULL";
			}
    			
    		} catch (Exception e) {
				Log.d("NORVAREX", "EXCEPTION");
				result_data = "EXCEPTION";
			}
			return result_data;
    	}
    	
    	@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mHttpResponse = result;
			Message message = new Message();
			message.what = 20090821;
			HttpActionHandler.sendMessage(message);
		}
    }
	
	/**
	 * Fetches over HttpConnect instead of SOAP. On status 100 with no error, it decodes the
	 * received bytes as UTF-8 and feeds them through the same mHttpResponse and handler path as
	 * the SOAP task.
	 */
	private void httpTest_NOMORE(String url)
	{
		HttpRespond httpRespond = new HttpRespond ()
		{
			@Override
			public void respond (HttpConnect connect, Object connId, int connStatus)
			{
				switch (connStatus)
				{
				case 100:	
					try
					{	
						String errorStr = connect.getError ();
						if (errorStr == null)					//No Error mark received
						{
							String string = EncodingUtils.getString(connect.getReciveByte(), "UTF-8");
							mHttpResponse = string;
							
							Message message = new Message();
							message.what = 20090821;
							HttpActionHandler.sendMessage(message);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					break;
				}
			}
		};
		
		Object connID = new Object ();

		URL urlObject = null;
		try
		{
			urlObject = new URL(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		HttpConnect connection = new HttpConnect(urlObject, httpRespond, connID);
		Hashtable<String, String> head = new Hashtable<String, String>();
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");
		connection.connect (head, null, 1, null, true);
	}
	
	/**
	 * Looks up every view once and keeps it in the fields. It marks the detector tab image as
	 * selected and gives the voltage and current meters the shared dial and pointer images.
	 */
	private void initView()
	{
		mButtonHome = (FrameLayout)findViewById(R.id.buttonHome);
		mImageViewHome = (ImageView)findViewById(R.id.imageViewHome);
		mButtonMessage = (LinearLayout)findViewById(R.id.buttonMessage);
		mImageViewMessage = (ImageView)findViewById(R.id.imageViewMessage);
		mButtonRemoter = (LinearLayout)findViewById(R.id.buttonRemoter);
		mImageViewRemoter = (ImageView)findViewById(R.id.imageViewRemoter);
		mButtonDetector = (LinearLayout)findViewById(R.id.buttonDetector);
		mImageViewDetector = (ImageView)findViewById(R.id.imageViewDetector);
		mButtonExit = (LinearLayout)findViewById(R.id.buttonExit);
		mImageViewExit = (ImageView)findViewById(R.id.imageViewExit);
		mImageViewDetector.setImageResource(R.drawable.toolbar_detector_selected);
		
		mMeaterSpeed = (MeterPan)findViewById(R.id.meterSpeed);
		mMeaterRotationalSpeed = (MeterPan)findViewById(R.id.meterRotationalSpeed);
		
		mMeaterV = (MeterPan)findViewById(R.id.meterVoltage);
		mMeaterV.setMeterImages(R.drawable.meter_va, R.drawable.meter_pointer);
		mMeaterA = (MeterPan)findViewById(R.id.meterCurrent);
		mMeaterA.setMeterImages(R.drawable.meter_va, R.drawable.meter_pointer);
		
		mTextViewSpeed = (TextView)findViewById(R.id.textViewSpeed);
		mTextViewSoc = (TextView)findViewById(R.id.textViewSoc);
		mTextViewRotationalSpeed = (TextView)findViewById(R.id.textViewRotationalSpeed);
		mTextViewV = (TextView)findViewById(R.id.textViewVoltage);
		mTextViewA = (TextView)findViewById(R.id.textViewCurrent);

		mTextViewMotorT = (TextView)findViewById(R.id.textViewMotorT);
		mTextViewControllerT = (TextView)findViewById(R.id.textViewControllerT);
		mTextViewBatteryV = (TextView)findViewById(R.id.textViewBatteryV);
		mTextViewMotorC = (TextView)findViewById(R.id.textViewMotorC);
		
		mTextViewMiles = (TextView)findViewById(R.id.textViewMiles);
		
		mWaterWaveView = (WaterWaveView)findViewById(R.id.meterSoc);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detector, menu);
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

	private View.OnClickListener mListenerHome = new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			// Finishes this screen first, then brings an existing HomePageActivity forward rather
			// than stacking a new copy.
			DetectorActivity.this.finish();
			Intent intent = new Intent(DetectorActivity.this, HomePageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);	
		}
		
	};
    private View.OnClickListener mListenerMessage = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(DetectorActivity.this, LocationActivity.class);
            startActivity(intent);
            DetectorActivity.this.finish();
		}
    };
    private View.OnClickListener mListenerRemoter = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
            Intent intent = new Intent();
            intent.setClass(DetectorActivity.this, RemoterActivity.class);
            startActivity(intent);
            DetectorActivity.this.finish();
		}
    };
    /**
     * Left empty because this screen is the detector tab itself.
     */
    private View.OnClickListener mListenerDetector = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
		}
    };
    private View.OnClickListener mListenerExit = new View.OnClickListener()
    {
		@Override
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(DetectorActivity.this);
	        builder.setIcon(R.drawable.ic_launcher);
	        builder.setTitle(R.string.verify_before_exit_title);
	        builder.setMessage(R.string.verify_before_exit_message);
	        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() 
	        {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) 
	            {
	    	        // Clears the login flag with commit, which writes synchronously, so the flag
	    	        // is saved before the process is ended below.
	    	        preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
	    	        SharedPreferences.Editor editor = preferences.edit();
	    	        editor.putBoolean("APP_LOGIN_STATUS", false);
	    	        editor.commit();
	    	        //To close all Activities;
	    	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {  
		    	        //For SDK API Above 7
		    	        Intent startMain = new Intent(Intent.ACTION_MAIN);  
		    	        startMain.addCategory(Intent.CATEGORY_HOME);  
		    	        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		    	        startActivity(startMain);  
		    	        System.exit(0);  
	    	        } else {
		    	        //SDK API 7 and below
		    	        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);   
		    	        am.restartPackage(getPackageName());  
	    	        }
	            }
	        });
	        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() 
	        {
	            @Override
				public void onClick(DialogInterface dialog, int whichButton) 
	            {
	    			Toast.makeText(DetectorActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
	            }
	        });
	        builder.create().show();
		}
    };

	private ImageView mImageViewHome;
	private LinearLayout mButtonMessage; 
	private ImageView mImageViewMessage;
	private LinearLayout mButtonRemoter; 
	private ImageView mImageViewRemoter;
	private LinearLayout mButtonDetector; 
	private ImageView mImageViewDetector;
	private LinearLayout mButtonExit; 
	private ImageView mImageViewExit;
	
	private FrameLayout mButtonHome;
	
	@Override
	protected void onDestroy()
	{	
		// Stops the wave animation before dropping the reference.
		mWaterWaveView.stopWave();
		mWaterWaveView = null;
		super.onDestroy();
	}
}
