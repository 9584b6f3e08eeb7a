/*
 * Drives the login screen: it restores saved credentials into the form, saves whatever the user
 * typed into the APP_USER_INFO preferences before each server check, and sends the name and
 * password to a SOAP UserLogin call on a background task. The reply code decides the next screen.
 * Code "0" sets APP_LOGIN_STATUS true and opens the home page, or the register page for the fixed
 * special account names entered through the register button. Other codes show an error toast.
 * Credentials are always written before a task starts, and the tasks read the text fields when
 * they run.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

/**
 * Acts as its own click listener for the more area, the register button and the login button; the
 * about text uses a separate anonymous listener.
 */
public class LoginActivity extends Activity implements View.OnClickListener{

	private RelativeLayout mPage;
	private View mViewMore;
	private View mViewMoreMenu;
	private ImageView mImageViewMore;
	private Button mButtonRegister;
	private Button mButtonLogin;
	private EditText mAccounts;
	private EditText mPass;
	/**
	 * Handle to the private APP_USER_INFO store; it is reassigned to the same store before writes,
	 * so every method works on one file.
	 */
	private SharedPreferences preferences;
	/**
	 * Written by httpTest_NOMORE's callback before it sends its message, so HttpActionHandler
	 * reads the new body when it handles that message.
	 */
	private String mHttpResponse;
	
