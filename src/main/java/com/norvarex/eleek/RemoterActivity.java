/*
 * Runs a car remote-control screen that shows a simulated car picture and a status text built from
 * three flags (door, window, light). It sends lock, unlock and light commands to a SOAP service on
 * a background AsyncTask. Listeners first set the shared device-number and command fields, then
 * start TaskRemoter. Its result comes back as a message to HttpActionHandler, which shows a toast.
 * Light blinking toggles the light flag from a Timer whose ticks are posted to TimerActionHandler,
 * so view updates run on the main thread. A bottom bar switches to other activities or logs the
 * user out and exits.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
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

import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RemoterActivity extends Activity {

	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/svc/user.asmx");
	/**
	 * SOAP endpoint that TaskRemoter posts every control command to.
	 */
	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/svc/AppControl.asmx");
	
	private SharedPreferences preferences;
	/**
	 * Command name sent by the next TaskRemoter; it is set on the UI thread just before execute()
	 * and read later in doInBackground.
	 */
	private String strCommand;
	/**
	 * Device number read from the APP_USER_INFO preferences, or an empty string if none is stored;
	 * it is refreshed before each send.
	 */
	private String strDeviceNo;
	
	// 私有变量
	private RollCircleMenu mCircleMenuLayout;
	/**
	 * Parallel arrays indexed by circle-menu position: text, normal icon and pressed icon for the
	 * six items, in the same order.
	 */
	private String[] mItemTexts;
	private int[] mItemImgs;
	private int[] mItemImgClicks;

	private ImageButton mButtonSpeaker;
	private ImageButton mButtonLigher;
	private ImageButton mButtonLockLigher;
	private ImageButton mButtonUnlockLigher;
	
	private ImageButton mButtonReset;
	

	
	// 当前车辆模拟状态
	private boolean mFlagDoor;
	/**
	 * Together with mFlagDoor and mFlagLight, this is the simulated car state that CarModel and
	 * CarModelStatus render; a door flag of true shows as unlocked.
	 */
	private boolean mFlagWindow;
	private boolean mFlagLight;
	private TextView mCarStatus;
	
	
	private MagnetView mCarUnderControl;
	/**
	 * Counts light toggles in the current blink run; a run stops once this passes 5.
	 */
	private int mLighterCount;
	/**
	 * Drives the current blink run; it is replaced by a new Timer on each accepted click, because
	 * a cancelled Timer cannot schedule again.
	 */
	private Timer mTimer;

	/**
	 * Shared by the three blink buttons, so an accepted click on any one of them blocks all three
	 * for MIN_CLICK_DELAY_TIME ms.
	 */
	private long lastClickTime = 0;
	public static final int MIN_CLICK_DELAY_TIME = 3000;
	
	// 声音播放
	private MediaPlayer mPlayer;
	/**
	 * How many times the speaker sound has started in the current play sequence.
	 */
	private int mLoopCount;
	
	// 最底部状态栏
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
	
	//------------------------------------------------------------------------------
	// SOAP远程控制方法
	// lock.do ---- 车门锁定
	// unlock.do ---- 车门解锁
	// locatelighter.do ---- 闪烁车灯
	// locatelock.do ---- 锁定并闪车灯
	// locateunlock.do ---- 解锁并闪车灯
	//------------------------------------------------------------------------------
	private String mHttpResponse;
	/**
	 * Timer for the server-response timeout check; it must be assigned before SetTimerTaskServer
	 * is called.
	 */
	private Timer mTimerServer;
	/**
	 * Set false before a light command is sent and true when the HTTP callback receives data; the
	 * timeout tick shows its warning only while this is still false.
	 */
	private boolean flagServer = false;
	
	
	/**
	 * Created on the main thread, so its toasts run there even when the message was sent from a
	 * callback thread. Code 20160226 carries a result in mHttpResponse and code 20160227 signals
	 * an error. The sender must set mHttpResponse before sending.
	 */
	private Handler HttpActionHandler = new Handler() {

		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {

				// 远程控制ActionCode
				case 20160226:
					// Only the exact string OK counts as success; FAIL or any error text gets the
					// failure toast.
					if (mHttpResponse.equals("OK")) {
						Toast.makeText(RemoterActivity.this, "远程控制指令发送执行成功",
								Toast.LENGTH_LONG).show();
					} else
						Toast.makeText(RemoterActivity.this, "远程控制指令未能正确执行",
								Toast.LENGTH_LONG).show();
					break;
				// 错误ActionCode
				case 20160227:
					Toast.makeText(RemoterActivity.this, "执行过程出现错误",
							Toast.LENGTH_LONG).show();
					break;

				default:
					break;
				}
			} catch (Throwable th) {
			}
		}
	};
	
	
	/**
	 * Sets up the screen: it wires each control button, builds the car views and bottom bar, and
	 * fills the circle menu whose centre click sends the real lock or unlock command.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_remoter);
		
		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// 获取音频音乐播放对象
		mPlayer = new MediaPlayer();
		
		// 查找按钮对象
		mButtonSpeaker = (ImageButton) findViewById(R.id.buttonRemoterSpeaker);
		// 绑定按钮对象事件
		mButtonSpeaker.setOnClickListener(mListenerSpeaker);

		// 查找按钮对象
		mButtonLigher = (ImageButton) findViewById(R.id.buttonRemoterBulb);
		mButtonLigher.setOnClickListener(mListenerLighter);
		
		// 查找按钮对象
		mButtonLockLigher = (ImageButton) findViewById(R.id.buttonRemoterLightLock);
		mButtonLockLigher.setOnClickListener(mListenerLightLock);
		
		// 查找按钮对象
		mButtonUnlockLigher = (ImageButton) findViewById(R.id.buttonRemoterLightunLock);
		mButtonUnlockLigher.setOnClickListener(mListenerLightUnlock);
		
		// 查找按钮对象
		mButtonReset = (ImageButton) findViewById(R.id.buttonRemoterReset);
		mButtonReset.setOnClickListener(mListenerReset);
		
		
		// 初始化各视图
		initView();
		
		// These bottom-bar fields are assigned in initView, so the listeners can only be attached
		// after that call.
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
		
		// 初始化左右滚动选择控制车辆界面
		
		mItemTexts = new String[] { "落锁", "解锁", "关窗", "开窗", "关灯", "开灯" };
		mItemImgs = new int[] { R.drawable.remoter_lock_normal, R.drawable.remoter_unlock_normal,
				R.drawable.remoter_lockwindow_normal, R.drawable.remoter_unlockwindow_normal, 
				R.drawable.remoter_turnoff_light_normal, R.drawable.remoter_turnon_light_normal };
		mItemImgClicks = new int[] { R.drawable.remoter_lock_pressed, R.drawable.remoter_unlock_pressed,
				R.drawable.remoter_lockwindow_pressed, R.drawable.remoter_unlockwindow_pressed,
				R.drawable.remoter_turnoff_light_pressed, R.drawable.remoter_turnon_light_pressed };
		
		mCircleMenuLayout = (RollCircleMenu) findViewById(R.id.id_menulayout);
		mCircleMenuLayout.setMenuItemIconsAndTexts(mItemImgs, mItemImgClicks, mItemTexts);
				
		mCircleMenuLayout.setOnMenuItemClickListener(new RollCircleMenu.OnMenuItemClickListener() {
			// Positions follow mItemTexts: 0 sets the simulated door to locked and 1 to unlocked,
			// while 2 to 5 only show a toast. The car picture and text are redrawn after every
			// click, even when no flag changed.
			public void itemClick(View view, int pos) {
				switch (pos) {

				case 0:
					mFlagDoor = false;
					break;
				case 1:
					mFlagDoor = true;
					break;
				case 2:
					Toast.makeText(RemoterActivity.this, "车窗控制暂不支持", Toast.LENGTH_LONG).show();
					break;
				case 3:
					Toast.makeText(RemoterActivity.this, "车窗控制暂不支持", Toast.LENGTH_LONG).show();
					break;
				case 4:
					Toast.makeText(RemoterActivity.this, "车灯控制暂不支持", Toast.LENGTH_LONG).show();
					break;
				case 5:
					Toast.makeText(RemoterActivity.this, "车灯控制暂不支持", Toast.LENGTH_LONG).show();
					break;
				default:
					break;
				}
				
				mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
				mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
			
			}

			public void itemCenterClick(View view) {
				// The centre click asks for confirmation, then sends the command that matches the
				// door state chosen on the menu. For example, after picking position 1 (door flag
				// true) it sends unlock.do.
				AlertDialog.Builder builder = new AlertDialog.Builder(RemoterActivity.this);
				builder.setIcon(R.drawable.ic_launcher);
				builder.setTitle(R.string.verify_before_remoter);
				builder
						.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// 获取当前用户手机ID
								preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
								// Read on every confirmation, so a device number saved after this
								// screen opened is still picked up.
								strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
								
								// 执行真车发送命令
								if( !mFlagDoor )
								{
									// Both fields must be set before execute(), because
									// doInBackground reads them rather than taking task
									// parameters.
									strCommand = "lock.do";
									TaskRemoter task = new TaskRemoter();
									task.execute();
								}
								else
								{
									strCommand = "unlock.do";
									TaskRemoter task = new TaskRemoter();
									task.execute();
								}
							}
						});
				builder
						.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog, int whichButton) {
								Toast.makeText(RemoterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG)
										.show();
							}
						});
				
				builder.create().show();
				
			}
		});
		
	}
	
	
	//------------------------------------------------------------------------------
	// Web Service通讯使用Task方式，将由DoinBackground处理，并由onPostExecute传回执行结果
	// Activity如果使用Toast消息提示，需要Handler的方式...
	// SOAP远程调用时候，关键点是：析构SoapObject，以及声明SoapSerializationEnvelope对象
	// -------------------------------------------------------------------------------
	private class TaskRemoter extends AsyncTask <Object , Integer , String> 
	{
		/**
		 * Calls SendControlCodeTemp with the device number and command and reduces the outcome to
		 * one word: OK if the reply trimmed equals 0, FAIL for any other reply, NULL for no reply
		 * body, and EXCEPTION if any step throws.
		 */
		@Override
		protected String doInBackground(Object... params) {

			String flag = null;
			
			String methodName = "SendControlCodeTemp";
			String nameSpace = "http://tempuri.org/";
			
			try 
			{
				// Called before the transport is built so that it applies to this HTTPS call.
				SSLConnection.allowAllSSL();
				SoapObject request = new SoapObject(nameSpace, methodName);
				request.addProperty("deviceN", strDeviceNo );     			// 车载设备号
				request.addProperty("controlCode", strCommand);    		// 控制指令名
				// Uses a SOAP 1.2 envelope; dotNet below makes ksoap2 write the body in the style
				// a .NET service reads.
				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
				envelope.bodyOut = request;
				HttpTransportSE ht = new HttpTransportSE(URI_APP);

				
				envelope.dotNet =true;
				// The SOAP action is passed as null; the envelope and endpoint alone select the
				// method.
				ht.call(null, envelope);
				
				if (envelope.getResponse() != null) {
					// A reply that is not a primitive raises ClassCastException here, which the
					// catch below turns into EXCEPTION.
					SoapPrimitive soapResponse = (SoapPrimitive) envelope.getResponse();
					if(soapResponse.toString().trim().equals("0"))
						flag = "OK";
					else
						flag = "FAIL";
					Log.d("DEMOLAB", flag);
				} else {
					flag = "NULL";
					Log.d("DEMOLAB", flag);
				}
			} catch (Exception e) 
			{
				flag = "EXCEPTION";
				Log.d("DEMOLAB", flag);
			}
			return flag;
		}

		@Override
	    protected void onPostExecute(String flag) {
	        super.onPostExecute(flag);
	        
	        if ( "NULL".equals(flag) || "EXCEPTION".equals(flag))
	        {
	        	mHttpResponse = flag;
				Message message = new Message();
				message.what = 20160227;
				HttpActionHandler.sendMessage(message);
	        }
	        else
	        {
	        	mHttpResponse = flag;
				Message message = new Message();
				message.what = 20160226;
				HttpActionHandler.sendMessage(message);
	        }
	    }
		
	}

	//------------------------------------------------------------------------------
	// 执行远程控制的子函数，支持异步操作
	// -------------------------------------------------------------------------------
	private void httpTest_NOMORE(String request)
	{
		// Callback for a raw HTTP request. Status 100 means data arrived: flagServer is set so the
		// timeout check stays quiet. The received bytes are decoded as UTF-8 into mHttpResponse
		// and sent as the result code, or, if the connection reports an error, that text is sent
		// as the error code.
		HttpRespond httpRespond = new HttpRespond()
		{
			@Override
			public void respond(HttpConnect connect, Object connId, int connStatus)
			{
				switch(connStatus)
				{
					// 收到服务器数据
					case 100:
					{
						try
						{
							flagServer = true;
							
							String error = connect.getError();
							if(error == null)
							{
								String result = EncodingUtils.getString(connect.getReciveByte(), "UTF-8");
								mHttpResponse = result;
								Message message = new Message();
								message.what = 20160226;
								HttpActionHandler.sendMessage(message);
							}
							else
							{
								mHttpResponse = error;
								Message message = new Message();
								message.what = 20160227;
								HttpActionHandler.sendMessage(message);
							}
						}
						catch (Exception e){e.printStackTrace();}
					}
					default:
						break;
				}
			}
		};

		Object connID = new Object();
		URL url = null;
		// A malformed request string is only logged, and url is left null.
		try {url = new URL(request);} catch (Exception e) {e.printStackTrace();}

		HttpConnect httpConnect = new HttpConnect(url, httpRespond, connID);
		Hashtable<String, String> head = new Hashtable<String, String>();
		// Request headers are passed to HttpConnect as a map of names to values.
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");
		httpConnect.connect(head, null, 1, null, true);
	}
	//------------------------------------------------------------------------------
	
	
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
		
		// Marks the remote tab as the selected one in the bottom bar.
		mImageViewRemoter.setImageResource(R.drawable.toolbar_remoter_selected);
		
		// 初始化车辆实时状态
		mCarUnderControl = (MagnetView) findViewById(R.id.magnetCarUnderControl);
		mCarStatus = (TextView) findViewById(R.id.textViewCarModelStatus);
		
		// Every screen open starts from the all-false state: door locked, window closed, light
		// off.
		mFlagDoor = false;	mFlagWindow = false;	mFlagLight = false;
		mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
		mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
	
	}
	
	// 音频声音播放响应
	private View.OnClickListener mListenerSpeaker = new View.OnClickListener() {

		// Plays the speaker sound three times in a row. mLoopCount starts at 1 and each completion
		// restarts playback while the count is below 3. So play 1 ends and the count goes 1→2,
		// play 2 ends and it goes 2→3, and after play 3 the check fails and playback stops.
		public void onClick(View v) {
				// The previous player is released before replacing it, so repeated taps don't keep
				// old players alive.
				mPlayer.release();
				mPlayer = MediaPlayer.create(RemoterActivity.this, R.raw.car_louder_speaker);
			try {
				mPlayer.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			mLoopCount = 1;
			mPlayer.start();
			
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer arg0) {
					// 最多连续播放三次
					if( mLoopCount < 3)
					{
						mPlayer.start();
						mLoopCount++;
					}
				}
			});	
		}
	};

	
	/**
	 * Receives Timer ticks, which fire on a background thread, and does the view work on the main
	 * thread. Each blink code toggles the light, redraws the car, counts the toggle and, after
	 * more than 5, stops the timer and restores the buttons of the action that started it.
	 */
	private Handler TimerActionHandler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {

				case 20160218:
					// If the HTTP callback has not set flagServer by this tick, a warning is shown
					// and the timeout timer stops. Otherwise ticks keep arriving without effect.
					if( !flagServer)
					{
						Toast.makeText(RemoterActivity.this, "服务器未能在正常时间内返回执行操作成功消息，可能是存在网络问题或服务器暂时无法连接，可稍候尝试继续发送遥控命令。", Toast.LENGTH_LONG).show();
						StopTimerTaskServer();
					}
					break;
					
				case 20160125:
					
					// Blink trace for a click: the click toggles once and sets the count to 1,
					// then ticks at 600, 1200, 1800, 2400 and 3000 ms raise it to 2 through 6. At
					// 6 the run stops after 6 toggles in all, an even number, so the light ends
					// where it began.
					mFlagLight = (mFlagLight == true) ? false:true;
					mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
					mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
					mLighterCount++;
					if ( mLighterCount > 5)
					{
						StopTimerTask();
						mButtonLigher.setEnabled(true);
						mButtonLigher.setVisibility(View.VISIBLE);
					}
					break;
				// 执行灯控命令
				case 20090821:
					
					// Same blink run as the code above, but it only re-enables the bulb button and
					// does not change its visibility.
					mFlagLight = (mFlagLight == true) ? false:true;
					mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
					mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
					mLighterCount++;
					if ( mLighterCount > 5)
					{
						StopTimerTask();
						mButtonLigher.setEnabled(true);
					}
					break;
				// 执行Lock并且灯控命令
				case 20090822:
					// Blink run for the lock-and-light command; both combined buttons stay hidden
					// until it ends.
					mFlagLight = (mFlagLight == true) ? false:true;
					mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
					mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
					mLighterCount++;
					if ( mLighterCount > 5)
					{
						StopTimerTask();
						mButtonLockLigher.setEnabled(true);
						mButtonLockLigher.setVisibility(View.VISIBLE);
						mButtonUnlockLigher.setEnabled(true);
						mButtonUnlockLigher.setVisibility(View.VISIBLE);
					}
					break;
					//执行UnLock并且灯控命令
				case 20090823:
					mFlagLight = (mFlagLight == true) ? false:true;
					mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
					mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
					mLighterCount++;
					if ( mLighterCount > 5)
					{
						StopTimerTask();
						mButtonLockLigher.setEnabled(true);
						mButtonLockLigher.setVisibility(View.VISIBLE);
						mButtonUnlockLigher.setEnabled(true);
						mButtonUnlockLigher.setVisibility(View.VISIBLE);
					}
				default:
					break;
			}
		}
	};
	
	// 车辆控制及时灯控响应校准按钮
	private View.OnClickListener mListenerLighter = new View.OnClickListener() {

		// Sends locatelighter.do and plays a local blink. The button is hidden until
		// TimerActionHandler ends the run. Clicks closer than MIN_CLICK_DELAY_TIME to the last
		// accepted one are ignored.
		public void onClick(View v) {

			long thisClickTime=Calendar.getInstance().getTimeInMillis();
	        if(thisClickTime-lastClickTime>MIN_CLICK_DELAY_TIME)
	        {
	            lastClickTime=thisClickTime;
	            
				// 获取当前用户手机ID
				preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
				strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
				
				// Cleared before the send so that a timeout tick can tell whether the HTTP
				// callback has answered since.
				flagServer = false;
				
				// 执行真车发送命令
				strCommand = "locatelighter.do";
				TaskRemoter task = new TaskRemoter();
				task.execute();
				
				mButtonLigher.setEnabled(false);
				mButtonLigher.setVisibility(View.INVISIBLE);
				
				// The count restarts at 0 and the first toggle happens here, so the timer's first
				// tick continues from a count of 1.
				mLighterCount = 0;
				mFlagLight = (mFlagLight == true) ? false:true;
				mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
				mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));

				mLighterCount++;
				mTimer = new Timer();		
				SetTimerTaskLight();
	        }
		}
	};
	
	private View.OnClickListener mListenerLightLock = new View.OnClickListener() {
		
		// Sends locatelock.do, marks the simulated door locked and runs the same six-toggle blink.
		// Both combined lock and unlock buttons stay hidden and disabled until it ends.
		public void onClick(View v) {
			
			long thisClickTime=Calendar.getInstance().getTimeInMillis();
	        if(thisClickTime-lastClickTime>MIN_CLICK_DELAY_TIME)
	        {
	            lastClickTime=thisClickTime;
	            
				// 获取当前用户手机ID
				preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
				strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
				
				// 执行真车发送命令
				strCommand = "locatelock.do";
				TaskRemoter task = new TaskRemoter();
				task.execute();
				
				mButtonLockLigher.setEnabled(false);
				mButtonLockLigher.setVisibility(View.INVISIBLE);
				mButtonUnlockLigher.setEnabled(false);
				mButtonUnlockLigher.setVisibility(View.INVISIBLE);
				
				mFlagDoor = false;
				mLighterCount = 0;
				mFlagLight = (mFlagLight == true) ? false:true;
				mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
				mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));

				mLighterCount++;
				mTimer = new Timer();		
				SetTimerTaskLock();
	        }
		}
	};
	
	private View.OnClickListener mListenerLightUnlock = new View.OnClickListener() {
		
		// Mirror of the lock-and-light listener: it sends locateunlock.do, marks the door unlocked
		// and starts the unlock blink run.
		public void onClick(View v) {
			
			long thisClickTime=Calendar.getInstance().getTimeInMillis();
	        if(thisClickTime-lastClickTime>MIN_CLICK_DELAY_TIME)
	        {
	            lastClickTime=thisClickTime;
	            
				// 获取当前用户手机ID
				preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
				strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
				
				// 执行真车发送命令
				strCommand = "locateunlock.do";
				TaskRemoter task = new TaskRemoter();
				task.execute();
				
				mButtonLockLigher.setEnabled(false);
				mButtonLockLigher.setVisibility(View.INVISIBLE);
				mButtonUnlockLigher.setEnabled(false);
				mButtonUnlockLigher.setVisibility(View.INVISIBLE);
				
				mFlagDoor = true;
				mLighterCount = 0;
				mFlagLight = (mFlagLight == true) ? false:true;
				mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
				mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));

				mLighterCount++;
				mTimer = new Timer();		
				SetTimerTaskUnlock();
	        }
		}
	};
		
	private View.OnClickListener mListenerReset = new View.OnClickListener() {
		
		// Resets only the on-screen state to locked, closed and off; no command is sent.
		public void onClick(View v) {
			Toast.makeText(RemoterActivity.this, "关闭车窗车灯车门落锁", Toast.LENGTH_SHORT).show();
			
			mFlagDoor = false;	mFlagWindow = false;	mFlagLight = false;
			mCarUnderControl.setImageResource(CarModel(mFlagDoor, mFlagWindow, mFlagLight));
			mCarStatus.setText(CarModelStatus(mFlagDoor, mFlagWindow, mFlagLight));
			
		}
	};
	
	// 车辆遥控最底部返回主页按钮响应
	private View.OnClickListener mListenerHome = new View.OnClickListener() {

		public void onClick(View v) {
			// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing home activity forward instead of
			// starting a second one, after this screen has been finished.
			finish();
			Intent intent = new Intent(RemoterActivity.this, HomePageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	};
	
	// 车辆遥控最底部信息中心按钮响应
	private View.OnClickListener mListenerMessage = new View.OnClickListener() {

		public void onClick(View v) {
			
			Intent intent = new Intent();
			intent.setClass(RemoterActivity.this, LocationActivity.class);
			startActivity(intent);
			finish();
			
		}
	};
	
	// 车辆遥控最底部远程遥控按钮响应
	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {

		// The user is already on the remote tab, so this click does nothing.
		public void onClick(View v) {
		}
	};
	
	// 车辆遥控最底部拥车宝侦测按钮响应
	private View.OnClickListener mListenerDetector = new View.OnClickListener() {

		public void onClick(View v) {
		
			Intent intent = new Intent();
			intent.setClass(RemoterActivity.this, DetectorActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	// 车辆遥控最底部系统退出按钮响应
	private View.OnClickListener mListenerExit = new View.OnClickListener() {

		// After confirmation it marks the user as logged out in APP_USER_INFO, then ends the app.
		// Above ECLAIR_MR1 it opens the home screen and calls System.exit(0); otherwise it asks
		// ActivityManager to restart the package.
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(RemoterActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder
					.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
							// 更改应用保存用户登录状态标志
							preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("APP_LOGIN_STATUS", false);
							// commit writes synchronously, so the logged-out flag is stored before
							// the process exits below.
							editor.commit();
							
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
								Intent startMain = new Intent(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								System.exit(0);
							} else {
								ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								am.restartPackage(getPackageName());
							}
						}
					});
			builder
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(RemoterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG)
									.show();
						}
					});
			builder.create().show();
		}
	};
	

	/**
	 * Returns the car picture for one of the eight flag combinations. For example, door true,
	 * window false and light true gives car_model_dwb_oxo. The starting value is the same as the
	 * all-false branch, so a drawable is always returned.
	 */
	private int CarModel(boolean flagDoor, boolean flagWindow, boolean flagLight)
	{
		int modelID;
		
		modelID = R.drawable.car_model_dwb_xxx;
		
		if ( flagDoor == true && flagWindow == true && flagLight == true )
		{
			modelID = R.drawable.car_model_dwb_ooo;
		}
		else if ( flagDoor == true && flagWindow == true && flagLight == false )
		{
			modelID = R.drawable.car_model_dwb_oox;
		}
		else if ( flagDoor == true && flagWindow == false && flagLight == true )
		{
			modelID = R.drawable.car_model_dwb_oxo;
		}
		else if ( flagDoor == true && flagWindow == false && flagLight == false )
		{
			modelID = R.drawable.car_model_dwb_oxx;
		}
		else if ( flagDoor == false && flagWindow == true && flagLight == true )
		{
			modelID = R.drawable.car_model_dwb_xoo;
		}
		else if ( flagDoor == false && flagWindow == true && flagLight == false )
		{
			modelID = R.drawable.car_model_dwb_xox;
		}
		else if ( flagDoor == false && flagWindow == false && flagLight == true )
		{
			modelID = R.drawable.car_model_dwb_xxo;
		}
		else if ( flagDoor == false && flagWindow == false && flagLight == false )
		{
			modelID = R.drawable.car_model_dwb_xxx;
		}
		
		return modelID;
	}	
	
	/**
	 * Builds three lines of label and state. For example, (false, false, true) gives 车门：锁定, 车窗：关闭
	 * and 车灯：开启, separated by newlines.
	 */
	private String CarModelStatus(boolean flagDoor, boolean flagWindow, boolean flagLight)
	{
		String statusDescription;
		
		statusDescription = "车门：";
		statusDescription += (flagDoor == true) ? "未锁" : "锁定";
		
		statusDescription += "\n车窗：";
		statusDescription += (flagWindow == true) ? "打开" : "关闭";
		
		statusDescription += "\n车灯：";
		statusDescription += (flagLight == true) ? "开启" : "关闭";
		
		return statusDescription;
	}
	
	
	/**
	 * Each scheduler posts one fixed code to TimerActionHandler every 600 ms, starting 600 ms
	 * after the call; mTimer must already hold a fresh Timer.
	 */
	private void SetTimerTask()
	{
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 20090821;
				TimerActionHandler.sendMessage(message);
			}
		}, 600, 600);
	}

	private void SetTimerTaskServer()
	{
		// Checks the server answer every 6000 ms, first after 6000 ms, until StopTimerTaskServer
		// cancels it.
		mTimerServer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 20160218;
				TimerActionHandler.sendMessage(message);
			}
		}, 6000, 6000);
	}

	
	private void SetTimerTaskLock()
	{
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 20090822;
				TimerActionHandler.sendMessage(message);
			}
		}, 600, 600);
	}	
	
	private void SetTimerTaskLight()
	{
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 20160125;
				TimerActionHandler.sendMessage(message);
			}
		}, 600, 600);
	}	
	
	private void SetTimerTaskUnlock()
	{
		mTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				Message message = new Message();
				message.what = 20090823;
				TimerActionHandler.sendMessage(message);
			}
		}, 600, 600);
	}		
	
	/**
	 * cancel discards pending ticks, and nulling the field makes later calls do nothing, so the
	 * several paths that stop a run can each call this.
	 */
	private void StopTimerTask()
	{
		if (mTimer != null) 
		{
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void StopTimerTaskServer()
	{
		if (mTimerServer != null) 
		{
			mTimerServer.cancel();
			mTimerServer = null;
		}
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.remoter, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
