/*
 * Drives a screen that either registers a new user with a vehicle and tracking device, or updates
 * the device and vehicle binding of one of a fixed set of accounts, over SOAP web services.
 * onCreate wires the form fields, two tabs, the picker dialogs and the scanner launches; it also
 * decides from the stored user name whether to prefill the form through TaskGetUserInfo. The
 * register button validates the form, commits every field to the "APP_USER_INFO" preferences, then
 * starts TaskRegister for new names or TaskRegisterUpdate for listed accounts. Each task runs its
 * SOAP calls on a background thread and maps the reply string to a toast in onPostExecute,
 * finishing the activity on success. Scan results come back through onActivityResult and fill the
 * chassis or device field.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.util.Calendar;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class RegisterActivity extends Activity {

	/**
	 * Name read from preferences in onCreate; it is compared against the fixed account list and
	 * sent as the key for the user-info lookup.
	 */
	private String strUserName;
	/**
	 * User web service endpoint, passed through GetServerUrl.host; registration, update and
	 * user-info lookup calls post here.
	 */
	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	/**
	 * Second service endpoint, used for the device and chassis verification calls and the movement
	 * and alert queries.
	 */
	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");
	
    /**
     * Preferences file "APP_USER_INFO" that holds the stored name, password and login status, plus
     * the registration fields written before each submit.
     */
    private SharedPreferences preferences;	
	/**
	 * Filled by the httpTest_NOMORE callback on its connection thread, then read by
	 * HttpActionHandler for message 20090821; it is assigned before the message is sent, so the
	 * handler sees the new value.
	 */
	private String mHttpResponse;
	/**
	 * Comma-separated user record read and split by HttpActionHandler for message 19769324.
	 */
	private String mHttpResponseUserInfo;
	private EditText mAccounts;
	private EditText mPass;
	private EditText mPass2;
	private EditText mDeviceSN;
	private EditText mCarType;
	private EditText mPurchaseDate;
	private EditText mDealer;
	private EditText mEMail;
	private EditText mMobilePhone;
	private EditText mChassisNumber;
	private Button mButtonRegister;
	private Button mButtonReturn;
	private ImageView mImageViewQRChassisNumber;
	/**
	 * Dialog id passed to showDialog by BtnOnClickListener and matched in onCreateDialog.
	 */
	private final int PURCHASE_DATE_DIALOG = 1;
	private ImageView mImageViewQRProductID;
	private TabHost tabHost = null;
    /**
     * Request codes passed to the scanner activity; they must differ so onActivityResult can tell
     * which field the scanned code belongs to.
     */
    private static final int SCAN_CHASSIS_CODE = 1001;
    private static final int SCAN_PRODUCT_CODE = 1009;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_hoster);
		// Empty-string defaults mean the equals() checks below never see null, even on first run
		// when nothing is stored.
		preferences = getSharedPreferences("APP_USER_INFO",Context.MODE_PRIVATE);
		strUserName = preferences.getString("APP_USER_NAME", "");
		String strUserPassword = preferences.getString("APP_USER_PASS", "");
		mAccounts = (EditText)findViewById(R.id.editTextUserName);
		mPass = (EditText)findViewById(R.id.editTextPassword);
		mPass2 = (EditText)findViewById(R.id.editTextPassword2);
		mDeviceSN = (EditText)findViewById(R.id.editTextProductID);
		// accounts in this list load their stored details for editing
		if(strUserName.equals("superuser")||strUserName.equals("fl")||strUserName.equals("lc")||
				strUserName.equals("p1")||strUserName.equals("p2")||strUserName.equals("p3")||strUserName.equals("p4")||strUserName.equals("p5")||		
				strUserName.equals("y1")||strUserName.equals("y2")||strUserName.equals("y3")||strUserName.equals("y4")||strUserName.equals("y5")||
				strUserName.equals("y6")||strUserName.equals("y7")||strUserName.equals("y8")||strUserName.equals("y9")||strUserName.equals("y10"))
		{
			// Both password fields get the stored password and are then hidden, so the equality
			// and non-empty checks in the register handler pass without typing. TaskGetUserInfo
			// fills the other fields later, on the UI thread, once its calls return.
			mPass.setText(strUserPassword);
			mPass2.setText(strUserPassword);
			mPass.setVisibility(View.INVISIBLE);
			mPass2.setVisibility(View.INVISIBLE);
			new TaskGetUserInfo().execute();
		}
		tabHost = (TabHost) findViewById(R.id.tabhost_info);
		// setup() must run before addTab when the TabHost is found with findViewById rather than
		// hosted by a TabActivity; otherwise adding tabs fails.
		tabHost.setup();
		// The first tab holds the fields the register handler requires; the second holds the
		// optional car type, date, dealer and email.
		tabHost.addTab(tabHost.newTabSpec("基本信息").setContent(R.id.info_basic).setIndicator(createTabView("基本信息(必填)")));
		tabHost.addTab(tabHost.newTabSpec("详细信息").setContent(R.id.info_more).setIndicator(createTabView("详细信息")));
		mImageViewQRChassisNumber = (ImageView)findViewById(R.id.imageViewQRChassisNumber);
		mImageViewQRChassisNumber.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, CameraTestActivity.class);
                // The scanner is started for a result, and its text comes back in the "Code" extra
                // under this request code.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCAN_CHASSIS_CODE);
            }
        });	
		mMobilePhone = (EditText)findViewById(R.id.editTextPhoneNumber);
		mChassisNumber = (EditText)findViewById(R.id.editTextChassisNumber);
		mImageViewQRProductID = (ImageView)findViewById(R.id.imageViewQRProductID);
		mImageViewQRProductID.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(RegisterActivity.this, CameraTestActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, SCAN_PRODUCT_CODE);
            }
        });			
		mCarType = (EditText)findViewById(R.id.editTextCarType);
		mCarType.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Builder b;
				b=new Builder(RegisterActivity.this);
				b.setIcon(R.drawable.ic_launcher);
				b.setTitle("请选择您所购置的车型");
				// The array order must match the switch cases below. For example, tapping index 2
				// writes "E9" into the field.
				final String [] items={"A01","B01","E9","喜瑞"};
			
				final DialogInterface.OnClickListener mclk=new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0,int arg1){
					// Dismissing on the first tap makes the list behave as a one-tap picker; the
					// dialog has no OK button.
					arg0.dismiss();
				switch(arg1)
					{
						case 0:
							mCarType.setText("A01");
							break;
						case 1:
							mCarType.setText("B01");
							break;
						case 2:
							mCarType.setText("E9");
							break;
						case 3:
							mCarType.setText("喜瑞");
							break;
						default:
							mCarType.setText("");
							break;
					}
						
				}
			};
			// Index 0 is shown as checked, but nothing is written to the field until the user taps
			// an item.
			b.setSingleChoiceItems(items, 0, mclk);
			// Cancel only shows a toast and leaves the field's previous text untouched.
			b.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Toast.makeText(RegisterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
						}
					});
			b.create().show();
			}
		});		
		mPurchaseDate = (EditText)findViewById(R.id.editTextPurchaseDate);
		// A click calls showDialog with this id, and onCreateDialog builds the date picker that
		// writes the formatted date back into the field.
		BtnOnClickListener purchaseDateListener = new BtnOnClickListener(PURCHASE_DATE_DIALOG);
		mPurchaseDate.setOnClickListener(purchaseDateListener);
		mDealer = (EditText)findViewById(R.id.editTextDealer);
		mDealer.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				Builder b;
				b=new Builder(RegisterActivity.this);
				b.setIcon(R.drawable.ic_launcher);
				b.setTitle("请选择4S店");
				// The labels shown differ from what is stored: each choice writes a code into the
				// field. For example, the second entry writes "FL20192".
				final String [] items={"示例经销商甲","示例门店乙","品控测试","其它"};
			
				final DialogInterface.OnClickListener mclk=new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface arg0,int arg1){
					arg0.dismiss();
				switch(arg1)
					{
						case 0:
							mDealer.setText("AW30901");
							break;
						case 1:
							mDealer.setText("FL20192");
							break;
						case 2:
							mDealer.setText("INSIDE001");
							break;
						case 3:
							mDealer.setText("OUTSIDE007");
							break;
						default:
							mDealer.setText("");
							break;
					}
						
				}
			};
			b.setSingleChoiceItems(items, 0, mclk);
			b.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Toast.makeText(RegisterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
						}
					});
			b.create().show();
			}
		});		
		mEMail = (EditText)findViewById(R.id.editTextEMail);
		mButtonReturn = (Button)findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Finishing returns to the previous activity without saving anything.
				RegisterActivity.this.finish();
			}
		});
		mButtonRegister = (Button)findViewById(R.id.buttonRegist);
		mButtonRegister.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in a fixed order: device, chassis, phone, user name, password, then
				// that the two passwords match. The first failure shows one toast and returns. Car
				// type, date, dealer and email may stay empty.
				if(mDeviceSN.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "设备串号不得为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(mChassisNumber.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "车架编号不得为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(mMobilePhone.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "手机号不得为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(mAccounts.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "用户 名不得为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(mPass.getText().toString().equals("")){
					Toast.makeText(RegisterActivity.this, "密码不得为空", Toast.LENGTH_LONG).show();
					return;
				}
				if(!mPass2.getText().toString().equals(mPass.getText().toString())){
					Toast.makeText(RegisterActivity.this, "前后密码输入不一致"+mPass2.getText().toString()+mPass.getText().toString(), Toast.LENGTH_LONG).show();
					return;
				}
				// accounts outside the list register as new users
				if(!(mAccounts.getText().toString().equals("superuser")||mAccounts.getText().toString().equals("fl")||
					mAccounts.getText().toString().equals("lc")||
					mAccounts.getText().toString().equals("p1")||
					mAccounts.getText().toString().equals("p2")||
					mAccounts.getText().toString().equals("p3")||
					mAccounts.getText().toString().equals("p4")||
					mAccounts.getText().toString().equals("p5")||
					mAccounts.getText().toString().equals("y1")||
					mAccounts.getText().toString().equals("y2")||
					mAccounts.getText().toString().equals("y3")||
					mAccounts.getText().toString().equals("y4")||
					mAccounts.getText().toString().equals("y5")||
					mAccounts.getText().toString().equals("y6")||
					mAccounts.getText().toString().equals("y7")||
					mAccounts.getText().toString().equals("y8")||
					mAccounts.getText().toString().equals("y9")||
					mAccounts.getText().toString().equals("y10")))
				{
					// Every field is committed synchronously before the network task starts, so
					// the preferences hold the entered values even if registration then fails.
					preferences = getSharedPreferences("APP_USER_INFO",Context.MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString("APP_USER_NAME", mAccounts.getText().toString());
					editor.putString("APP_USER_PASS", mPass.getText().toString());
					editor.putString("APP_DEVICE_ID", mDeviceSN.getText().toString());
					editor.putString("APP_MOBILE_PHONE", mMobilePhone.getText().toString());
					editor.putString("APP_CHASSIS_NUMBER", mChassisNumber.getText().toString());
					editor.putString("APP_CAR_TYPE", mCarType.getText().toString());
					editor.putString("APP_PURCHASE_DATE", mPurchaseDate.getText().toString());
					editor.putString("APP_DEALER", mDealer.getText().toString());
					editor.putString("APP_USER_EMAIL", mEMail.getText().toString());
					editor.commit();
					// TaskRegister reads the field texts itself on its background thread rather
					// than receiving them as arguments.
					new TaskRegister().execute();
				}
				else{
					preferences = getSharedPreferences("APP_USER_INFO",Context.MODE_PRIVATE);
					// APP_LOGIN_STATUS defaults to false when absent. For a listed name that is
					// not logged in, only a "name exists" dialog is shown; a logged-in one saves
					// the fields and runs the update task.
					boolean flag = preferences.getBoolean("APP_LOGIN_STATUS",false); 					
					if(flag == false)
					{
						Builder b;
						b=new Builder(RegisterActivity.this);
						b.setIcon(R.drawable.ic_launcher);
						b.setTitle("注册提示");
						b.setMessage("您所填写的"+mAccounts.getText().toString()+"系统已存在，请选择其他的用户名。");
						// The OK handler is empty; the dialog simply closes and the form stays as
						// it is.
						b.setPositiveButton(R.string.button_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {
										
									}
								});
						b.create().show();
					}
					else
					{
						SharedPreferences.Editor editor = preferences.edit();
						editor.putString("APP_USER_NAME", mAccounts.getText().toString());
						editor.putString("APP_USER_PASS", mPass.getText().toString());
						editor.putString("APP_DEVICE_ID", mDeviceSN.getText().toString());
						editor.putString("APP_MOBILE_PHONE", mMobilePhone.getText().toString());
						editor.putString("APP_CHASSIS_NUMBER", mChassisNumber.getText().toString());
						editor.putString("APP_CAR_TYPE", mCarType.getText().toString());
						editor.putString("APP_PURCHASE_DATE", mPurchaseDate.getText().toString());
						editor.putString("APP_DEALER", mDealer.getText().toString());
						editor.putString("APP_USER_EMAIL", mEMail.getText().toString());
						editor.commit();
						// TaskRegisterUpdate binds the new device and chassis pair to the existing
						// account instead of creating a user.
						new TaskRegisterUpdate().execute();
					}
				}
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.register, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed here and has no action.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds the activity, the main
	 * thread, so handleMessage can touch views. Other threads reach the UI by sending it messages.
	 */
	private Handler HttpActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// The case values are the same numbers that the posting code puts in message.what;
				// changing one side alone drops the message into default.
				int msgId = msg.what;
				switch (msgId) {
				case 20090821:
					// Reply codes map to the same toasts TaskRegister uses, except that success is
					// "OK" here; only that success closes the screen.
					if(mHttpResponse.equals("OK"))
					{
						Toast.makeText(RegisterActivity.this, "您已完成新用户注册，返回登录。", Toast.LENGTH_LONG).show();
						RegisterActivity.this.finish();
					}
					else if(mHttpResponse.equals("FAILMATCH"))
					{
						Toast.makeText(RegisterActivity.this, "您所输入的设备号和车架号未能通过一致性验证，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
					}
					else if(mHttpResponse.equals("1"))
					{
						Toast.makeText(RegisterActivity.this, "车架号设备号不匹配，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
					}	
					else if(mHttpResponse.equals("2"))
					{
						Toast.makeText(RegisterActivity.this, "输入字符串含非法字符，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
					}	
					else if(mHttpResponse.equals("3"))
					{
						Toast.makeText(RegisterActivity.this, "该设备号已注册，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
					}						
					else if(mHttpResponse.equals("4"))
					{
						Toast.makeText(RegisterActivity.this, "数据操作异常，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
					}							
					else
					{
						Toast.makeText(RegisterActivity.this, "服务器未能接受新用户注册信息，请返回重试。", Toast.LENGTH_LONG).show();
					}
					break;
				case 19769324:
					String[] strArray;
					// The record order is name, device number, phone, chassis number, then
					// optionally car type, purchase date, dealer and email.
					strArray = mHttpResponseUserInfo.split(",");
					if(strArray.length>1)
					{
						mAccounts.setText(strArray[0]);
						mDeviceSN.setText(strArray[1]);
						mMobilePhone.setText(strArray[2]);
						mChassisNumber.setText(strArray[3]);
						if(strArray.length>4)
						{
							mCarType.setText(strArray[4]);
							mPurchaseDate.setText(strArray[5]);
							mDealer.setText(strArray[6]);
							mEMail.setText(strArray[7]);
						}
						Toast.makeText(RegisterActivity.this, "您可以更改注册信息，请输入新的待检测设备串号和车架编号。", Toast.LENGTH_LONG).show();
					}		
					break;
				default:
					break;
				}
			} catch (Throwable ex) {
			}
		}
	};
	
	/**
	 * Registration in two steps: DeviceCarVerify checks the chassis and device pair, and
	 * UserRegisterTemp runs only when that returns "0". The string returned from doInBackground is
	 * either the second call's reply or one of "FAILMATCH", "NULL" or "EXCEPTION".
	 */
	private class TaskRegister extends AsyncTask<Object, Integer, String>{    
		@Override    
		protected String doInBackground(Object... arg0) {     			
			String strResult;			
			try {  
	            final String NAMESPACE = "http://tempuri.org/";	            
	            // Called before opening the HTTPS transports; every task in this class does the
	            // same before its first call.
	            SSLConnection.allowAllSSL();
	            String methodNameApp = "DeviceCarVerify";
	            //instantiate it 
	            SoapObject requestApp = new SoapObject(NAMESPACE, methodNameApp);
	            // Property names must match the service method's parameter names exactly, or the
	            // service does not receive the values.
	            requestApp.addProperty("carN", mChassisNumber.getText().toString());
	            requestApp.addProperty("deviceN", mDeviceSN.getText().toString());
	            //create serialization envelope object
	            SoapSerializationEnvelope envelopeApp = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelopeApp.bodyOut = requestApp;
	            HttpTransportSE htApp = new HttpTransportSE(URI_APP);
	            envelopeApp.dotNet = true;
	            htApp.call(null, envelopeApp);
	            if (envelopeApp.getResponse() != null)
	            {
	                // The cast expects a simple-valued reply; a complex reply would throw
	                // ClassCastException, which ends in the catch as "EXCEPTION".
	                SoapPrimitive soapResponseApp = (SoapPrimitive)envelopeApp.getResponse();
	                strResult = soapResponseApp.toString().trim();
	                Log.d("EXAMPLEAPP",strResult);
        			// Any verification reply other than "0" collapses to "FAILMATCH", so the
        			// verifier's own codes never reach onPostExecute.
        			if(strResult.equals("0"))
        			{
        				//success go on
        	            String methodName = "UserRegisterTemp";
        	            //instantiate it 
        	            SoapObject request = new SoapObject(NAMESPACE, methodName);
        	            request.addProperty("userName", mAccounts.getText().toString());
        	            request.addProperty("password", mPass.getText().toString());
        	            request.addProperty("carNo", mChassisNumber.getText().toString());
        	            request.addProperty("deviceNo", mDeviceSN.getText().toString());
        	            request.addProperty("simcardNo", mMobilePhone.getText().toString());
        	            request.addProperty("carType", mCarType.getText().toString());
        	            request.addProperty("purchuseDate", mPurchaseDate.getText().toString());
        	            request.addProperty("dealer", mDealer.getText().toString());
        	            request.addProperty("email", mEMail.getText().toString());
        	            //create serialization envelope object
        	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        	            envelope.bodyOut = request;
        	            HttpTransportSE ht = new HttpTransportSE(URI_USER);
        	            envelope.dotNet = true;
        	            ht.call(null, envelope);	
        	            if (envelope.getResponse() != null)
        	            {
        	                SoapPrimitive soapResponse = (SoapPrimitive)envelope.getResponse();
        	                strResult = soapResponse.toString().trim();
        	                Log.d("EXAMPLEAPP",strResult);
        	            }
        	            else
        	            {
        	            	// A null reply body becomes the marker "NULL", which falls through to
        	            	// the generic failure toast.
        	            	strResult = "NULL";
        	            }
        			}
        			else
        			{
        				//failed
        				strResult = "FAILMATCH";
        			}
	            }
	            else
	            {
	            	strResult = "NULL";
	            }
	        }
	        catch (Exception e)
	        {
	        	// Any exception, network failures included, becomes "EXCEPTION", which
	        	// onPostExecute shows with the generic message.
	        	strResult = "EXCEPTION";
	        }
			return strResult; 
		}
		
		@Override   
		protected void onPostExecute(String result){  
			super.onPostExecute(result);			
			Log.d("EXAMPLEAPP",result);
			if(result.equals("0"))
			{
				Toast.makeText(RegisterActivity.this, "您已完成新用户注册，返回登录。", Toast.LENGTH_LONG).show();
				RegisterActivity.this.finish();
			}
			else if(result.equals("FAILMATCH"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的设备号和车架号未能通过一致性验证，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}
			else if(result.equals("1"))
			{
				Toast.makeText(RegisterActivity.this, "车架号设备号不匹配，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}	
			else if(result.equals("2"))
			{
				Toast.makeText(RegisterActivity.this, "输入字符串含非法字符，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}	
			else if(result.equals("3"))
			{
				Toast.makeText(RegisterActivity.this, "该设备号已注册，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}						
			else if(result.equals("4"))
			{
				Toast.makeText(RegisterActivity.this, "数据操作异常，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}							
			else if(result.equals("5"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的用户名已存在，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}
			else if(result.equals("6"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的电话已存在，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(RegisterActivity.this, "服务器未能接受新用户注册信息，请返回重试。", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	/**
	 * Same two-step shape as TaskRegister: InsertDeviceCar on the second service, then
	 * UserInfoModifyTemp on the user service only if the first call returns "0". Its failure
	 * marker is "MATCHFAIL", which onPostExecute here checks for.
	 */
	private class TaskRegisterUpdate extends AsyncTask<Object, Integer, String>{    
		@Override    
		protected String doInBackground(Object... arg0) {     			
			String strResult;			
			try {  
	            final String NAMESPACE = "http://tempuri.org/";	            
	            SSLConnection.allowAllSSL();
	            String methodNameApp = "InsertDeviceCar";
	            //instantiate it 
	            SoapObject requestApp = new SoapObject(NAMESPACE, methodNameApp);
	            requestApp.addProperty("carN", mChassisNumber.getText().toString());
	            requestApp.addProperty("deviceN", mDeviceSN.getText().toString());
	            //create serialization envelope object
	            SoapSerializationEnvelope envelopeApp = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelopeApp.bodyOut = requestApp;
	            HttpTransportSE htApp = new HttpTransportSE(URI_APP);
	            envelopeApp.dotNet = true;
	            htApp.call(null, envelopeApp);
	            if (envelopeApp.getResponse() != null)
	            {
	                SoapPrimitive soapResponseApp = (SoapPrimitive)envelopeApp.getResponse();
	                strResult = soapResponseApp.toString().trim();
	                Log.d("EXAMPLEAPP",strResult);
        			// Only "0" continues; any other reply from the first call becomes "MATCHFAIL".
        			if(strResult.equals("0"))
        			{
        				//success go on
        	            String methodName = "UserInfoModifyTemp";
        	            //instantiate it 
        	            SoapObject request = new SoapObject(NAMESPACE, methodName);
        	            request.addProperty("userName", mAccounts.getText().toString());
        	            request.addProperty("password", mPass.getText().toString());
        	            request.addProperty("carNo", mChassisNumber.getText().toString());
        	            request.addProperty("deviceNo", mDeviceSN.getText().toString());
        	            request.addProperty("simcardNo", mMobilePhone.getText().toString());
        	            request.addProperty("purchuseDate", mPurchaseDate.getText().toString());
        	            request.addProperty("dealer", mDealer.getText().toString());
        	            request.addProperty("email", mEMail.getText().toString());
        	            //create serialization envelope object
        	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
        	            envelope.bodyOut = request;
        	            HttpTransportSE ht = new HttpTransportSE(URI_USER);
        	            envelope.dotNet = true;
        	            ht.call(null, envelope);	
        	            if (envelope.getResponse() != null)
        	            {
        	                SoapPrimitive soapResponse = (SoapPrimitive)envelope.getResponse();
        	                strResult = soapResponse.toString().trim();
        	                Log.d("EXAMPLEAPP",strResult);
        	            }
        	            else
        	            {
        	            	strResult = "NULL";
        	            }
        			}
        			else
        			{
        				//failed
        				strResult = "MATCHFAIL";
        			}
	            }
	            else
	            {
	            	strResult = "NULL";
	            }
	        }
	        catch (Exception e)
	        {
	        	strResult = "EXCEPTION";
	        }
			return strResult;  
		}
		
		@Override   
		protected void onPostExecute(String result){  
			super.onPostExecute(result);			
			if(result.equals("0"))
			{
				Toast.makeText(RegisterActivity.this, "设备号和车架号匹配完成，返回登录。", Toast.LENGTH_LONG).show();
				RegisterActivity.this.finish();
			}
			else if(result.equals("MATCHFAIL"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的设备号和车架号未能通过一致性验证，请返回重新输入。", Toast.LENGTH_LONG).show();
			}
			else if(result.equals("1"))
			{
				Toast.makeText(RegisterActivity.this, "用户名尚未注册，请先注册。", Toast.LENGTH_LONG).show();
			}	
			else if(result.equals("2"))
			{
				Toast.makeText(RegisterActivity.this, "输入中存在服务器所不能处理的字符。", Toast.LENGTH_LONG).show();
			}	
			else if(result.equals("3"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的设备号无效，为系统所未登记设备。", Toast.LENGTH_LONG).show();
			}						
			else if(result.equals("4"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的电话号码已存在，无法变更手机号。", Toast.LENGTH_LONG).show();
			}							
			else if(result.equals("5"))
			{
				Toast.makeText(RegisterActivity.this, "您所输入的设备号已被注册，无法完成设备号变更操作号。", Toast.LENGTH_LONG).show();
			}
			else
			{
				Toast.makeText(RegisterActivity.this, "服务器未能接受注册信息，请返回重试。", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	/**
	 * Loads the record for strUserName. When it has at least two comma fields, it also queries
	 * IsUnknownMovementSet and GetCarAlertInfoTemp with the device number at index 1, then appends
	 * both replies after the record.
	 */
	private class TaskGetUserInfo extends AsyncTask<Object, Integer, String>{    
		@Override    
		protected String doInBackground(Object... arg0) {     			  
			String strResult;	
			String[] strArray;
			try {			    
	            final String NAMESPACE = "http://tempuri.org/";	            
	            SSLConnection.allowAllSSL();
	            String methodName = "GetUserInfoByUserNameTemp";
	            //instantiate it 
	            SoapObject request = new SoapObject(NAMESPACE, methodName);
	            // strUserName is read from the activity field, which onCreate sets before this
	            // task is started.
	            request.addProperty("userName", strUserName);
	            //create serialization envelope object
	            SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);
	            envelope.bodyOut = request;
	            HttpTransportSE ht = new HttpTransportSE(URI_USER);
	            envelope.dotNet = true;
	            ht.call(null, envelope);	
	            if (envelope.getResponse() != null)
	            {
	                SoapPrimitive soapResponse = (SoapPrimitive)envelope.getResponse();
	                strResult = soapResponse.toString().trim();
	                strArray = strResult.split(",");
	        		String strResultMove;
	        		String strResultAlert;
	        		strResultMove = "";
	        		strResultAlert = "";
	        		// With a single field, as for an empty reply, the two extra queries are
	        		// skipped and both appended values stay empty.
	        		if(strArray.length>1)
					{
		                String methodNameMove = "IsUnknownMovementSet";
		                //instantiate it 
		                SoapObject requestMove = new SoapObject(NAMESPACE, methodNameMove);
		                requestMove.addProperty("deviceN", strArray[1]);
		                //create serialization envelope object
		                SoapSerializationEnvelope envelopeMove = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		                envelopeMove.bodyOut = requestMove;
		                HttpTransportSE htMove = new HttpTransportSE(URI_APP);
		                envelopeMove.dotNet = true;
		                htMove.call(null, envelopeMove);	
		                if (envelopeMove.getResponse() != null)
		                {
		                    SoapPrimitive soapResponseMove = (SoapPrimitive)envelopeMove.getResponse();
		                    strResultMove = soapResponseMove.toString().trim();
		                }
		                String methodNameAlert = "GetCarAlertInfoTemp";
		                //instantiate it 
		                SoapObject requestAlert = new SoapObject(NAMESPACE, methodNameAlert);
		                requestAlert.addProperty("deviceN", strArray[1]);
		                //create serialization envelope object
		                SoapSerializationEnvelope envelopeAlert = new SoapSerializationEnvelope(SoapEnvelope.VER12);
		                envelopeAlert.bodyOut = requestAlert;
		                HttpTransportSE htAlert = new HttpTransportSE(URI_APP);
		                envelopeAlert.dotNet = true;
		                htAlert.call(null, envelopeAlert);	
		                if (envelopeAlert.getResponse() != null)
		                {
		                    SoapPrimitive soapResponseAlert = (SoapPrimitive)envelopeAlert.getResponse();
		                    strResultAlert = soapResponseAlert.toString().trim();
		                }
					}
	                // The two extra values are always appended, even when empty. For example,
	                // "y1,D1,P1,C1" with empty extras becomes "y1,D1,P1,C1,,", and split() then
	                // drops the trailing empty strings and gives 4 elements.
	                strResult = strResult+","+strResultMove+","+strResultAlert;
	                Log.d("EXAMPLEAPP",strResult);
	            }
	            else
	            {
	            	strResult = "NULL";
	            }
	        }
	        catch (Exception e)
	        {
	        	// Any failure, including in the extra queries, replaces the whole result, so the
	        	// form is not filled at all.
	        	strResult = "EXCEPTION";
	        }
			return strResult;  
		}
		
		@Override   
		protected void onPostExecute(String result){  
			super.onPostExecute(result);			
			String[] strArray;
			// "NULL" and "EXCEPTION" split into one element, which fails the length check, so
			// nothing is shown.
			strArray = result.split(",");
			if(strArray.length>3)
			{
				mAccounts.setText(strArray[0]);
				mDeviceSN.setText(strArray[1]);
				mMobilePhone.setText(strArray[2]);
				mChassisNumber.setText(strArray[3]);
				// Record fields 4 to 7 are copied only when at least 8 elements exist. A 4-field
				// record plus extras "1" and "2" gives 6 elements, so it skips this block instead
				// of writing the extras into car type or date.
				if(strArray.length>7)
				{
					mCarType.setText(strArray[4]);
					mPurchaseDate.setText(strArray[5]);
					mDealer.setText(strArray[6]);
					mEMail.setText(strArray[7]);
				}
				Toast.makeText(RegisterActivity.this, "您可以更改注册信息，请输入新的待检测设备串号和车架编号。", Toast.LENGTH_LONG).show();
			}
		}
	}	
	
	/**
	 * Sends a plain HTTP request through HttpConnect. On status 100 with no error, the received
	 * bytes are decoded as UTF-8 into mHttpResponse and message 20090821 is posted, so
	 * HttpActionHandler shows the result on the UI thread.
	 */
	private void httpTest_NOMORE(String url) {		
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connId, int connStatus) {
				switch (connStatus) {
				case 100:
					try {
						String errorStr = connect.getError();
						if (null == errorStr) {
							// This callback is not known to run on the UI thread, so it stores the
							// text and hands off through the handler instead of touching views.
							String string = EncodingUtils.getString(connect.getReciveByte(), "UTF-8"); 
							mHttpResponse = string;
							Message message = new Message();
							message.what = 20090821;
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
	 * Inflates the tab indicator with a null root so the view is unattached; addTab attaches it to
	 * the tab widget.
	 */
	private View createTabView(String text) { 
		View view = LayoutInflater.from(this).inflate(R.layout.tabpage_indicator,null); 
		TextView tv = (TextView) view.findViewById(R.id.tv_tab); 
		tv.setText(text); 
		return view; 
	} 
	
	/**
	 * Holds a dialog id and opens it through the activity's managed showDialog. That calls
	 * onCreateDialog only the first time for each id and reuses the dialog afterwards.
	 */
	private class BtnOnClickListener implements OnClickListener { 
		private int dialogId = 0; 
		public BtnOnClickListener(int dialogId) { 
			this.dialogId = dialogId; 
		} 
		public void onClick(View arg0) { 
			showDialog(dialogId); 
		} 
	} 
	
	@Override 
	protected Dialog onCreateDialog(int id) { 
		// The current date becomes the picker's starting date. Because the dialog is cached after
		// its first creation, later openings keep whatever date was last used in it.
		final Calendar calendar = Calendar.getInstance(); 
		Dialog dialog = null; 
		switch (id) { 
			case PURCHASE_DATE_DIALOG: 
				DatePickerDialog.OnDateSetListener startdateListener =  new DatePickerDialog.OnDateSetListener() { 
					public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) { 
						// DatePicker months are zero-based, hence the +1. For example, month 2 and
						// day 5 are written as "…年3月5日".
						mPurchaseDate.setText(new StringBuilder().append(year).append("年")
								.append(month + 1).append("月").append(dayOfMonth).append("日"));
					} 
				}; 
				dialog = new DatePickerDialog(this, startdateListener,
						calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
						calendar.get(Calendar.DAY_OF_MONTH)); 
				break;
			default: 
				break; 
		} 
		// Any id other than PURCHASE_DATE_DIALOG returns null, so no dialog is shown for it.
		return dialog; 
	}
	
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    { 
        super.onActivityResult(requestCode, resultCode, data); 
        // The request code decides which field receives the scanned text. A non-OK result, such as
        // backing out of the scanner, leaves both fields unchanged.
        switch (requestCode) 
        { 
            case SCAN_CHASSIS_CODE: 
            	if(resultCode==RESULT_OK) 
                { 
            		// On RESULT_OK the scanned text is expected in the "Code" extra of the
            		// returned intent.
            		Bundle b=data.getExtras(); 
            		mChassisNumber.setText(b.getString("Code")); 
                } 
                break; 
            case SCAN_PRODUCT_CODE: 
            	if(resultCode==RESULT_OK) 
                { 
            		Bundle b=data.getExtras(); 
            		mDeviceSN.setText(b.getString("Code")); 
                } 
                break; 
            default: 
                break; 
        } 
    } 
}
