/*
 * Shows the signed-in user's registration record in an expandable list and lets the user change
 * the device number, phone number or password, or unregister, by calling SOAP services. onCreate
 * reads the user name from the APP_USER_INFO preferences and starts TaskGetUserInfo. Each
 * AsyncTask does its network calls in doInBackground, then in onPostExecute stores the result in
 * its own response field and posts a message whose what code picks a case in HttpActionHandler.
 * That case shows a toast, writes row 0 of child_value_array and sometimes preferences, and
 * refreshes the adapter. The modify and delete tasks build their requests from row 0 of
 * child_value_array, so they send empty strings until the user-info load has filled that row.
 */
package com.norvarex.eleek;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class InformationCenterActivity extends Activity {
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
	private ExpandableListView mListMessage;
	private SharedPreferences preferences;
	private String strUserName;
	
	/**
	 * Each field passes a fixed service address to GetServerUrl.host and keeps the string it
	 * returns. URI_USER serves the get, modify and delete user-info calls; URI_APP serves the two
	 * device-keyed lookups made in TaskGetUserInfo.
	 */
	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");
	
	/**
	 * Each response field pairs with one message code. mHttpResponse goes with 20090821,
	 * mHttpResponseDevice with 19770224, mHttpResponseDelete with 19760324, mHttpResponseMobile
	 * with 20160229 and mHttpResponsePass with 20151204. The field is always written before its
	 * message is sent, so the handler case reads the value that belongs to that message.
	 */
	private String mHttpResponse;         // 用来存放服务器反馈信息的字符串
	private String mHttpResponseDevice;         // 用来存放服务器反馈信息的字符串
	private String mHttpResponseDelete;         // 用来存放服务器反馈信息的字符串
	private String mHttpResponseMobile;         // 用来存放服务器反馈信息的字符串
	private String mHttpResponsePass;         // 用来存放服务器反馈信息的字符串
	
	/**
	 * Group and child position of the last tapped child. getChildView paints that row green; -1 in
	 * both means no row is highlighted.
	 */
	private int child_groupId = -1;
	private int child_childId = -1;
	
	private Button mButtonChangeDevice;
	private Button mButtonChangeMobilephone;
	private Button mButtonChangePassword;
	private Button mButtonUnRegist;
	private View layout;
	
	/**
	 * The dialogs fill these before they start a task, and the task reads them on its background
	 * thread. On a success reply the handler copies mDeviceNumberNew or mPhoneNumberNew into the
	 * table. strPassword is the stored current password that goes with device and mobile changes;
	 * strNewPass is sent by the password task and saved to APP_USER_PASS on success.
	 */
	private String mDeviceNumberNew;
	private String mPhoneNumberNew;
	private String strPassword;
	private String strNewPass;
	
	/**
	 * Group arrays are indexed by groupPosition and child arrays by [group][child]. Row 0 of
	 * child_value_array has eight slots, in label order: user name, phone, email, device serial,
	 * frame number, car model, purchase date and dealer. The handler fills them from the server
	 * reply. Rows 1 and 2 hold fixed text. In child_tip_array, -1 means no badge.
	 */
	int[] group_state_array = new int[] { // 状态图标数组
	R.drawable.group_down, R.drawable.group_up, };
	// 组元素图标数组
	private int[] group_logo_array = new int[] {
	R.drawable.information_center_car, 
			R.drawable.information_center_maintain,
			R.drawable.information_center_repair, };
	// 组元素标题数组
	private String[] group_title_arry = new String[] { "注册信息", "维护保养", "保修信息" };
	// 组元素文本数组
	private String[] group_text_array = new String[] { "用户登记"};
	// 二级元素文本数组
	private String[][] child_text_array = new String[][] {
			{ "用户名称", "联系电话", "电子邮箱", "设备串号", "车架编号", "购置车型", "购置日期", "所属4S店"},
			{ "上次保养", "保养4S店", "保养内容", "建议下次保养时间"},
			{ "保修到期时间"} };
	// 二级元素内容数组
	private String[][] child_value_array = new String[][] {
			{ "", "", "", "", "", "", "", "" },
			{ "2015年9月10日", "示例汽车4S站", "更换润滑油", "90天"},
			{ "2015年9月10日，已超期" } };
	// 二级元素提示标记数组
	private int[][] child_tip_array = new int[][] {
			{ -1, -1, -1, -1, -1, -1, -1, -1},
			{ -1, -1, -1, -1 },
			{ -1, -1 } };
	// 自定义ExpandableListAdapter
	final ExpandableListAdapter adapter = new BaseExpandableListAdapter() {
		// The count follows group_text_array, which has one entry, so the list shows a single
		// group at position 0.
		public int getGroupCount() {
			return group_text_array.length; // 组元素数量
		}

		public Object getGroup(int groupPosition) {
			return group_text_array[groupPosition]; // 组元素对象
		}

		public long getGroupId(int groupPosition) {
			return groupPosition; // 组元素id
		}

		// Group 0 has eight children, one for each label in child_text_array[0].
		public int getChildrenCount(int groupPosition) {
			return child_text_array[groupPosition].length; // 指定组中二级元素数量
		}

		public Object getChild(int groupPosition, int childPosition) {
			return child_text_array[groupPosition][childPosition]; // 指定二级元素对象
		}

		public long getChildId(int groupPosition, int childPosition) {
			return childPosition; // 指定二级元素的id
		}

		// Ids are the positions themselves, which stay fixed because the arrays never change
		// length.
		public boolean hasStableIds() {
			return true;
		}

		// 取组视图
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// 取得组视图
			RelativeLayout groupView = (RelativeLayout) RelativeLayout
					.inflate(getBaseContext(), R.layout.list_fdd_group, null);
			// Colors are ARGB ints; the 0xAA alpha byte leaves the header partly transparent. A
			// new view is inflated on every call and convertView is ignored, so each header is
			// built from scratch.
			groupView.setBackgroundColor(0xAA7AC5CD);
			// 显示组图标 
			ImageView group_logo = (ImageView) groupView.findViewById(R.id.group_logo);
			// 显示组标题 
			TextView group_title = 
					(TextView) groupView.findViewById(R.id.group_title);
			// 显示组文字 
			TextView group_text = 
					(TextView) groupView.findViewById(R.id.group_text);
			// 显示组状态 
			ImageView group_state = 
					(ImageView) groupView.findViewById(R.id.group_state);

			// 修改图标的图片源 
			
			group_logo.setBackgroundResource(group_logo_array[groupPosition]);
			
			// 设置组标题 
			group_title.setText(group_title_arry[groupPosition]);

			// 设置组文字 
			group_text.setText(group_text_array[groupPosition]);

			return groupView;
		}

		// Builds one row as a label and a value. The value comes from child_value_array, so the
		// screen reflects that array only after notifyDataSetChanged.
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// This inflates a fresh view every time instead of reusing convertView. Because of
			// that, the background color and badge below never carry over from a recycled row.
			RelativeLayout childView = (RelativeLayout) RelativeLayout
					.inflate(getBaseContext(), R.layout.list_fdd_child, null);
			// 二级列表 标题
			TextView child_text = (TextView) childView
					.findViewById(R.id.child_text);
			// 二级列表 内容
			TextView child_value = (TextView) childView
					.findViewById(R.id.child_value);

			child_text.setText(child_text_array[groupPosition][childPosition]);
			// Four spaces are appended to every value before it is displayed.
			child_value.setText(child_value_array[groupPosition][childPosition] + "    ");
			
			// Only the row whose group and child both match the last click is green; every other
			// row is reset to transparent. The reset is needed whenever a view is reused.
			if (child_groupId == groupPosition && child_childId == childPosition) {
				childView.setBackgroundColor(0xFF66CD00);
			} else {
				childView.setBackgroundColor(Color.TRANSPARENT);
			}
			
			// Creates a badge
			BadgeView badge = new BadgeView(InformationCenterActivity.this, child_value);
			badge.setTextSize(10);
			// Tip codes map as 0 to a green "v", 1 to a gold "i" and 2 to a red "!". Any other
			// value leaves the badge hidden.
			if (child_tip_array[groupPosition][childPosition] == 0){
				badge.setBackgroundColor(0xAA66CD00);
				badge.setText("v");
				badge.show();
			}
			else if (child_tip_array[groupPosition][childPosition] == 1){
				badge.setBackgroundColor(0xAAFFD700);
				badge.setText("i");
				badge.show();
			}
			else if (child_tip_array[groupPosition][childPosition] == 2){
				badge.setBackgroundColor(0xAAFF3030);
				badge.setText("!");
				badge.show();
			}
			
			return childView;
		}

		// Returning true lets taps reach the OnChildClickListener that moves the highlight.
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters. strUserName must be read before TaskGetUserInfo starts, because
		// doInBackground reads it. The task's result comes back through the handler on the main
		// thread after onCreate returns, and by then the adapter is attached. If no name is
		// stored, the empty default is sent as userName.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_information_center);
		preferences = getSharedPreferences("APP_USER_INFO", 
				Context.MODE_PRIVATE);
		strUserName = preferences.getString("APP_USER_NAME", "");
		new TaskGetUserInfo().execute();
		
		Button mButtonReturn = (Button)findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new Button.OnClickListener(){
			public void onClick(View v) {
				finish();
			}
		});
		
		// initView assigns the bottom-bar fields and mListMessage. The setOnClickListener calls
		// below and the expand loop would dereference null if this call moved after them.
		initView();
		
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
		
		ExpandableListView expandableListView = 
				(ExpandableListView) findViewById(R.id.listMessage);
		
		// 去除组视图标具体的实现
		expandableListView.setGroupIndicator(null);

		// 绑定自定义ExpandableListAdapter
		expandableListView.setAdapter(adapter);

		// 组元素单击事件处理
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			// Returning false keeps the list's own expand and collapse behavior; the refresh only
			// redraws the rows.
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
				return false;
			}
		});

		// 二级元素单击事件处理
		expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			// The tapped position is stored first and the views are redrawn after, so getChildView
			// sees the new selection. For example, tapping child 3 of group 0 turns the
			// device-serial row green and clears the previous row.
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				child_groupId = groupPosition;
				child_childId = childPosition;
				((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
				return false;
			}
		});
		
		// 扩展全部
		for (int i = 0; i < 3; i++) {
			mListMessage.expandGroup(i);
		}
		
		((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
		
	}
	
	// 由Handler处理经HTTP通讯后获取的数据
	private Handler HttpActionHandler = new Handler() {
		// A Handler built with no arguments binds to the looper of the thread that creates the
		// activity, so these cases run on the main thread and can touch views. Any exception, such
		// as a null response field, is caught below and the message is dropped with no feedback.
		public void handleMessage(Message msg) {

			try {
				super.handleMessage(msg);
				int msgId = msg.what;
				switch (msgId) {
					case 19760324: // URI_USER, UserInfoDeleteTemp
					{	
						// TaskUserInfoDelete turns a server "0" into "OK". On success, the device
						// and frame-number slots are overwritten with "0" rather than cleared.
						// That task only ever yields OK, FAIL, NULL or EXCEPTION, so its failures
						// reach the generic toast.
						if (mHttpResponseDelete.equals("OK")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您已注销当前用户。", Toast.LENGTH_LONG).show();
							child_value_array[0][3] = "0";
							child_value_array[0][4] = "0";
							
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
							
						} else if (mHttpResponseDelete.equals("FAILMATCH")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号和车架号未能通过一致性验证，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(InformationCenterActivity.this, 
									"服务器未能接受当前用户注销操作，请返回重试。", Toast.LENGTH_LONG).show();
						}
						break;
					}
				
					case 19770224: // URI_USER, UserInfoModifyTemp (设备号)
					{	
						// "OK" and "0" are both treated as success. The new device number goes
						// into the table and into APP_DEVICE_ID. Codes 1 to 5 each get their own
						// message, and anything else, including NULL and EXCEPTION, gets the
						// generic one.
						if (mHttpResponseDevice.equals("OK")) {
							Toast.makeText(InformationCenterActivity.this, 
									"设备号重置操作成功。", Toast.LENGTH_LONG).show();
							child_value_array[0][3] = mDeviceNumberNew;
							preferences.edit().putString("APP_DEVICE_ID", mDeviceNumberNew).commit();
							
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
							
						} else if (mHttpResponseDevice.equals("0")) {
							Toast.makeText(InformationCenterActivity.this, 
									"设备号重置操作成功。", Toast.LENGTH_LONG).show();
							child_value_array[0][3] = mDeviceNumberNew;
							preferences.edit().putString("APP_DEVICE_ID", mDeviceNumberNew).commit();
							
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
							
						} else if (mHttpResponseDevice.equals("1")) {
							Toast.makeText(InformationCenterActivity.this, 
									"用户名尚未注册，请先注册。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseDevice.equals("2")) {
							Toast.makeText(InformationCenterActivity.this, 
									"输入中存在服务器所不能处理的字符。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseDevice.equals("3")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号无效，为系统所未登记设备。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseDevice.equals("4")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的电话号码已存在，无法变更手机号。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseDevice.equals("5")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号已被注册，无法完成设备号变更操作号。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseDevice.equals("FAILMATCH")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号和车架号未能通过一致性验证，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
						} else {	
							Toast.makeText(InformationCenterActivity.this, 
									"服务器未能接受当前用户设备号重置操作，请返回重试。", Toast.LENGTH_LONG).show();
						}
						break;
					}
					
					case 20160229: // URI_USER, UserInfoModifyTemp (手机号)
					{	
						// This uses the same reply codes as the device case. On success only the
						// phone slot in the table changes; no preference is written.
						if (mHttpResponseMobile.equals("OK")) {
							Toast.makeText(InformationCenterActivity.this, 
									"手机号重置操作成功。", Toast.LENGTH_LONG).show();
							child_value_array[0][1] = mPhoneNumberNew;
							
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
							
						} else if (mHttpResponseMobile.equals("FAILMATCH")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的手机号未能通过一致性验证，请返回重新输入，如果还存在问题请联系售后支持。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseMobile.equals("0")) {
							Toast.makeText(InformationCenterActivity.this, 
									"手机号重置操作成功。", Toast.LENGTH_LONG).show();
							child_value_array[0][1] = mPhoneNumberNew;
							
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
							
						} else if (mHttpResponseMobile.equals("1")) {
							Toast.makeText(InformationCenterActivity.this, 
									"用户名尚未注册，请先注册。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseMobile.equals("2")) {
							Toast.makeText(InformationCenterActivity.this, 
									"输入中存在服务器所不能处理的字符。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseMobile.equals("3")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号无效，为系统所未登记设备。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseMobile.equals("4")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的电话号码已存在，无法变更手机号。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponseMobile.equals("5")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号已被注册，无法完成设备号变更操作号。", Toast.LENGTH_LONG).show();
						} else {	
							Toast.makeText(InformationCenterActivity.this, 
									"服务器未能接受当前用户手机号重置操作，请返回重试。", Toast.LENGTH_LONG).show();
						}
						break;
					}
					
					case 20151204: // URI_USER, UserInfoModifyTemp (密码)
					{	
						// On success the new password is saved to APP_USER_PASS. The password and
						// mobile dialogs check entered text against that key, so the new password
						// applies to later checks.
						if (mHttpResponsePass.equals("OK")) {
							Toast.makeText(InformationCenterActivity.this, 
									"新密码设置操作成功。", Toast.LENGTH_LONG).show();
							preferences.edit().putString("APP_USER_PASS", strNewPass).commit();
							
						} else if (mHttpResponsePass.equals("0")) {
							Toast.makeText(InformationCenterActivity.this, 
									"新密码设置操作成功。", Toast.LENGTH_LONG).show();
							preferences.edit().putString("APP_USER_PASS", strNewPass).commit();
												
						} else if (mHttpResponsePass.equals("1")) {
							Toast.makeText(InformationCenterActivity.this, 
									"用户名尚未注册，请先注册。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponsePass.equals("2")) {
							Toast.makeText(InformationCenterActivity.this, 
									"输入中存在服务器所不能处理的字符。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponsePass.equals("3")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号无效，为系统所未登记设备。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponsePass.equals("4")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的电话号码已存在，无法变更手机号。", Toast.LENGTH_LONG).show();
						} else if (mHttpResponsePass.equals("5")) {
							Toast.makeText(InformationCenterActivity.this, 
									"您所输入的设备号已被注册，无法完成设备号变更操作号。", Toast.LENGTH_LONG).show();
						} else {	
							Toast.makeText(InformationCenterActivity.this, 
									"服务器未能接受当前用户密码重置操作，请返回重试。", Toast.LENGTH_LONG).show();
						}
						break;
					}
				
					case 20090821: // URI_USER, GetUserInfoByUserNameTemp
					{
						// The reply is the user-info string followed by two appended fields.
						// Positions 0 to 3 are name, device, phone and frame number; positions 4
						// to 7 are model, purchase date, dealer and email. Trace "a,b,c,d" with
						// ",x,y" appended: it splits into six parts, so only the first four slots
						// change. "NULL" and "EXCEPTION" split into one part, and split drops
						// trailing empty strings, so the table is left alone.
						String[] strArray = mHttpResponse.split(",");  
						
						if (strArray.length > 3) {
							child_value_array[0][0] = strArray[0];
							child_value_array[0][3] = strArray[1];
							child_value_array[0][1] = strArray[2];
							child_value_array[0][4] = strArray[3];
							if (strArray.length > 7) {
								child_value_array[0][2] = strArray[7];
								child_value_array[0][5] = strArray[4];
								child_value_array[0][6] = strArray[5];
								child_value_array[0][7] = strArray[6];
							}
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
						}
						break;
					}
					
					default: {
						break;
					}
				}
			} catch (Throwable t) {
				
				
			}
		}
	};
	
	/**
	 * Makes up to three blocking SOAP calls in sequence on the background thread. The user-info
	 * call comes first, and its second field is the device number that keys the two URI_APP
	 * lookups.
	 */
	private class TaskGetUserInfo extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String response = "";
			String responseMove = "";
			String responseAlert = "";
			
			try {
				SSLConnection.allowAllSSL();
				
				String methodName="GetUserInfoByUserNameTemp";
				SoapObject soapObject = new SoapObject(
						"http://tempuri.org/", methodName);
				soapObject.addProperty("userName", strUserName);

				SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER12);
				// The request body is attached before the call. With dotNet set, ksoap2 encodes
				// the request in the form .NET services expect; the soapAction argument is passed
				// as null.
				envelope.bodyOut = soapObject;
	
				HttpTransportSE ht = 
					new HttpTransportSE(URI_USER);
				envelope.dotNet = true;

				ht.call(null, envelope);
				// A null response becomes "NULL" and any exception becomes "EXCEPTION". Neither
				// contains a comma, so both leave the table untouched in the handler.
				if (envelope.getResponse() != null) {
					SoapPrimitive result_sp = 
						(SoapPrimitive) envelope.getResponse();
					response = result_sp.toString().trim();
					
					
					String[] strArray = response.split(",");  
				    // The follow-up lookups run only when the reply has at least two fields, since
				    // strArray[1] is the device number sent as deviceN.
				    if (strArray.length > 1) {
						String methodNameMove="IsUnknownMovementSet";
						SoapObject soapObjectMove = new SoapObject(
								"http://tempuri.org/", methodNameMove);
						soapObjectMove.addProperty("deviceN", strArray[1]);
	
						SoapSerializationEnvelope envelopeMove = 
							new SoapSerializationEnvelope(SoapEnvelope.VER12);
						envelopeMove.bodyOut = soapObjectMove;
			
						HttpTransportSE htMove = 
							new HttpTransportSE(URI_APP);
						envelopeMove.dotNet = true;
		
						htMove.call(null, envelopeMove);
						// If either follow-up returns null, its slot in the combined string stays
						// empty.
						if (envelopeMove.getResponse() != null) {
							SoapPrimitive result_spMove = 
								(SoapPrimitive) envelopeMove.getResponse();
							responseMove = result_spMove.toString().trim();
						}
						
						String methodNameAlert="GetCarAlertInfoTemp";
						SoapObject soapObjectAlert = new SoapObject(
								"http://tempuri.org/", methodNameAlert);
						soapObjectAlert.addProperty("deviceN", strArray[1]);
	
						SoapSerializationEnvelope envelopeAlert = 
							new SoapSerializationEnvelope(SoapEnvelope.VER12);
						envelopeAlert.bodyOut = soapObjectAlert;
			
						HttpTransportSE htAlert = 
							new HttpTransportSE(URI_APP);
						envelopeAlert.dotNet = true;
		
						htAlert.call(null, envelopeAlert);
						if (envelopeAlert.getResponse() != null) {
							SoapPrimitive result_spAlert = 
								(SoapPrimitive) envelopeAlert.getResponse();
							responseAlert = result_spAlert.toString().trim();
						}
				    }
				    // The suffix is added even when no follow-up ran. For example, "abc" becomes
				    // "abc,,", which still splits into one part.
				    response += "," + responseMove + "," + responseAlert;
				    Log.d("DEMOLAB", response);
				} 
				else {
					response = "NULL";
				}
			} 
			catch (Exception e) {
			
				response = "EXCEPTION";
			}
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the main thread, so the field write and sendMessage happen in order before
			// the handler reads mHttpResponse.
			super.onPostExecute(result);

			mHttpResponse = result;
			Message message = new Message();
			message.what = 20090821;
			HttpActionHandler.sendMessage(message);
			
			return;
		}
	}
	
	/**
	 * Resends the whole record with only deviceNo replaced by mDeviceNumberNew. Every other field
	 * is taken from the current table.
	 */
	private class TaskUserDeviceModify extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String response = "";
			try {
				String methodName="UserInfoModifyTemp";
				SoapObject soapObject = new SoapObject(
						"http://tempuri.org/", methodName);
				// Field mapping from row 0: 0 is userName, 4 is carNo, 1 is simcardNo, 5 is
				// carType, 6 is purchuseDate, 7 is dealer and 2 is email. The request also carries
				// the stored password.
				soapObject.addProperty("userName", child_value_array[0][0]);
				soapObject.addProperty("password", strPassword);
				soapObject.addProperty("carNo", child_value_array[0][4]);
				soapObject.addProperty("deviceNo", mDeviceNumberNew);
				soapObject.addProperty("simcardNo", child_value_array[0][1]);
				soapObject.addProperty("carType", child_value_array[0][5]);
				soapObject.addProperty("purchuseDate", child_value_array[0][6]);
				soapObject.addProperty("dealer", child_value_array[0][7]);
				soapObject.addProperty("email", child_value_array[0][2]);

				SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER12);
				envelope.bodyOut = soapObject;
	
				HttpTransportSE ht = 
					new HttpTransportSE(URI_USER);
				envelope.dotNet = true;

				// The reply is passed on trimmed but otherwise untouched, so the handler sees the
				// service's own codes such as "0" to "5".
				ht.call(null, envelope);
				if (envelope.getResponse() != null) {
					SoapPrimitive result_sp = 
						(SoapPrimitive) envelope.getResponse();
					response = result_sp.toString().trim();
					Log.d("DEMOLAB", response);

				} else {
					response = "NULL";
				}
			} catch (Exception e) {
				response = "EXCEPTION";
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mHttpResponseDevice = result;
			Message message = new Message();
			message.what = 19770224;
			HttpActionHandler.sendMessage(message);
			
			return;
		}
	}
	
	/**
	 * Same request as the device change, except simcardNo carries mPhoneNumberNew and deviceNo
	 * comes from the table.
	 */
	private class TaskUserMobileModify extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String response = "";
			try {
				String methodName="UserInfoModifyTemp";
				SoapObject soapObject = new SoapObject(
						"http://tempuri.org/", methodName);
				// The password is strPassword, which the mobile dialog loads from APP_USER_PASS
				// just before it starts this task.
				soapObject.addProperty("userName", child_value_array[0][0]);
				soapObject.addProperty("password", strPassword);
				soapObject.addProperty("carNo", child_value_array[0][4]);
				soapObject.addProperty("deviceNo", child_value_array[0][3]);
				soapObject.addProperty("simcardNo", mPhoneNumberNew);
				soapObject.addProperty("carType", child_value_array[0][5]);
				soapObject.addProperty("purchuseDate", child_value_array[0][6]);
				soapObject.addProperty("dealer", child_value_array[0][7]);
				soapObject.addProperty("email", child_value_array[0][2]);

				SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER12);
				envelope.bodyOut = soapObject;
	
				HttpTransportSE ht = 
					new HttpTransportSE(URI_USER);
				envelope.dotNet = true;

				ht.call(null, envelope);
				if (envelope.getResponse() != null) {
					SoapPrimitive result_sp = 
						(SoapPrimitive) envelope.getResponse();
					response = result_sp.toString().trim();
					Log.d("DEMOLAB", response);

				} else {
					response = "NULL";
				}
			} catch (Exception e) {
				response = "EXCEPTION";
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mHttpResponseMobile = result;
			Message message = new Message();
			message.what = 20160229;
			HttpActionHandler.sendMessage(message);
			
			return;
		}
	}
	
	/**
	 * Same record again, with password replaced by strNewPass and all other fields taken unchanged
	 * from the table.
	 */
	private class TaskUserPassModify extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String response = "";
			try {
				String methodName="UserInfoModifyTemp";
				SoapObject soapObject = new SoapObject(
						"http://tempuri.org/", methodName);
				soapObject.addProperty("userName", child_value_array[0][0]);
				soapObject.addProperty("password", strNewPass);
				soapObject.addProperty("carNo", child_value_array[0][4]);
				soapObject.addProperty("deviceNo", child_value_array[0][3]);
				soapObject.addProperty("simcardNo", child_value_array[0][1]);
				soapObject.addProperty("carType", child_value_array[0][5]);
				soapObject.addProperty("purchuseDate", child_value_array[0][6]);
				soapObject.addProperty("dealer", child_value_array[0][7]);
				soapObject.addProperty("email", child_value_array[0][2]);

				SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER12);
				envelope.bodyOut = soapObject;
	
				HttpTransportSE ht = 
					new HttpTransportSE(URI_USER);
				envelope.dotNet = true;

				ht.call(null, envelope);
				if (envelope.getResponse() != null) {
					SoapPrimitive result_sp = 
						(SoapPrimitive) envelope.getResponse();
					response = result_sp.toString().trim();
					Log.d("DEMOLAB", response);

				} else {
					response = "NULL";
				}
			} catch (Exception e) {
				response = "EXCEPTION";
			}
			
			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// Posts 20151204, whose handler case saves strNewPass only after a success reply.
			mHttpResponsePass = result;
			Message message = new Message();
			message.what = 20151204;
			HttpActionHandler.sendMessage(message);
			
			return;
		}
	}
	
	/**
	 * Sends a request through HttpConnect with keep-alive and Accept headers. When the callback
	 * reports status 100 with no error, it decodes the bytes as UTF-8 into mHttpResponse and posts
	 * 20090821. That is the same handler path TaskGetUserInfo uses.
	 */
	private void httpTest_NOMORE(String url){
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connid,
					int connstatus) {

				switch (connstatus) {
				case 100: {
					try {
						String error = connect.getError();
						// Only a null error string counts as success. Any other status, or an
						// error, posts no message.
						if (error == null) {
							byte[] byteRecived = connect.getReciveByte();
							String strRecived = EncodingUtils.getString(byteRecived,"UTF-8");
							mHttpResponse = strRecived;
							Message message = new Message();
							message.what = 20090821;
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
		httpConnect.connect(head, null, 1, null,true);
	}
	
	/**
	 * Same pattern as httpTest_NOMORE, but the decoded body goes to mHttpResponseDelete and code
	 * 19760324 is posted.
	 */
	private void httpTestDelete_NOMORE(String url){
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connid,
					int connstatus) {

				switch (connstatus) {
				case 100: {
					try {
						String error = connect.getError();
						if (error == null) {
							byte[] byteRecived = connect.getReciveByte();
							String strRecived = EncodingUtils.getString(byteRecived,"UTF-8");
							mHttpResponseDelete = strRecived;
							Message message = new Message();
							message.what = 19760324;
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
		httpConnect.connect(head, null, 1, null,true);
	}
	
	/**
	 * Same pattern; the body goes to mHttpResponseDevice under code 19770224.
	 */
	private void httpTestDevice_NOMORE(String url){
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connid,
					int connstatus) {

				switch (connstatus) {
				case 100: {
					try {
						String error = connect.getError();
						if (error == null) {
							byte[] byteRecived = connect.getReciveByte();
							String strRecived = EncodingUtils.getString(byteRecived,"UTF-8");
							mHttpResponseDevice = strRecived;
							Message message = new Message();
							message.what = 19770224;
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
		httpConnect.connect(head, null, 1, null,true);
	}
	
	/**
	 * Same pattern; the body goes to mHttpResponseMobile under code 20160229.
	 */
	private void httpTestMobile_NOMORE(String url){
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connid,
					int connstatus) {

				switch (connstatus) {
				case 100: {
					try {
						String error = connect.getError();
						if (error == null) {
							byte[] byteRecived = connect.getReciveByte();
							String strRecived = EncodingUtils.getString(byteRecived,"UTF-8");
							mHttpResponseMobile = strRecived;
							Message message = new Message();
							message.what = 20160229;
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
		httpConnect.connect(head, null, 1, null,true);
	}
	
	/**
	 * Same pattern; the body goes to mHttpResponsePass under code 20151204.
	 */
	private void httpTestPass_NOMORE(String url){
		HttpRespond httpRespond = new HttpRespond() {
			@Override
			public void respond(HttpConnect connect, Object connid,
					int connstatus) {

				switch (connstatus) {
				case 100: {
					try {
						String error = connect.getError();
						if (error == null) {
							byte[] byteRecived = connect.getReciveByte();
							String strRecived = EncodingUtils.getString(byteRecived,"UTF-8");
							mHttpResponsePass = strRecived;
							Message message = new Message();
							message.what = 20151204;
							HttpActionHandler.sendMessage(message);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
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
		httpConnect.connect(head, null, 1, null,true);
	}
	
	/**
	 * Looks up the bottom-bar views, the list and the four action buttons, and wires the three
	 * dialog buttons plus the unregister confirmation. It must run after setContentView, or every
	 * lookup returns null.
	 */
	private void initView() {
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
		
		mListMessage = (ExpandableListView)findViewById(R.id.listMessage);
		mFlagPosition = 0;
		
		mButtonChangeDevice = (Button)findViewById(R.id.buttonChangeDevice);
		mButtonChangePassword = (Button)findViewById(R.id.buttonChangePassword);
		mButtonChangeMobilephone = (Button)findViewById(R.id.buttonChangeMobilephone);
		mButtonUnRegist = (Button)findViewById(R.id.buttonUnRegist);
		
		// Password flow: the old password must equal APP_USER_PASS, the new one must be non-empty,
		// and both new entries must match. strNewPass is set before execute because the background
		// task reads it.
		mButtonChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = getLayoutInflater();
				// layout is shared by all three dialogs. Each OK handler reads its EditTexts from
				// it when clicked, so it holds the view of the dialog most recently opened.
				layout = inflater.inflate(R.layout.password_in,
						(ViewGroup) findViewById(R.id.dialog_password));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						InformationCenterActivity.this);
				builder.setIcon(R.drawable.ic_launcher);  
				builder.setTitle("请输入更改前后的密码");  
				builder.setView(layout);  
				builder.setPositiveButton(R.string.button_ok,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
				            	preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
				    			preferences.getString("APP_USER_NAME", ""); 
				    			String strUserPassword  = preferences.getString("APP_USER_PASS", ""); 
				    			EditText mPass = (EditText)layout
		        						.findViewById(R.id.editTextPasswordOld);
				    			String mPassOld = mPass.getText().toString();	 
				    			if (mPassOld.equals(strUserPassword)) {
						    		EditText mPassNew = (EditText)layout
		        						.findViewById(R.id.editTextPasswordNewFirst);
						    		String strPassNew1 = mPassNew.getText().toString();
					    			EditText mPassNew2 = (EditText)layout
				        					.findViewById(R.id.editTextPasswordNewSecond);
					    			String strPassNew2 = mPassNew2.getText().toString();
				    			
					    			// The empty check runs before the match check, so two empty
					    			// entries produce the empty-password message, not the mismatch
					    			// message.
					    			if (strPassNew1.equals("")) {
					    				Toast.makeText(InformationCenterActivity.this, "密码不得为空!", 
									    			Toast.LENGTH_LONG).show();
					    			} else if (strPassNew1.equals(strPassNew2)) {
					    				strNewPass = strPassNew1;
					    				new TaskUserPassModify().execute();
		    							Toast.makeText(InformationCenterActivity.this, "重置密码请求已发送服务器处理，请稍候……", 
						    			Toast.LENGTH_LONG).show();
		    						} else {
						    			Toast.makeText(InformationCenterActivity.this, "您所前后两次所输入的新密码不一致，请确认后重试！", 
						    			Toast.LENGTH_LONG).show();
						    		}
				    			} else {
					    			Toast.makeText(InformationCenterActivity.this, "您所输入的旧密码不正确，请确认后重试！", 
					    			Toast.LENGTH_LONG).show();
				    			}
				            }  
				        });  
				builder.setNegativeButton(R.string.button_cancel,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
								Toast.makeText(InformationCenterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
				            }  
				        });  
				builder.create().show();
			}	
		});
		
		// Mobile flow: the entered password is checked against APP_USER_PASS, then the two new
		// numbers must be equal and non-empty. If they differ, no task runs and no message is
		// shown.
		mButtonChangeMobilephone.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = getLayoutInflater();
				layout = inflater.inflate(R.layout.mobilephone_in,
						(ViewGroup) findViewById(R.id.dialog_mobilephone));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						InformationCenterActivity.this);
				builder.setIcon(R.drawable.ic_launcher);  
				builder.setTitle("请输入更改后的手机号");  
				builder.setView(layout);  
				builder.setPositiveButton(R.string.button_ok,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
				            	EditText mPass = (EditText)layout
		        						.findViewById(R.id.editTextPassword);
				    			preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
				    			// Stored here because TaskUserMobileModify sends strPassword as
				    			// the password field.
				    			strPassword  = preferences.getString("APP_USER_PASS", ""); 
				    			if (mPass.getText().toString().equals(strPassword)) {
						    		EditText mPhoneNew = (EditText)layout
		        						.findViewById(R.id.editTextMobilephoneNewFirst);
						    		String strPhoneNew1 = mPhoneNew.getText().toString();
					    			EditText mPhoneNew2 = (EditText)layout
				        					.findViewById(R.id.editTextMobilephoneNewSecond);
					    			String strPhoneNew2 = mPhoneNew2.getText().toString();
				    			
					    			mPhoneNumberNew = strPhoneNew1;
					    			if (strPhoneNew1.equals("")) {
					    				Toast.makeText(InformationCenterActivity.this, "手机号不得为空!", 
									    			Toast.LENGTH_LONG).show();
					    			} else if (strPhoneNew1.equals(strPhoneNew2)) {
					    				String dealer = child_value_array[0][7];
						    			try {
						    				URLEncoder.encode(dealer, "utf-8");
						    			} catch (UnsupportedEncodingException e) {   
						    				e.printStackTrace();
						    			}
					    				new TaskUserMobileModify().execute();
		    							Toast.makeText(InformationCenterActivity.this, "重置请求已发送服务器处理，请稍候……", 
						    			Toast.LENGTH_LONG).show();
		    						} 
				    			} else {
					    			Toast.makeText(InformationCenterActivity.this, "您所输入的密码不正确，请确认后重试！", Toast.LENGTH_LONG).show();
				    			} 
				            }  
				        });  
				builder.setNegativeButton(R.string.button_cancel,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
								Toast.makeText(InformationCenterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
				            }  
				        });  
				builder.create().show();
			}	
		});
		
		// Device flow: the request is sent only if the dialog's password box equals a fixed
		// literal. The new device number is sent as typed, without an empty check.
		mButtonChangeDevice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = getLayoutInflater();
				layout = inflater.inflate(R.layout.device_number_in,
						(ViewGroup) findViewById(R.id.dialog));
				AlertDialog.Builder builder = new AlertDialog.Builder(
						InformationCenterActivity.this);
				builder.setIcon(R.drawable.ic_launcher);  
				builder.setTitle("请输入要重置的设备号");  
				builder.setView(layout);  
				builder.setPositiveButton(R.string.button_ok,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
				            	EditText mPass = (EditText)layout
		        						.findViewById(R.id.editTextPassword);
				    			if (mPass.getText().toString().equals("998137")) {
				    				// The stored password is loaded only after the literal check
				    				// passes, and only so it can be sent with the request.
				    				preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
				    				// 设备号变更请求需附带当前密码
				    				strPassword  = preferences.getString("APP_USER_PASS", ""); 						    		
					    			EditText mDeviceN = (EditText)layout
					    				.findViewById(R.id.editTextProductID);
					    			mDeviceNumberNew = mDeviceN.getText().toString();
					    			String dealer = child_value_array[0][7];
					    			try {
					    				URLEncoder.encode(dealer, "utf-8");
					    			} catch (UnsupportedEncodingException e) {   
					    				e.printStackTrace();
					    			}
					    			new TaskUserDeviceModify().execute();
						    		Toast.makeText(InformationCenterActivity.this, "重置请求已发送服务器处理，请稍候……", 
						    				Toast.LENGTH_LONG).show();	
			    				}else {
			    					Toast.makeText(InformationCenterActivity.this, "您所输入的动态口令不正确，返回重试！", 
			    							Toast.LENGTH_LONG).show();
			    				}
				            }  
				        });  
				builder.setNegativeButton(R.string.button_cancel,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
								Toast.makeText(InformationCenterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
				            }  
				        });  
				builder.create().show();
			}	
		});
		
		// Unregister asks for confirmation, then starts TaskUserInfoDelete. That task sends only
		// the user name held in row 0 of the table.
		mButtonUnRegist.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						InformationCenterActivity.this);
				builder.setIcon(R.drawable.ic_launcher);  
				builder.setTitle("您确定要注销当前用户吗？");  
				builder.setMessage("“确定”提交至服务器，“取消”返回。");
				builder.setPositiveButton(R.string.button_ok,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
			    			preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
			    				preferences.getString("APP_USER_PASS", "");
				    			String dealer = child_value_array[0][7];
				    			try {
				    				URLEncoder.encode(dealer, "utf-8");
				    			} catch (UnsupportedEncodingException e) {   
				    				e.printStackTrace();
				    			}
				    		new TaskUserInfoDelete().execute();
				    		Toast.makeText(InformationCenterActivity.this, "注销请求已发送服务器处理，请稍候……", 
				    				Toast.LENGTH_LONG).show();	
				            }  
				        });  
				builder.setNegativeButton(R.string.button_cancel,  
				        new DialogInterface.OnClickListener() {  
				            public void onClick(DialogInterface dialog,  
				                    int whichButton) {  
								Toast.makeText(InformationCenterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
				            }  
				        });  
				builder.create().show();
			}	
		});
	}
	
	/**
	 * Sends the user name from the table and collapses the reply into "OK" for "0" and "FAIL" for
	 * anything else. Null and exceptions become "NULL" and "EXCEPTION".
	 */
	private class TaskUserInfoDelete extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... params) {
			String response = "";

			try {
				SSLConnection.allowAllSSL();

				String methodName="UserInfoDeleteTemp";
				SoapObject soapObject = new SoapObject(
						"http://tempuri.org/", methodName);
				Log.d("DEMOLAB", child_value_array[0][0]);
				soapObject.addProperty("userName", child_value_array[0][0]);
				SoapSerializationEnvelope envelope = 
					new SoapSerializationEnvelope(SoapEnvelope.VER12);
				envelope.bodyOut = soapObject;
	
				HttpTransportSE ht = 
					new HttpTransportSE(URI_USER);
				envelope.dotNet = true;
				ht.call(null, envelope);
				if (envelope.getResponse() != null) {
					SoapPrimitive result_sp = 
						(SoapPrimitive) envelope.getResponse();
					// Only an exact "0" after trimming counts as success; for example, "1" becomes
					// FAIL.
					if (result_sp.toString().trim().equals("0")) {
						response = "OK";
					}
					else {
						response = "FAIL";
					}
					Log.d("DEMOLAB", response);
				} 
				else {
					response = "NULL";
				}
			} 
			catch (Exception e) {
			
				response = "EXCEPTION";
			} 

			return response;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			mHttpResponseDelete = result;
			Message message = new Message();
			message.what = 19760324;
			HttpActionHandler.sendMessage(message);
			
			return;
		}
	}
	
	
	
	/**
	 * Finishes this screen and opens HomePageActivity. REORDER_TO_FRONT brings an existing
	 * instance of that activity forward instead of stacking a new one.
	 */
	private FrameLayout.OnClickListener mListenerHome = 
			new FrameLayout.OnClickListener(){
				public void onClick(View v){
					finish();
					
					Intent intent=new Intent(InformationCenterActivity.this,HomePageActivity.class); 
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); 
					startActivity(intent);
				}
			};
			
			private FrameLayout.OnClickListener mListenerMessage = 
					new FrameLayout.OnClickListener(){
						// Each bottom-bar listener starts its target screen and then finishes this
						// one, so this screen is not left on the back stack.
						public void onClick(View v){
							Intent intent = new Intent();
							intent.setClass(InformationCenterActivity.this, LocationActivity.class);
							startActivity(intent);
							finish();
						}
					};

	private FrameLayout.OnClickListener mListenerRemoter = 
			new FrameLayout.OnClickListener(){
				public void onClick(View v){
					Intent intent = new Intent();
					intent.setClass(InformationCenterActivity.this, RemoterActivity.class);
					startActivity(intent);
					finish();
				}
			};
					
	private FrameLayout.OnClickListener mListenerDetector = 
	new FrameLayout.OnClickListener(){
		public void onClick(View v){
			Intent intent = new Intent();
			intent.setClass(InformationCenterActivity.this, DetectorActivity.class);
			startActivity(intent);
			finish();
		}
	};
	
	private FrameLayout.OnClickListener mListenerExit = 
			new FrameLayout.OnClickListener(){
				public void onClick(View v){
					// Exit asks for confirmation, then sets APP_LOGIN_STATUS to false before
					// leaving. The commit is synchronous, so the flag is on disk before the
					// process ends.
					AlertDialog.Builder builder = new AlertDialog.Builder(
							InformationCenterActivity.this);
					builder.setIcon(R.drawable.ic_launcher);  
					builder.setTitle(R.string.verify_before_exit_title);  
					builder.setMessage(R.string.verify_before_exit_message);  
					builder.setPositiveButton(R.string.button_ok,  
					        new DialogInterface.OnClickListener() {  
					            public void onClick(DialogInterface dialog,  
					                    int whichButton) {  
					            	
					            	preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
					            	
					                SharedPreferences.Editor editor = preferences.edit();  
					                editor.putBoolean("APP_LOGIN_STATUS", false);  
					                editor.commit();  
					            	
					                // Above API 7 (ECLAIR_MR1) it sends the user to the home
					                // screen and ends the process with System.exit. Older versions
					                // use ActivityManager.restartPackage instead.
					                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {			          	
					                	Intent startMain = new Intent(Intent.ACTION_MAIN);  
					                	startMain.addCategory(Intent.CATEGORY_HOME);  
					                	startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
					                	startActivity(startMain);  
					                	System.exit(0);  
					                } else {  
					                	ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);  
					                	am.restartPackage(getPackageName());  
					                }	
								}  
					        });  
					builder.setNegativeButton(R.string.button_cancel,  
					        new DialogInterface.OnClickListener() {  
					            public void onClick(DialogInterface dialog,  
					                    int whichButton) {  
				                	Toast.makeText(InformationCenterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
				            }  
					});  
					builder.create().show();
				}
			};
			
	private int mFlagPosition;
	
	private FrameLayout.OnClickListener mListenerViewAll = 
			new FrameLayout.OnClickListener(){
				public void onClick(View v){
					mFlagPosition = 0;
					((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
				}
			};
			
	private FrameLayout.OnClickListener mListenerViewNew = 
					new FrameLayout.OnClickListener(){
						public void onClick(View v){
							mFlagPosition = 1;
							((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
						}
					};
	
	private FrameLayout.OnClickListener mListenerViewOld = 
							new FrameLayout.OnClickListener(){
								public void onClick(View v){
									mFlagPosition = 2;	
									((BaseExpandableListAdapter) adapter).notifyDataSetChanged();
								}
							};	
							
	private FrameLayout.OnClickListener mListenerViewResfresh = 
									new FrameLayout.OnClickListener(){
										public void onClick(View v){
														
										}
									};
	
	/**
	 * Inflates the information_center menu; returning true makes it shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.information_center, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The settings item is consumed with no action. Any other item is passed to the
		// superclass.
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
