/*
 * Shows a device's alert history as a timeline grouped by date, with every group kept expanded,
 * and links to the app's other screens. A background SOAP call fetches the history for a time
 * window. Its result string is cached in mHttpResponse and passed by a Handler message to
 * readHttpResponse on the UI thread. readHttpResponse filters the cached string by the view mode
 * in mFlag, splits it into five parallel per-group lists, and rebuilds the list adapter from them
 * through getListData. The All, Today and Yesterday buttons only change mFlag and re-render the
 * cache, while Refresh fetches again.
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
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.util.EncodingUtils;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class AlerterActivity extends Activity
{
	private ExpandableListView mAlertMessageList;

	private Context mContext;
	private TimelineAdapter mTimelineAdapter;

	/**
	 * Five parallel lists indexed by group: the tag holds the year field, the title holds the
	 * month-day field, and each child list holds one entry per alert in that group. getListData
	 * reads them by the same index, so every rebuild must keep all five the same length and each
	 * group's three child lists the same length.
	 */
	private List<String> mListGroupTag;
	private List<String> mListGroupTitle;
	private List<ArrayList<String>> mListChildTitle;
	private List<ArrayList<String>> mListChildDetail;
	private List<ArrayList<Integer>> mListChildLogo;

	private TextView mTextViewMessageInfo;

	private FrameLayout mButtonHome;

	private LinearLayout mButtonMessage;
	private LinearLayout mButtonRemoter;
	private LinearLayout mButtonDetector;
	private LinearLayout mButtonExit;
	private ImageView mImageViewHome;
	private ImageView mImageViewMessage;
	private ImageView mImageViewRemoter;
	private ImageView mImageViewDetector;
	private ImageView mImageViewExit;
	private ImageButton mButtonViewAll;
	private ImageButton mButtonViewNew;
	private ImageButton mButtonViewOld;
	private ImageButton mButtonViewResfresh;

	private SharedPreferences preferences;
	private String strDeviceNo;
	/**
	 * Query window sent to the server. onCreate sets it to the last 48 hours and Refresh sets it
	 * to the last week; TaskGetAlertInfo reads both from its background thread.
	 */
	private Date fullStartDate;
	private Date fullEndDate;
	private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
	private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");

	/**
	 * Last result of TaskGetAlertInfo: the raw record string, or the marker FAIL or NULL. It is
	 * kept so the view-mode buttons can re-filter without another request. Before any reply it is
	 * empty, which renders as the no-alerts layout.
	 */
	private String mHttpResponse = "";
	/**
	 * View mode read by readHttpResponse: 0 shows all records, 1 only today's, 2 only yesterday's.
	 */
	private int mFlag = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_alerter);

		preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
		strDeviceNo = preferences.getString("APP_DEVICE_ID", "");

		//get new data from server

		fullEndDate = new Date();
		long startTime = fullEndDate.getTime();
		// getTime is in milliseconds, so subtracting 172800000 moves the start back 48 hours.
		startTime -= 172800000;
		fullStartDate = new Date(startTime);

		// Started before the views below are looked up. The result cannot reach readHttpResponse
		// before onCreate returns, because onPostExecute and the Handler message both run on the
		// main thread, which stays busy in this method until then.
		new TaskGetAlertInfo().execute();

		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				finish();
			}
		});

		initView();

		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);

		mContext = this;

		mAlertMessageList = (ExpandableListView) findViewById(R.id.listAlertMessage);

		// Placeholder content: a single group with one entry, shown until the first response is
		// rendered.
		mListGroupTag = new ArrayList<String>();
		mListGroupTag.add("----年");

		mListGroupTitle = new ArrayList<String>();
		mListGroupTitle.add("--月--日");

		mListChildTitle = new ArrayList<ArrayList<String>>();
		mListChildTitle.add(new ArrayList<String>());
		mListChildTitle.get(0).add("检测中");

		mListChildDetail = new ArrayList<ArrayList<String>>();
		mListChildDetail.add(new ArrayList<String>());
		mListChildDetail.get(0).add("[--:--]----");

		mListChildLogo = new ArrayList<ArrayList<Integer>>();
		mListChildLogo.add(new ArrayList<Integer>());
		mListChildLogo.get(0).add(R.drawable.alert_message_list_info);

		initmAlertMessageList();

		mTextViewMessageInfo.setText("0");

		mInformationCenter = (MagnetView) findViewById(R.id.magnetInformationCenter);
		mInformationCenter.setOnClickListener(mListenerInformationCenter);
	}

	/**
	 * Tapping the information-center tile only stops AlerterService; this screen stays open.
	 */
	private View.OnClickListener mListenerInformationCenter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intentService = new Intent(AlerterActivity.this, AlerterService.class);
			stopService(intentService);
		}
	};

	/**
	 * Calls readHttpResponse on the main thread when a message with id 20090821 arrives, the id
	 * onPostExecute sends after storing the result. Other ids are ignored.
	 */
	private Handler HttpActionHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				int msgId = msg.what;
				switch (msgId)
				{
				case 20090821:
					readHttpResponse();
					break;
				}
			}
			catch (Throwable th)
			{
			}
		}
	};

	@SuppressWarnings("unused")
	private void httpTest_NOMORE(String url)
	{
		HttpRespond httpRespond = new HttpRespond()
		{
			public void respond(HttpConnect connect, Object connId, int connStatus)
			{
				try
				{
					switch (connStatus)
					{
					case 100:

						// Text In
						String errorStr = connect.getError();
						if (errorStr == null)
						{
							byte b[] = connect.getReciveByte();
							String string = EncodingUtils.getString(b, "UTF-8");
							mHttpResponse = string;

							Message message = new Message();
							message.what = 20090821;
							HttpActionHandler.sendMessage(message);
						}
						break;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		};

		Object connID = new Object();

		URL urlObject = null;
		try
		{
			urlObject = new URL(url);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		HttpConnect httpConnect = new HttpConnect(urlObject, httpRespond, connID);

		Hashtable<String, String> head = new Hashtable<String, String>();
		head.put("Connection", "keep-alive");
		head.put("Accept", "*/*");

		int mode = 1;

		httpConnect.connect(head, null, mode, null, true);
	}

	/**
	 * Rebuilds the timeline from the cached mHttpResponse in two stages. First it narrows the
	 * string to the records allowed by mFlag. Then it picks one of three layouts (server failure,
	 * no alerts, or grouped records) and resets the adapter.
	 */
	private void readHttpResponse()
	{
		{
			int iCount = 0;
			String strHTTP = "";

			if (mFlag == 0)
			{
				strHTTP = mHttpResponse;
			}
			else if (mFlag == 1)
			{
				// Filtering applies only to real data. The FAIL, empty and NULL markers pass
				// through unchanged, so the failure or empty layout is still chosen. A record
				// matches when its year field followed by its date field equals today formatted as
				// yyyy年M月dd日, so only records whose fields use that same form can match. Matching
				// records are re-joined with ';'.
				if (!mHttpResponse.equals("FAIL") && !mHttpResponse.equals("") && !mHttpResponse.equals("NULL"))
				{
					Date dateToday = new Date();
					SimpleDateFormat sdfToday = new SimpleDateFormat("yyyy年M月dd日");
					String strToday = sdfToday.format(dateToday);

					String[] strArray = mHttpResponse.split(";");
					for (int i = 0; i < strArray.length; i++)
					{
						String[] strInfo = strArray[i].split("\\|");
						if (strToday.equals(strInfo[0] + strInfo[1]))
						{
							strHTTP += strArray[i] + ";";
						}
					}
					// Drops the trailing ';' left by the join. If nothing matched, strHTTP stays
					// empty and the no-alerts layout is used.
					if (strHTTP.endsWith(";"))
					{
						strHTTP = strHTTP.substring(0, strHTTP.length() - 1);
					}
				}
				else
				{
					strHTTP = mHttpResponse;
				}
			}

			else if (mFlag == 2)
			{
				if (!mHttpResponse.equals("FAIL") && !mHttpResponse.equals("") && !mHttpResponse.equals("NULL"))
				{
					Date dateToday = new Date();
					// Same filter as mode 1, but against the moment 24 hours earlier, which
					// formats as yesterday's date.
					dateToday = new Date(dateToday.getTime() - DateUtils.DAY_IN_MILLIS);
					SimpleDateFormat sdfToday = new SimpleDateFormat("yyyy年M月dd日");
					String strToday = sdfToday.format(dateToday);

					String[] strArray = mHttpResponse.split(";");
					for (int i = 0; i < strArray.length; i++)
					{
						String[] strInfo = strArray[i].split("\\|");
						if (strToday.equals(strInfo[0] + strInfo[1]))
						{
							strHTTP += strArray[i] + ";";
						}
					}
					if (strHTTP.endsWith(";"))
					{
						strHTTP = strHTTP.substring(0, strHTTP.length() - 1);
					}
				}
				else
				{
					strHTTP = mHttpResponse;
				}
			}

			// The counter starts at zero; only the grouped-records branch sets it to the record
			// count.
			mTextViewMessageInfo.setText("0");

			// FAIL comes from the background task, on an exception or a server reply of 3. It
			// produces one group dated now with a single could-not-read entry.
			if (strHTTP.equals("FAIL"))
			{
				Date dateToday = new Date();
				SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy年");
				SimpleDateFormat sdf_month_date = new SimpleDateFormat("M月dd日");
				SimpleDateFormat sdf_hour_minute = new SimpleDateFormat("HH时mm分");

				mListGroupTag = new ArrayList<String>();
				mListGroupTag.add(sdf_year.format(dateToday));

				mListGroupTitle = new ArrayList<String>();
				mListGroupTitle.add(sdf_month_date.format(dateToday));

				mListChildTitle = new ArrayList<ArrayList<String>>();
				mListChildTitle.add(new ArrayList<String>());
				mListChildTitle.get(0).add("暂时无法从服务器中读取数据");

				mListChildDetail = new ArrayList<ArrayList<String>>();
				mListChildDetail.add(new ArrayList<String>());
				mListChildDetail.get(0).add("[" + sdf_hour_minute.format(dateToday) + "]" + "确保网络正常，稍候重试");

				mListChildLogo = new ArrayList<ArrayList<Integer>>();
				mListChildLogo.add(new ArrayList<Integer>());
				mListChildLogo.get(0).add(R.drawable.alert_message_list_info);
			}

			else if (strHTTP.equals("") || strHTTP.equals("NULL"))
			{
				Date dateToday = new Date();
				// In yesterday mode the placeholder's header shows yesterday's date, and its time
				// shows the current time minus 24 hours.
				if (mFlag == 2)
				{
					dateToday = new Date(dateToday.getTime() - DateUtils.DAY_IN_MILLIS);
				}
				SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy年");
				SimpleDateFormat sdf_month_date = new SimpleDateFormat("M月dd日");
				SimpleDateFormat sdf_hour_minute = new SimpleDateFormat("HH时mm分");

				mListGroupTag = new ArrayList<String>();
				mListGroupTag.add(sdf_year.format(dateToday));

				mListGroupTitle = new ArrayList<String>();
				mListGroupTitle.add(sdf_month_date.format(dateToday));

				mListChildTitle = new ArrayList<ArrayList<String>>();
				mListChildTitle.add(new ArrayList<String>());
				mListChildTitle.get(0).add("系统正常，无报警信息");

				mListChildDetail = new ArrayList<ArrayList<String>>();
				mListChildDetail.add(new ArrayList<String>());
				mListChildDetail.get(0).add("[" + sdf_hour_minute.format(dateToday) + "]" + "未检测到任何异常信息");

				mListChildLogo = new ArrayList<ArrayList<Integer>>();
				mListChildLogo.add(new ArrayList<Integer>());
				mListChildLogo.get(0).add(R.drawable.alert_message_list_info);
			}
			else
			{
				Date dateToday = new Date();
				SimpleDateFormat sdf_year = new SimpleDateFormat("yyyy年");
				SimpleDateFormat sdf_month_date = new SimpleDateFormat("M月dd日");
				SimpleDateFormat sdf_hour_minute = new SimpleDateFormat("HH时mm分");

				// records are separated by ';', fields by '|': year|date|time|title|type|detail
				String[] strArray = strHTTP.split(";");
				// The first record opens group 0. Each later record joins the current group while
				// its year and date match the previous record, and opens a new group when they
				// change. Example: records A and B with the same year and date, then C with
				// another, give two groups: group 0 holds A and B, group 1 holds C, and the
				// counter shows 3. Because each record is compared only with the one before it,
				// the records must arrive ordered by date to get one group per day.
				String[] strInfo = strArray[0].split("\\|");
				String strDate = strInfo[0] + strInfo[1];
				{
					// Cleared in place while the other lists are replaced; either way each list
					// ends with exactly one group.
					mListGroupTag.clear();
					mListGroupTag.add(strInfo[0]);

					mListGroupTitle = new ArrayList<String>();
					mListGroupTitle.add(strInfo[1]);

					mListChildTitle = new ArrayList<ArrayList<String>>();
					mListChildTitle.add(new ArrayList<String>());
					mListChildTitle.get(iCount).add(strInfo[3]);

					mListChildDetail = new ArrayList<ArrayList<String>>();
					mListChildDetail.add(new ArrayList<String>());
					// The detail line is the time field in brackets followed by the detail field.
					// The type field only picks the icon.
					mListChildDetail.get(iCount).add("[" + strInfo[2] + "]" + strInfo[5]);

					mListChildLogo = new ArrayList<ArrayList<Integer>>();
					mListChildLogo.add(new ArrayList<Integer>());
					mListChildLogo.get(iCount).add(getAlertIcon(strInfo[4]));
				}

				for (int i = 1; i < strArray.length; i++)
				{
					strInfo = strArray[i].split("\\|");
					if (!strDate.equals(strInfo[0] + strInfo[1]))
					{
						strDate = strInfo[0] + strInfo[1];
						mListGroupTag.add(strInfo[0]);
						mListGroupTitle.add(strInfo[1]);
						mListChildTitle.add(new ArrayList<String>());
						mListChildDetail.add(new ArrayList<String>());
						mListChildLogo.add(new ArrayList<Integer>());

						iCount++;
					}

					mListChildTitle.get(iCount).add(strInfo[3]);
					mListChildDetail.get(iCount).add("[" + strInfo[2] + "]" + strInfo[5]);
					mListChildLogo.get(iCount).add(getAlertIcon(strInfo[4]));
				}

				// Counts records, not groups.
				mTextViewMessageInfo.setText(strArray.length + "");
			}

			// A fresh adapter is built from the lists each time, which also re-expands every
			// group.
			initmAlertMessageList();

			((BaseExpandableListAdapter) mAlertMessageList.getExpandableListAdapter()).notifyDataSetChanged();
		}
	}

	/**
	 * Maps a record's type field to an icon. SPEED, FENCE, MOTION and POWER each have their own
	 * drawable; every other value gets the info icon.
	 */
	private int getAlertIcon(String strType)
	{
		int iAlert = R.drawable.alert_message_list_info;
		if (strType.equals("SPEED"))
		{
			iAlert = R.drawable.alert_message_list_speed;
		}
		else if (strType.equals("FENCE"))
		{
			iAlert = R.drawable.alert_message_list_fencing;
		}
		else if (strType.equals("MOTION"))
		{
			iAlert = R.drawable.alert_message_list_move;
		}
		else if (strType.equals("POWER"))
		{
			iAlert = R.drawable.alert_message_list_power;
		}
		else
		{
			iAlert = R.drawable.alert_message_list_info;
		}

		return iAlert;
	}

	/**
	 * Replaces the adapter rather than updating it, then scrolls to the top and expands all
	 * groups.
	 */
	private void initmAlertMessageList()
	{
		mTimelineAdapter = new TimelineAdapter(mContext, getListData());

		mAlertMessageList.setAdapter(mTimelineAdapter);
		mAlertMessageList.setGroupIndicator(null);
		mAlertMessageList.setSelection(0);

		// Read once before expanding. With a fresh adapter every group is collapsed, so the item
		// count equals the group count; expanding a group would raise it.
		int groupCount = mAlertMessageList.getCount();
		for (int i = 0; i < groupCount; i++)
		{
			mAlertMessageList.expandGroup(i);
		}

		// Consuming group clicks stops the groups from collapsing.
		mAlertMessageList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener()
		{

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
			{
				return true;
			}
		});
	}

	/**
	 * Converts the parallel lists into entities for TimelineAdapter: one group entity per index
	 * and one child per alert, each marked finished. The group count comes from mListGroupTitle,
	 * so the other lists must be at least as long.
	 */
	private List<TimelineGroupEntity> getListData()
	{
		List<TimelineGroupEntity> groupList = new ArrayList<TimelineGroupEntity>();
		for (int i = 0; i < mListGroupTitle.size(); i++)
		{
			TimelineGroupEntity groupEntity = new TimelineGroupEntity();
			groupEntity.setGroupTitle(mListGroupTitle.get(i));
			groupEntity.setGroupTag(mListGroupTag.get(i));
			List<TimelineChildEntity> childList = new ArrayList<TimelineChildEntity>();
			for (int j = 0; j < mListChildTitle.get(i).size(); j++)
			{
				TimelineChildEntity childEntity = new TimelineChildEntity();
				childEntity.setChildTitle(mListChildTitle.get(i).get(j));
				childEntity.setChildDetail(mListChildDetail.get(i).get(j));
				childEntity.setChildLogo(mListChildLogo.get(i).get(j));
				childEntity.setIsfinished(true);
				childList.add(childEntity);
			}
			groupEntity.setChildList(childList);
			groupList.add(groupEntity);
		}
		return groupList;
	}

	/**
	 * Looks up the navigation and view-mode controls. The All button starts highlighted to match
	 * the initial mFlag of 0.
	 */
	private void initView()
	{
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

		mButtonViewAll = (ImageButton) findViewById(R.id.buttonViewAll);
		mButtonViewAll.setOnClickListener(mListenerViewAll);
		mButtonViewNew = (ImageButton) findViewById(R.id.buttonViewToday);
		mButtonViewNew.setOnClickListener(mListenerViewNew);
		mButtonViewOld = (ImageButton) findViewById(R.id.buttonViewYestoday);
		mButtonViewOld.setOnClickListener(mListenerViewOld);
		mButtonViewResfresh = (ImageButton) findViewById(R.id.buttonViewResfresh);
		mButtonViewResfresh.setOnClickListener(mListenerViewResfresh);
		mButtonViewAll.setImageResource(R.drawable.key_view_all_pressed);

		mTextViewMessageInfo = (TextView) findViewById(R.id.textViewMessageInfo);
	}

	/**
	 * Each view-mode listener sets mFlag, re-renders the cached response with no network call,
	 * then highlights only its own button.
	 */
	private View.OnClickListener mListenerViewAll = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mFlag = 0;

			readHttpResponse();

			cleanViewOptionImage();
			mButtonViewAll.setImageResource(R.drawable.key_view_all_pressed);
		}
	};
	private View.OnClickListener mListenerViewNew = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mFlag = 1;

			readHttpResponse();

			cleanViewOptionImage();
			mButtonViewNew.setImageResource(R.drawable.alerter_view_today_pressed);
		}
	};
	private View.OnClickListener mListenerViewOld = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			mFlag = 2;

			readHttpResponse();

			cleanViewOptionImage();
			mButtonViewOld.setImageResource(R.drawable.alerter_view_yestoday_pressed);
		}
	};

	/**
	 * Re-reads the device id and refetches with a one-week window, wider than the 48 hours used at
	 * startup. The current mFlag is kept, so the new data is still filtered by the selected mode.
	 */
	private View.OnClickListener mListenerViewResfresh = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
			strDeviceNo = preferences.getString("APP_DEVICE_ID", "");
			fullEndDate = new Date();
			long startTime = fullEndDate.getTime();
			startTime -= DateUtils.WEEK_IN_MILLIS;
			fullStartDate = new Date(startTime);
			new TaskGetAlertInfo().execute();

			Toast.makeText(AlerterActivity.this, "已向服务器发送数据获取请求", Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Calls the SOAP method GetErrorHistory and reduces the reply to one string: the record list,
	 * FAIL or NULL.
	 */
	private class TaskGetAlertInfo extends AsyncTask<Object, Integer, String>
	{
		protected String doInBackground(Object... params)
		{
			String strResult = "";

			try
			{
				SSLConnection.allowAllSSL();

				String methodName = "GetErrorHistory";

				SoapObject request = new SoapObject("http://tempuri.org/", methodName);

				// Both ends of the window are sent as yyyyMMddHHmm in the device's default time
				// zone.
				SimpleDateFormat FullDateFormat = new SimpleDateFormat("yyyyMMddHHmm");
				request.addProperty("deviceN", strDeviceNo);
				request.addProperty("startTime", FullDateFormat.format(fullStartDate));
				request.addProperty("endTime", FullDateFormat.format(fullEndDate));

				SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

				envelope.bodyOut = request;

				HttpTransportSE transport = new HttpTransportSE(URI_APP);

				// dotNet makes ksoap2 serialise the request in the form an ASP.NET service
				// expects.
				envelope.dotNet = true;

				transport.call(null, envelope);

				if (envelope.getResponse() != null)
				{
					SoapPrimitive soapResponse = (SoapPrimitive) envelope.getResponse();

					strResult = soapResponse.toString().trim();
					// A reply of 3 becomes FAIL and an empty reply becomes NULL. These are the
					// markers readHttpResponse checks for.
					if (strResult.equals("3"))
					{
						strResult = "FAIL";
					}
					else if (strResult.equals(""))
					{
						strResult = "NULL";
					}

					Log.d("DEMOLAB", strResult);

				}
				else
				{
					Log.d("DEMOLAB", "NULL");
					strResult = "NULL";
				}
			}
			catch (Exception e)
			{
				// Any exception, including network errors, becomes FAIL.
				Log.d("DEMOLAB", "EXCEPTION");
				strResult = "FAIL";
			}
			return strResult;
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);

			// The result is stored before the message is sent, so readHttpResponse, run by the
			// handler, reads the new value.
			mHttpResponse = result;
			Message message = new Message();
			message.what = 20090821;
			HttpActionHandler.sendMessage(message);
		}
	}

	private MagnetView mInformationCenter;

	private View.OnClickListener mListenerHome = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			finish();

			Intent intent = new Intent(AlerterActivity.this, HomePageActivity.class);
			// REORDER_TO_FRONT brings an existing home screen forward instead of creating another
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
		}
	};
	private View.OnClickListener mListenerMessage = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// The Message, Remoter and Detector buttons each open their screen and then finish
			// this one.
			Intent intent = new Intent();
			intent.setClass(AlerterActivity.this, LocationActivity.class);
			startActivity(intent);
			finish();
		}
	};
	private View.OnClickListener mListenerRemoter = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(AlerterActivity.this, RemoterActivity.class);
			startActivity(intent);
			finish();
		}
	};
	private View.OnClickListener mListenerDetector = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			Intent intent = new Intent();
			intent.setClass(AlerterActivity.this, DetectorActivity.class);
			startActivity(intent);
			finish();
		}
	};
	private View.OnClickListener mListenerExit = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(AlerterActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
			{ // 设置确定按钮
						public void onClick(DialogInterface dialog, int whichButton)
						{

							// Marks the user as logged out before leaving. commit writes
							// synchronously, so the flag is stored before the process ends.
							preferences = getSharedPreferences("APP_USER_INFO", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("APP_LOGIN_STATUS", false);
							editor.commit();

							// Above API level 7 this shows the launcher's home screen and ends the
							// process; older versions call ActivityManager.restartPackage instead.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
							{
								Intent startMain = new Intent(Intent.ACTION_MAIN);
								startMain.addCategory(Intent.CATEGORY_HOME);
								startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								startActivity(startMain);
								System.exit(0);
							}
							else
							{
								ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
								am.restartPackage(getPackageName());
							}

						}
					});
			builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
			{ // 设置取消按钮
						public void onClick(DialogInterface dialog, int whichButton)
						{
							Toast.makeText(AlerterActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
						}
					});
			builder.create().show();
		}
	};

	/**
	 * Resets the three view-mode buttons to their normal images before the caller highlights one.
	 * The Refresh button is left unchanged.
	 */
	private void cleanViewOptionImage()
	{
		mButtonViewAll.setImageResource(R.drawable.key_view_all_normal);
		mButtonViewNew.setImageResource(R.drawable.alerter_view_today_normal);
		mButtonViewOld.setImageResource(R.drawable.alerter_view_yestoday_normal);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.alert, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		// The settings item is consumed without any action.
		if (id == R.id.action_settings)
		{
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
