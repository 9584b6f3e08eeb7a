/*
 * Runs a foreground service that polls a server for illegal-movement alerts and sounds a tone when
 * one arrives. Each onStartCommand starts a thread that sends the read request for the stored
 * device ID and sets an alarm 30 seconds ahead whose broadcast reaches AlerterReceiver, which
 * starts the service again, giving a repeating poll. The HTTP callback stores the reply in
 * mHttpResponse and posts a message to HttpActionHandler, created on the thread that builds the
 * service, which updates the notification, shows a toast and plays the tone three times. onDestroy
 * cancels the alarm and releases the player.
 */
package com.norvarex.eleek;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;

/**
 * 守护中心服务：定时查询非法移动报警信息，收到时通知并播放提示音
 */
public class AlerterService extends Service {
	/**
	 * Built once in onCreate; its text is replaced as the service state changes, and mPend opens
	 * AlerterActivity from it.
	 */
	private Notification mNote;
	private PendingIntent mPend;
	/**
	 * Reassigned on every onStartCommand and cancelled in onDestroy.
	 */
	private PendingIntent mPendReceiver;
	private MediaPlayer mPlayer;
	/**
	 * Plays of the tone in the current alert, counted from 1 up to 3.
	 */
	private int mLoopCount;
	private SharedPreferences preferences;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// The intention service informs the user that it has started.
		mNote = new Notification(R.drawable.ic_launcher, "示例汽车守护中心",System.currentTimeMillis());
		Intent intent = new Intent(this, AlerterActivity.class);
		mPend = PendingIntent.getActivity(this, 0, intent, 0);
		// Set the info for the views that show in the notification panel.
		mNote.setLatestEventInfo(this, "示例汽车守护中心","守护中心服务启动！", mPend);
		// The same notification ID is used again in handleMessage, so that later call replaces
		// this notification rather than adding a second one.
		startForeground(19760324, mNote); 
		
	    mPlayer = MediaPlayer.create(this, R.raw.car_louder_speaker);
	}
	
  @Override
  public void onDestroy() {
  	super.onDestroy();
    AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
    alarm.cancel(mPendReceiver);
    mPlayer.release();
  }

  @Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new Thread(new Runnable(){
			@Override
			public void run() {
				//获取保存的用户信息
				preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
				// An unset device ID yields an empty string, and the request is still sent with an
				// empty deviceN.
				String strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
				
				httpTest(GetServerUrl.host("http://203.0.113.10:81/AlertInfoService.aspx") + "?deviceN=" + strDeviceNo +"&command=read");
			}
		}).start();
  	
  	    AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
  	    // One wake-up 30000 ms after now on the elapsed clock; getBroadcast with the same intent
  	    // and request code 0 returns an equal PendingIntent, so set replaces any alarm still
  	    // pending instead of adding a second.
  	    long timeToRefresh = SystemClock.elapsedRealtime() + 30000;  //30秒后再次查询
  		Intent intentReceiver = new Intent(this, AlerterReceiver.class);
  		mPendReceiver = PendingIntent.getBroadcast(this, 0, intentReceiver, 0);
  	    alarm.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, timeToRefresh, mPendReceiver);
  	    mNote.setLatestEventInfo(this, "示例汽车守护中心","守护中心服务中！", mPend);
		return  super.onStartCommand(intent, flags, startId);
	}
  
  /**
   * Written by the HTTP callback before it posts the message and read in handleMessage; the
   * literal text NULL means no alert.
   */
  private String mHttpResponse="";
 	private Handler HttpActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				// Message code shared with the callback in httpTest; any reply other than NULL
				// counts as an alert.
				case 20090821: {
					if (!mHttpResponse.equals("NULL")) {
						mNote.setLatestEventInfo(AlerterService.this, "示例汽车守护中心","收到非法移动消息，进入查看！", mPend);
						Toast.makeText(getApplicationContext(), mHttpResponse, Toast.LENGTH_LONG).show();
						
						startForeground(19760324, mNote); 
						try {
							mPlayer.prepare();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						// 提示音共播放3次
						mLoopCount = 1;
						mPlayer.start();
						mPlayer.setOnCompletionListener(new OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if (mLoopCount < 3) {
									mPlayer.start();
									mLoopCount++;
								}
							}
						});
					}
					break;
				}
				default:
					break;
				}
			} catch (Throwable e) {
			}
		}
	};
 	
 	// 上报接口请求
 	private void httpTest(String url) {
		// 创建Http回调对象      
		HttpRespond respond = new HttpRespond() {
			// Only result code 100 is handled; when getError returns null, the received bytes are
			// decoded as UTF-8 and passed to the handler by message.
			@Override
			public void respond(HttpConnect connection, Object connectID,
					int resultCode) {
				switch (resultCode) {
				case 100:
					// 连接结束
			        try { 
		        		String strError = connection.getError(); 
		        		// 无错误
		        		if (strError == null) { 
		        			// 获取
		        			byte[] data = connection.getReciveByte(); 
		        			String sRet = EncodingUtils.getString(data, "UTF-8"); 
		        			mHttpResponse = sRet;
	    					Message msg = new Message();
	    					msg.what = 20090821;
	    					HttpActionHandler.sendMessage(msg);		        			
		        		} 
			        } 
			        catch (Exception ex) { 
			            ex.printStackTrace(); 
			        } 
					break;
					
				default:
					break;
				}
				
			}
		};		
		
		// A fresh object handed to HttpConnect as the connection ID; respond does not read it.
		Object connID = new Object();
		URL urlPage = null;
		try {
			// On a malformed URL the exception is only printed and urlPage stays null.
			urlPage = new URL(url);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		HttpConnect connection = new HttpConnect(urlPage, respond, connID);
		// Headers ask for a kept-alive connection and accept any content type.
		Hashtable<String, String> head = new Hashtable<String, String>();
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");
		
		connection.connect(head, null, 1, null, true);
	}

}
