/*
 * Shows the paired device's GPS position: onCreate reads the saved device ID from the
 * APP_USER_INFO preferences, requests a text record for that ID over HTTP, and loads a map page
 * for the same ID into a WebView. The HTTP callback stores the reply in mHttpResponse and posts a
 * message to HttpActionHandler, whose handleMessage calls initGPSinfo to split the reply into
 * longitude, latitude and address labels. Bottom menu buttons switch to the other screens, and the
 * exit button clears the login flag before leaving the app.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;

public class LocationActivity extends Activity {

	// 服务地址
	private final String URI_USER=GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	private final String URI_APP=GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");
	// http应答
	private String mHttpResponse;
	
	// 顶部工具条
	private Button mButtonReturn;
	// 主菜单-按钮
	private FrameLayout mButtonHome;
	private LinearLayout mButtonMessage;
	private LinearLayout mButtonRemoter;
	private LinearLayout mButtonDetector;

	private LinearLayout mButtonExit;
	
	// 位置信息
	private TextView mTextViewLongitude;
	private TextView mTextViewLatitude;
	private TextView mTextViewAddress;
	

	// 主菜单-按钮
	private ImageView mImageViewHome;
	private ImageView mImageViewMessage;
	private ImageView mImageViewRemoter;
	private ImageView mImageViewDetector;
	private ImageView mImageViewExit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_location);
		
		mTextViewLongitude = (TextView) findViewById(R.id.textViewLongitude);
		mTextViewLatitude = (TextView) findViewById(R.id.textViewLatitude);
		mTextViewAddress = (TextView) findViewById(R.id.textViewAddress);

		// 读取设备ID
		preferences= this.getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
		// Falls back to an empty string when no device has been saved, so both the HTTP request
		// and the map page are then requested with an empty device parameter.
		strDeviceNo= preferences.getString("APP_DEVICE_ID", "");
		httpTest(GetServerUrl.host("http://203.0.113.10:81/GPSInfo.aspx?deviceN=")+strDeviceNo);
		
		mButtonReturn = (Button) findViewById(R.id.buttonReturn);
			mButtonReturn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}

			});
		
		// Must run before the listener assignments below, because initView is where the menu
		// button fields are assigned; calling setOnClickListener earlier would dereference null
		// fields.
		initView();
		
		// 事件处理
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
	}
	
	// 首页
	private View.OnClickListener mListenerHome = new View.OnClickListener() {
		@Override
		@SuppressLint("NewApi")
		public void onClick(View v) {
			finish();
			Intent intent = new Intent(LocationActivity.this, HomePageActivity.class);
			// REORDER_TO_FRONT brings an existing HomePageActivity instance forward instead of
			// creating a second one on the back stack.
			intent .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
			startActivity(intent); 	
		}
	};	
	
	
	// 消息
	private View.OnClickListener mListenerMessage = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			// 启动message窗口
			Intent intent = new Intent();
			intent.setClass(LocationActivity.this, LocationActivity.class);
			startActivity(intent);
			finish();
		}
	};	
	
	// 遥控
	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 启动遥控窗口
			Intent intent = new Intent();
			intent.setClass(LocationActivity.this, RemoterActivity.class);
			startActivity(intent);		
			finish();
		}
	};	
	
	// 检测
	private View.OnClickListener mListenerDetector = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// 启动检测窗口
			Intent intent = new Intent();
			intent.setClass(LocationActivity.this, DetectorActivity.class);
			startActivity(intent);	
			finish();
		}
	};	
	
	// 退出
	private View.OnClickListener mListenerExit = new View.OnClickListener() {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {

			AlertDialog.Builder builder  = new AlertDialog.Builder(LocationActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);

			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// 设置app未登录状态
					preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
					// commit writes synchronously, so the logged-out flag is stored before
					// System.exit ends the process a few lines later.
					SharedPreferences.Editor editor = preferences.edit();
					editor.putBoolean("APP_LOGIN_STATUS", false);
					editor.commit();
					
					// 退出app
					// API 7 之后版本：回到桌面并结束进程
				    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.ECLAIR_MR1){  
				        Intent startMain = new Intent(Intent.ACTION_MAIN);  
				        startMain.addCategory(Intent.CATEGORY_HOME);  
				        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
				        startActivity(startMain);  
				        System.exit(0);  
				    }else{
				        // 旧版本
				        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);  
				        am.restartPackage(getPackageName());  
				    }
				}
			});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int whichButton)
				{
					Toast.makeText(LocationActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
				}
			});
			builder.create().show();					
		}
	};	
	
	// 初始化
	@SuppressLint("JavascriptInterface")
	private void initView(){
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
			mWebViewMap = (WebView) findViewById(R.id.webViewMap);
			// JavaScript and DOM storage are enabled and network images and loads are unblocked so
			// the map page can run its scripts and fetch its tiles.
			mWebViewMap.getSettings().setJavaScriptEnabled(true);  
			mWebViewMap.getSettings().setBlockNetworkImage(false);
			mWebViewMap.getSettings().setBlockNetworkLoads(false);
			mWebViewMap.getSettings().setDomStorageEnabled(true); 
			preferences= this.getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
			// Local variable shadowing the strDeviceNo field; it re-reads the same preference
			// value onCreate already stored in the field.
			String strDeviceNo= preferences.getString("APP_DEVICE_ID", "");
			mWebViewMap.loadUrl(GetServerUrl.host("http://203.0.113.10:81/GPS.aspx?deviceN=")+strDeviceNo);
			
			// The alert override only delegates to the default handling, so page alerts behave as
			// if no override were set.
			mWebViewMap.setWebChromeClient(new WebChromeClient() {
	            @Override
	             public boolean onJsAlert(WebView view, String url, String message, JsResult result){
	            		return super.onJsAlert(view, url,message,result);
	             }
	     });
		
	         // Exposes a WebAppInterface instance to the page's JavaScript under the name
	         // AndroidInterface.
	         mWebViewMap.addJavascriptInterface(new WebAppInterface(this), "AndroidInterface");
	}
	
	/**
	 * Bridge object for the map page; only methods marked JavascriptInterface are callable from
	 * script.
	 */
	public class WebAppInterface {
	      Context mContext;
	      WebAppInterface(Context c) {
	          mContext = c;
	      }
	        @JavascriptInterface
	      public void showClientInfo(String toast) {
	      }
	 }	


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.location, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is reported as handled but triggers no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	

	/**
	 * http操作
	 * 
	 * @param url：网址
	 * 
	 */
	private void httpTest(String url) {
		// Acts only on status 100; any other status, or a non-null error string from connect, ends
		// the callback without updating anything.
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connId,int connStatus) {
				switch (connStatus) {
				// 连接成功
				case 100:
					try {
						// 错误处理
						String errorStr = connect.getError();
						if (errorStr != null) {
							return;
						}
						{
							// 应答处理
							String string = EncodingUtils.getString(connect.getReciveByte(), "UTF-8");
							mHttpResponse=string;
							Message message = new Message();
							message.what = 20090821;
							// The labels are not touched here; posting to the handler moves the
							// update onto the thread whose looper owns HttpActionHandler, the
							// activity's main thread.
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default:
					break;
				}
			}
		};
		Object connID = new Object();
		URL connUrl = null;
		try {
			// If the string is not a valid URL the exception is only printed and connUrl stays
			// null when passed to HttpConnect.
			connUrl = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		HttpConnect httpConnect = new HttpConnect(connUrl, httpRespond,connID);
		Hashtable<String, String> head = new Hashtable<String, String>();
		// Request headers sent with the connection; the remaining connect arguments are passed
		// through unchanged.
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");
		httpConnect.connect(head, null, 1, null, true);
	}
	
	/**
	 * 初始化GPS信息接口
	 * 
	 */
	private void initGPSinfo(){
		
		// Expects at least three comma-separated fields. For "120.1,30.2,Depot" the labels become
		// 120.1, 30.2 and Depot; for "a,b,c,d" the address shows only "c", since extra fields are
		// ignored.
		String[] strArray = mHttpResponse.split(",");
		// With fewer than three fields, such as an empty reply, all three labels keep their
		// previous text.
		if (strArray.length >= 3){
				mTextViewLongitude.setText(strArray[0]);
				mTextViewLatitude.setText(strArray[1]);
				mTextViewAddress.setText(strArray[2]);
		}		
	}
	
	// http
	private Handler HttpActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any Throwable raised while handling, including from initGPSinfo, is swallowed, so a
			// bad reply never crashes the activity.
			try {
				super.handleMessage(msg);
				int msgId = msg.what;
				switch (msgId) {
				// GPS信息获取
				case 20090821:
					initGPSinfo();
					break;
				default:
					break;
				}
			} catch (Throwable e) {
			}
		}
	};
	// 设备ID
	private String strDeviceNo;
	// 地图
	private WebView mWebViewMap;
	
	/**
	 * Shared by onCreate, initView and the exit dialog; each reassigns it to the same
	 * APP_USER_INFO store before use.
	 */
	private SharedPreferences preferences;
}