	/**
	 * Endpoint of the user web service after passing through GetServerUrl.host; both login tasks
	 * post to it.
	 */
	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	/**
	 * Tracks whether the more menu is open, so a tap on the more area toggles it.
	 */
	private boolean mShowMenu = false;
	private TextView mAbout;
	private CheckBox mCheckPass;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		initView();
	}
	
	/**
	 * Binds views and listeners, then restores the form. With APP_AUTO_PASS false nothing is
	 * filled, not even the saved name; with it true both name and password come back. The checkbox
	 * is set from the flag first, so the inner isChecked test matches flag.
	 */
	public void initView(){
		mPage=(RelativeLayout) findViewById(R.id.pageLlogin);
		mViewMore=findViewById(R.id.moreArea);
		mViewMoreMenu=findViewById(R.id.moreMenu);
		mImageViewMore=(ImageView) findViewById(R.id.imageViewMore);
		mViewMore.setOnClickListener(this);
		mButtonRegister=(Button) findViewById(R.id.buttonRegist);
		mButtonRegister.setOnClickListener(this);
		mButtonLogin=(Button) findViewById(R.id.buttonVerify);
		mButtonLogin.setOnClickListener(this);
		mAccounts=(EditText) findViewById(R.id.editTextAccounts);
		mPass=(EditText) findViewById(R.id.editTextPassword);
		mCheckPass = (CheckBox) findViewById(R.id.checkBoxAutoSavePassword);
		// Missing keys give false and empty strings, so a first run leaves the form empty and the
		// box unchecked.
		preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
		boolean flag = preferences.getBoolean("APP_AUTO_PASS", false);
		mCheckPass.setChecked(flag);
		String strUserName = preferences
				.getString("APP_USER_NAME", "");
		String strUserPassword = preferences
				.getString("APP_USER_PASS", "");

		if (flag == true) {
			mAccounts.setText(strUserName);
			if (mCheckPass.isChecked() == true) {
				mPass.setText(strUserPassword);
			}
		}
		
		mAbout = (TextView) findViewById(R.id.buttonAboutHelp);
		// Opens AboutActivity on top without finishing this screen, so back returns to the login
		// form.
		mAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, AboutActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Dispatches by view id: the login button checks credentials, the register button goes to
		// registration, and the more area flips the menu's current state.
		switch (v.getId()) {
		case R.id.buttonVerify:
			goHomePageActivity();
			break;
		case R.id.buttonRegist:
			goRegisterActivity();
			break;
		case R.id.moreArea:
			showMoreView(!mShowMenu);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Sets visibility, arrow image and mShowMenu together so the three never disagree; hiding also
	 * invalidates the page so it redraws without the menu.
	 */
	public void showMoreView(boolean flagShow){
		if(flagShow){
			mViewMoreMenu.setVisibility(View.VISIBLE);
			mImageViewMore.setImageResource(R.drawable.login_more_up);
			mShowMenu = true;
		}else{
			mViewMoreMenu.setVisibility(View.GONE);
			mImageViewMore.setImageResource(R.drawable.login_more);
			mShowMenu = false;
			mPage.invalidate();
		}
	}
	
	/**
	 * Names outside a fixed list of special accounts go straight to RegisterActivity once their
	 * input is saved. Names in the list are first checked by LoginTaskSpecial, which opens
	 * registration only on success. Either way APP_LOGIN_STATUS is reset to false first.
	 */
	public void goRegisterActivity() {
		
		// 判断是否为集团用户特殊账号
		String strUserName = mAccounts.getText().toString();
		
		// An empty name is not in the list, so it takes the direct registration path.
		if (!(strUserName.equals("superuser") || strUserName.equals("fl")
				|| strUserName.equals("lc") || strUserName.equals("p1")
				|| strUserName.equals("p2") || strUserName.equals("p3")
				|| strUserName.equals("p4") || strUserName.equals("p5")
				|| strUserName.equals("y1") || strUserName.equals("y2")
				|| strUserName.equals("y3") || strUserName.equals("y4")
				|| strUserName.equals("y5") || strUserName.equals("y6")
				|| strUserName.equals("y7") || strUserName.equals("y8")
				|| strUserName.equals("y9") || strUserName.equals("y10"))) {
			
			// 保存用户信息
			preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("APP_USER_NAME", mAccounts.getText().toString());
			editor.putString("APP_USER_PASS", mPass.getText().toString());
			// Clearing the login status here means an earlier successful login is not kept while
			// registering.
			editor.putBoolean("APP_LOGIN_STATUS", false);
			editor.commit();
			

			Intent intent=new Intent();
			intent.setClass(this, RegisterActivity.class);
			startActivity(intent);
		} else {
			// 保存用户信息
			preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("APP_USER_NAME", mAccounts.getText().toString());
			editor.putString("APP_USER_PASS", mPass.getText().toString());
			editor.putBoolean("APP_LOGIN_STATUS", false);
			editor.commit();

			// The same editor is committed again; this second commit adds only the auto-save flag,
			// since the other values are already stored.
			if (mCheckPass.isChecked()) {
				editor.putBoolean("APP_AUTO_PASS", true);
				editor.commit();
			} else {
				editor.putBoolean("APP_AUTO_PASS", false);
				editor.commit();
			}
			// 登录用户信息验证
			new LoginTaskSpecial().execute();
			// The task runs asynchronously, so this toast shows while the request is still in
			// flight.
			Toast.makeText(this, "集团用户工作账号，正发往服务器验证……", Toast.LENGTH_SHORT).show();
		}
		
		
	}
	
	/**
	 * Refuses an empty name with a toast. Otherwise it saves the typed name and password with
	 * APP_LOGIN_STATUS false, records the auto-save choice, and starts LoginTask, whose result
	 * decides whether the home page opens.
	 */
	public void goHomePageActivity() {
		
		preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
		String strUserName = preferences.getString("APP_USER_NAME", "");
		String strUserPassword = preferences.getString("APP_USER_PASS", "");

		// 判断登录用户名是否为空
		if (mAccounts.getText().toString().equals("")) {

			Toast.makeText(this, "请填写注册用户名",Toast.LENGTH_LONG).show();
			
		} else {
			// 保存用户信息
			preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("APP_USER_NAME", mAccounts.getText().toString());
			editor.putString("APP_USER_PASS", mPass.getText().toString());
			// Login status is cleared on every attempt, so a failed check never leaves an earlier
			// success recorded.
			editor.putBoolean("APP_LOGIN_STATUS", false);
			editor.commit();

			// 是否自动保存密码信息
			if (mCheckPass.isChecked()) {
				editor.putBoolean("APP_AUTO_PASS", true);
				editor.commit();
			} else {
				editor.putBoolean("APP_AUTO_PASS", false);
				editor.commit();
			}
			// 登录用户信息验证
			new LoginTask().execute();
			Toast.makeText(this, "正在发往服务器验证……", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Requests url through HttpConnect. When the callback reports status 100 with no error, it
	 * decodes the received bytes as UTF-8 into mHttpResponse and posts message 20090821 to
	 * HttpActionHandler, which then does the UI work.
	 */
	private void httpTest_NOMORE(String url) {
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connId, int connStatus) {
				switch (connStatus) {
				case 100:
					try {
						String errorStr = connect.getError();
						// Only a null error counts as success; otherwise mHttpResponse is left
						// unchanged and no message is sent.
						if (errorStr == null) {
							String strResponse = EncodingUtils.getString(
									connect.getReciveByte(), "UTF-8");
							mHttpResponse = strResponse;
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

		// 创建Connect
		Object connID = new Object();
		URL urlObject = null;
		try {
			urlObject = new URL(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
		HttpConnect httpConnect = new HttpConnect(urlObject, httpRespond, connID);

		Hashtable<String, String> heads = new Hashtable<String, String>();
		heads.put("Connection", "keep-alive");
		heads.put("Accept", "*/*");
		// 开始连接
		httpConnect.connect(heads, null, 1, null, true);
	}
	
	/**
	 * Built with the no-argument constructor, so it runs on the looper of the thread that creates
	 * the activity. A response of exactly "OK" marks the user logged in, opens the home page,
	 * starts or stops AlerterService and closes this screen; any other text shows a failure toast.
	 * Any Throwable, including one from a null mHttpResponse, just ends the handling.
	 */
	private Handler HttpActionHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				switch (msg.what) {
				case 20090821:
					// 验证登录用户信息是否真确
					if (mHttpResponse.equals("OK")) {
						Toast.makeText(LoginActivity.this, "您已通过服务器用户验证。",
								Toast.LENGTH_LONG).show();
						// 跳转到主界面
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, HomePageActivity.class);
						// 用户登录标志
						preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						editor.putBoolean("APP_LOGIN_STATUS", true);
						editor.commit();
						// The flag is committed before startActivity, so it is already stored as
						// true when the next screen opens.
						startActivity(intent);	
						// 根据用户是否设置了非法移动推送信息，开启或关闭移动侦测动作
						String strUnknownMoveSet = preferences.getString("APP_UNKNOWNMOVE_SET","1");
						if (strUnknownMoveSet.equals("0")) {
							Intent mIntent = new Intent(LoginActivity.this,
									AlerterService.class);
							startService(mIntent);
						} else {
							Intent mIntent = new Intent(LoginActivity.this,
									AlerterService.class);
							stopService(mIntent);
						}
						// Finishing removes the login screen from the back stack, so back from the
						// home page does not return here.
						finish();
					} else {
						Toast.makeText(
								LoginActivity.this,
								"服务器未能通过您的用户信息验证，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
								Toast.LENGTH_LONG).show();
					}
					break;
				default:
					break;
				}
			} catch (Throwable t) {
			}
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.login, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The settings item is consumed without any action; other items get the default handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Runs the UserLogin SOAP call off the main thread and turns every outcome into a string: the
	 * trimmed server reply, "NULL" when the envelope has no response, or "EXCEPTION" when anything
	 * throws. onPostExecute maps "0" to success and "1", "2" and "3" to specific messages. "NULL",
	 * "EXCEPTION" and any other reply get the generic failure toast.
	 */
	private class LoginTask extends AsyncTask<Object, Integer, String> {
		protected String doInBackground(Object... urls) {
			String ret = "";
			String methodName = "UserLogin";
		    try{
			   SSLConnection.allowAllSSL();
			   SoapObject request = new SoapObject("http://tempuri.org/",methodName);
			   request.addProperty("userName", mAccounts.getText().toString());
		       request.addProperty("password",mPass.getText().toString());
		       // A SOAP 1.2 envelope; setting dotNet below makes ksoap2 format the request for a
		       // .NET service, and the namespace above must match the service's.
		       SoapSerializationEnvelope envelope= new SoapSerializationEnvelope(SoapEnvelope.VER12);
		       envelope.bodyOut = request;		       
		       HttpTransportSE ht = new HttpTransportSE(URI_USER);
		       envelope.dotNet = true;		      
		       // The action argument is null, so the method is named only by the UserLogin request
		       // element.
		       ht.call(null, envelope);
		       if(envelope.getResponse()!= null){
		    	   // The cast expects a simple-typed reply; a complex reply throws
		    	   // ClassCastException and the task returns "EXCEPTION".
		    	   SoapPrimitive soapResponse=(SoapPrimitive) envelope.getResponse();
		    	   ret=soapResponse.toString().trim();
		    	   Log.d("DEMOLAB", ret);
		       }else{
		    	   ret="NULL";
		       }
		    }catch(Exception ex){
		    	ret="EXCEPTION";
		    }
			return ret;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
            
			// Example: a reply of " 0 " is trimmed to "0" and logs the user in, while "3" only
			// reports a wrong password and leaves the screen open.
			if(result.equals("0")){
				Toast.makeText(LoginActivity.this, "您已通过服务器用户验证。",
						Toast.LENGTH_LONG).show();
				// 跳转到主界面
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, HomePageActivity.class);
				// 保存用户登录标志
				preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("APP_LOGIN_STATUS", true);
				editor.commit();
				startActivity(intent);
				// 根据用户是否设置了非法移动推送信息，开启或关闭移动侦测动作
				String strUnknownMoveSet = preferences.getString("APP_UNKNOWNMOVE_SET","1");
				if (strUnknownMoveSet.equals("0")) {
					Intent mIntent = new Intent(LoginActivity.this,
							AlerterService.class);
					startService(mIntent);
				} else {
					Intent mIntent = new Intent(LoginActivity.this,
							AlerterService.class);
					stopService(mIntent);
				}
				finish();
			}else if(result.equals("1")){
				Toast.makeText(
						LoginActivity.this,
						"您所输入的用户名不存在，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}else if(result.equals("2")){
				Toast.makeText(
						LoginActivity.this,
						"您所输入的字符串非法，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}else if(result.equals("3")){
				Toast.makeText(
						LoginActivity.this,
						"您所输入的密码错误，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(
						LoginActivity.this,
						"服务器未能通过您的用户信息验证，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// 集团特殊账号经服务器验证后跳转到注册用户界面
	private class LoginTaskSpecial extends AsyncTask<Object, Integer, String> {
		/**
		 * Sends the same request and produces the same result strings as LoginTask; only the
		 * success path differs.
		 */
		protected String doInBackground(Object... urls) {
			String ret = "";
			String methodName = "UserLogin";
		    try{
			   SSLConnection.allowAllSSL();
			   SoapObject request = new SoapObject("http://tempuri.org/",methodName);
			   request.addProperty("userName", mAccounts.getText().toString());
		       request.addProperty("password",mPass.getText().toString());
		       SoapSerializationEnvelope envelope= new SoapSerializationEnvelope(SoapEnvelope.VER12);
		       envelope.bodyOut = request;		       
		       HttpTransportSE ht = new HttpTransportSE(URI_USER);
		       envelope.dotNet = true;		      
		       ht.call(null, envelope);
		       if(envelope.getResponse()!= null){
		    	   SoapPrimitive soapResponse=(SoapPrimitive) envelope.getResponse();
		    	   ret=soapResponse.toString().trim();
		    	   Log.d("DEMOLAB", ret);
		       }else{
		    	   ret="NULL";
		       }
		    }catch(Exception ex){
		    	ret="EXCEPTION";
		    }
			return ret;
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
     		// On "0" the special account is marked logged in and RegisterActivity opens. This
     		// activity stays open and the alerter service is left untouched. The failure codes map
     		// to the same messages as in LoginTask.
     		if(result.equals("0")){
				Toast.makeText(LoginActivity.this, "您已通过服务器用户验证。",
						Toast.LENGTH_SHORT).show();
				// 保存用户登录信息
				preferences = getSharedPreferences("APP_USER_INFO",MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("APP_LOGIN_STATUS", true);
				editor.commit();
				// 跳转到注册用户界面
				Intent intent = new Intent();
				intent.setClass(LoginActivity.this, RegisterActivity.class);
				startActivity(intent);
			}else if(result.equals("1")){
				Toast.makeText(
						LoginActivity.this,
						"您所输入的用户名不存在，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}else if(result.equals("2")){
				Toast.makeText(
						LoginActivity.this,
						"您所输入的字符串非法，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}else if(result.equals("3")){
				Toast.makeText(
						LoginActivity.this,
						"您所输入的密码错误，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(
						LoginActivity.this,
						"服务器未能通过您的用户信息验证，请返回修改登录信息重试，如果是新用户点击“注册新用户”进行用户注册。",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
