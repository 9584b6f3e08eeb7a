/*
 * Shows a one-tap vehicle diagnosis screen. On creation and on each refresh tap, it asks a SOAP
 * web service for the current car status of the device id kept in shared preferences. It then
 * fills a six-group expandable list, a health score and a battery wave gauge from the reply. The
 * background task stores the raw reply in mHttpResponse and posts a message to HttpActionHandler,
 * which parses it on the main thread, rewrites child_value_array and child_tip_array, and asks the
 * adapter to redraw. The adapter reads those arrays and the clicked-child position on every
 * redraw, so the arrays are the state shared between parsing and display.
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

public class DiagnoseKeyActivity extends Activity
{
    private final String URI_USER = GetServerUrl.host("https://203.0.113.1:9000/eMoss/user.asmx");
    /**
     * Endpoint used by TaskGetRealCarStatusInfo; the address is passed through GetServerUrl.host
     * before use.
     */
    private final String URI_APP  = GetServerUrl.host("https://203.0.113.1:9000/eMoss/AppControl.asmx");
    private WaterWaveView mWaterWaveView;
    private ImageView mImageViewHome ,
                      mImageViewMessage , mImageViewRemoter ,
                      mImageViewDetector, mImageViewExit;
    /**
     * mHttpResponse holds the last raw service reply. onPostExecute writes it just before sending
     * the message and the handler reads it, both on the main thread and in that order.
     */
    private TextView mHealthScore; private TextView mTip; private String mHttpResponse;
    /**
     * strDeviceNo is read from APP_USER_INFO and sent as the request parameter; it defaults to an
     * empty string when nothing is stored.
     */
    private SharedPreferences preferences; private String strDeviceNo;
    private FrameLayout mButtonHome;
    private LinearLayout mButtonMessage , mButtonRemoter ,
                          mButtonDetector, mButtonExit;
    private ImageButton mButtonViewResfresh;
    private ExpandableListView mListFDD;
    /**
     * A child_groupId and child_childId of -1 mean no child row is selected, so no row is
     * highlighted until the first child tap.
     */
    private int group_checked[] = new int[24]; private int child_groupId = -1; private int child_childId = -1;
    /**
     * Index 0 is the collapsed arrow and index 1 the expanded arrow, chosen in getGroupView from
     * the list's current state.
     */
    int group_state_array[] = {R.drawable.group_down , R.drawable.group_up};
    /**
     * The group arrays are parallel: position n of the logo, title and text arrays and of the
     * three child arrays all describe the same group, so each must keep six entries in the same
     * order.
     */
    private int group_logo_array[] = {R.drawable.key_list_miles   , R.drawable.key_list_shift    , R.drawable.key_list_motor,
                              R.drawable.key_list_battery , R.drawable.key_list_control  , R.drawable.key_list_diagnose};
    private String group_title_arry[] = {"行驶信息" ,"行车状态" , "电机状态" ,
                                 "电池状态" ,"控制器" , "故障诊断"};
    private String group_text_array[] = {"行驶时间与里程数"                       , "ACC、档位、加速踏板、刹车等的状态" , "电压、电流、温度、转速、扭矩、线速度" ,
                                 "电压、电流、电量"               , "控制器温度与加速踏板电压" , "智能仪器仪表故障"};
    /**
     * Row labels per group. getChildrenCount takes each group's row count from here, so the
     * matching rows of child_value_array and child_tip_array must be the same length, or
     * getChildView indexes past their ends.
     */
    private String child_text_array[][] = {{"车速"   ,"大计里程","小计里程" ,"运行时间"         },
                                   {"ACC钥匙" ,"前进档/倒挡/空档档位","刹车" ,"加速踏板" },
                                   {"相电压"  ,"相电流"       ,"扭矩"   ,"转速" ,"温度" },
                                   {"电压"    ,"电流"         ,"电量（SOC）"             },
                                   {"控制器工作状态","控制器温度"    ,"加速踏板电压"  },
                                   {"电机温度传感器","电机温度过高"    ,"电机编码器",
                                    "电机过流","电池过压"     ,"电池欠压" ,
                                    "主接触器过流","主接触器开路" ,"刹车制动开关"   ,
                                    "控制器信号故障","控制器温度过高","控制程序",
                                    "DC充电故障","GPS故障"                            }
                                   };
    /**
     * Values shown beside each label. They start as placeholders and are overwritten by the
     * handler on every parsable reply.
     */
    private String child_value_array[][] = {{"--KM/H" , "--KM" , "--KM" , "--天" },
                                    {"--" , "--" , "--" , "--"},
                                    {"--V" , "--A" , "--NM" , "--R/MIN" , "--℃"},
                                    {"--V" , "--A" , "--%"},
                                    {"SEQ" , "--℃" , "--V"},
                                    {"--" , "--" , "--" , "--" , "--" , "--" , "--" , "--" , "--" , "--" , "--" , "--" , "--" , "--"}
                                   };
    /**
     * Badge code per row: -1 shows no badge, while 0, 1 and 2 each pick a badge colour and symbol
     * in getChildView. Only group 5 (fault diagnosis) is ever changed by the handler, and the sum
     * of that row drives the health score.
     */
    private int child_tip_array[][] = {{-1,-1,-1,-1},
                               {-1,-1,-1,-1},
                               {-1,-1,-1,-1,-1},
                               {-1,-1,-1},
                               {-1,-1,-1},
                               {-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1}
                              };
    private LinearLayout layoutTitle;
    private boolean flagServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diagnose_key);
        // The device id must be read before the task starts, because doInBackground sends
        // strDeviceNo.
        preferences = getSharedPreferences("APP_USER_INFO" , MODE_PRIVATE); strDeviceNo = preferences.getString("APP_DEVICE_ID" , "");
        // Started before the views are found. This works because onPostExecute and the handler
        // message both run on the main thread, so they can only run after onCreate returns and
        // initView has filled the view fields.
        new TaskGetRealCarStatusInfo().execute();
        Button mButtonReturn = (Button)findViewById(R.id.buttonReturn);
        mButtonReturn.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                finish();
            }
        });
        // initView must run before setAdapter below, since getGroupView calls
        // mListFDD.isGroupExpanded and mListFDD is assigned there.
        initView();
        mButtonHome.setOnClickListener(mListenerHome);
        mButtonMessage.setOnClickListener(mListenerMessage);
        mButtonRemoter.setOnClickListener(mListenerRemoter);
        mButtonDetector.setOnClickListener(mListenerDetector);
        mButtonExit.setOnClickListener(mListenerExit);
        // Same list view as mListFDD, looked up again by the same id.
        ExpandableListView expandableListView = (ExpandableListView)findViewById(R.id.listFDD);
        // A null indicator hides the default group arrow; getGroupView draws its own up or down
        // icon instead.
        expandableListView.setGroupIndicator(null);
        expandableListView.setAdapter(adapter);
        expandableListView.setOnGroupClickListener(new OnGroupClickListener()
                                                   {
                                                       public boolean onGroupClick (ExpandableListView parent, View v, int groupPosition, long id)
                                                       {
                                                           group_checked[groupPosition] = group_checked[groupPosition] + 1;
                                                           ((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
                                                           // Returning false lets the list still expand or
                                                           // collapse the group itself after the redraw above.
                                                           return false;
                                                       }
                                                   }
                                                  );
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
                                                   {
                                                       public boolean onChildClick (ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
                                                       {
                                                           // Stores the tapped position so getChildView can
                                                           // highlight it. Only one position is kept, so the
                                                           // redraw removes the highlight from the previously
                                                           // tapped row.
                                                           child_groupId = groupPosition;
                                                           child_childId = childPosition;
                                                           ((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
                                                           return false;
                                                       }
                                                   }
                                                  );
        // Title bar whose background the handler turns grey when the reply is historical data.
        layoutTitle = (LinearLayout)findViewById(R.id.layoutTitle);
    }
    private void httpTest_NOMORE(String actionURI)
    {
        HttpRespond mHttpRespond = new HttpRespond()
        {
            public void respond(HttpConnect httpConnect , Object connID , int status)
            {
                switch(status)
                {
                    case 100:
                        String recive = null;
                        try
                        {
                            String error = httpConnect.getError();
                            if (error != null)
                            {
                                return;
                            }
                            recive = EncodingUtils.getString(httpConnect.getReciveByte(), "UTF-8");
                            mHttpResponse = recive;
                            Message msg = new Message();
                            msg.what = MSG_HTTP_ACTION_CAR_STATUS_GET;
                            HttpActionHandler.sendMessage(msg);
                        }
                        catch(Exception e)
                        {
                            e.printStackTrace();
                        }
                    break;
                }
            }
        };
        Object connID = new Object();
        URL httpURL = null;
        try
        {
            httpURL = new URL(actionURI);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        HttpConnect httpConnection = new HttpConnect(httpURL , mHttpRespond, connID);
        Hashtable<String, String> head = new Hashtable<String, String>();
        head.put("Connection", "keep-alive");
        head.put("Accept"    , "*/*"       );
        httpConnection.connect(head , null , 1 , null , true);
    }
    /**
     * Maps the controller state code from field 22 to a text label. Codes "1" through "6" each
     * have a fixed label, and any other code gives 异常.
     */
    private String controllerSEQ(String strCode)
    {
        String strStatus ="";
        if(strCode.equals("1"))
        {
            strStatus = "开始工作";
        }
        else if(strCode.equals("2"))
        {
            strStatus = "待机";
        }
        else if(strCode.equals("3"))
        {
            strStatus = "输出";
        }
        else if(strCode.equals("4"))
        {
            strStatus = "Roll模式";
        }
        else if(strCode.equals("5"))
        {
            strStatus = "输出停止";
        }
        else if(strCode.equals("6"))
        {
            strStatus = "故障";
        }
        else
        {
            strStatus = "异常";
        }
        return strStatus;
    }
    /**
     * Message code shared by the sender in onPostExecute and the switch in the handler; only
     * equality between the two matters.
     */
    private final int MSG_HTTP_ACTION_CAR_STATUS_GET = 20160226;
    /**
     * Created without an explicit looper while the activity is constructed on the main thread, so
     * parsing and all view updates here run on the UI thread.
     */
    private Handler HttpActionHandler = new Handler()
    {
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            try
            {
                switch (msg.what)
                {
                    case MSG_HTTP_ACTION_CAR_STATUS_GET:
                        // The expected reply is a status word, a pipe, then comma-separated
                        // fields. The task's "NULL" and "EXCEPTION" markers have no OK or FAIL
                        // status word and fall to the toast at the end. An OK or FAIL reply with
                        // no pipe throws on strStatus[1] and reaches the same toast through the
                        // catch-all.
                        String strStatus[] = mHttpResponse.split("\\|");
                        if (strStatus[0].equals("FAIL") || strStatus[0].equals("OK"))
                        {
                            String strArray[] = strStatus[1].split(",");
                            // At least 40 fields are required because index 39 (total mileage) is
                            // the highest one read. Shorter lists only show the toast and leave
                            // the screen unchanged.
                            if (strArray.length >= 40)
                            {
                                // The whole raw reply, including the status word, is saved as
                                // APP_CAR_STATUS before any field is parsed, so it stays stored
                                // even if parsing below throws.
                                preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE); SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("APP_CAR_STATUS", mHttpResponse); editor.commit();
                                // Field 16 is the ACC key flag. "0" means key off: only mileage
                                // (39 total, 34 trip) and battery charge (31) are shown, and every
                                // other row is blanked.
                                if(strArray[16].equals("0"))
                                {
                                    child_value_array[0][0] = "-"; child_value_array[0][1] = strArray[39] + "KM"; child_value_array[0][2] = strArray[34] + "KM"; child_value_array[0][3] = "--";
                                    child_value_array[1][0] = "关"; child_value_array[1][1] = "--"  ; child_value_array[1][2] =  "--"  ; child_value_array[1][3] = "--";
                                    child_value_array[2][0] = "--" ; child_value_array[2][1] = "--" ; child_value_array[2][2] = "--"; child_value_array[2][3] = "--" ; child_value_array[2][4] = "-";
                                    child_value_array[3][0] = "--" ; child_value_array[3][1] = "--" ; child_value_array[3][2] = strArray[31] + "%";
                                    // Field 31 is a whole-number percent, so "76" gives 0.76 for
                                    // the gauge. A non-integer throws NumberFormatException, which
                                    // the catch-all turns into the toast after the earlier cells
                                    // have already been rewritten.
                                    float value = (float)Integer.parseInt(strArray[31]) / 100;
                                    mWaterWaveView.setmWaterLevel(value, strArray[31] + "%", "电量", getResources().getColor(R.color.diagnose_background));
                                    child_value_array[4][0] = "--"; child_value_array[4][1] = "--" ; child_value_array[4][2] = "--";
                                    child_value_array[5][0] = "--"; child_value_array[5][1]  = "--" ; child_value_array[5][2]  = "--" ; child_value_array[5][3]   = "--" ;
                                    child_value_array[5][4] = "--"; child_value_array[5][5]  = "--" ; child_value_array[5][6]  = "--" ; child_value_array[5][7]   = "--" ;
                                    child_value_array[5][8] = "--"; child_value_array[5][9]  = "--" ; child_value_array[5][10] = "--" ; child_value_array[5][11]  = "--" ;
                                    child_value_array[5][12]= "--"; child_value_array[5][13] = "--" ;
                                    // Resetting all fault badges to -1 hides them and makes their
                                    // sum -14, which the clamp below turns into a score of 100.
                                    child_tip_array[5][0] = -1; child_tip_array[5][1] = -1; child_tip_array[5][2] = -1; child_tip_array[5][3] = -1;
                                    child_tip_array[5][4] = -1; child_tip_array[5][5] = -1; child_tip_array[5][6] = -1; child_tip_array[5][7] = -1;
                                    child_tip_array[5][8] = -1; child_tip_array[5][9] = -1; child_tip_array[5][10] = -1; child_tip_array[5][11] = -1;
                                    child_tip_array[5][12] = -1; child_tip_array[5][13] = -1;
                                }
                                else
                                {
                                    // Key on: field 0 is speed, 39 and 34 are total and trip
                                    // mileage, and 29 and 30 give the run time in hours and
                                    // minutes.
                                    child_value_array[0][0] = strArray[0] + "KM/H"; child_value_array[0][1] = strArray[39] + "KM"; child_value_array[0][2] = strArray[34] + "KM"; child_value_array[0][3] = strArray[29] + "小时" + strArray[30] + "分钟";
                                    // The gear cell joins the word of each non-zero flag among
                                    // fields 18, 19 and 21. For example, 18 = "1" with the others
                                    // "0" gives 前进, and all zero gives an empty cell. Field 20
                                    // drives the brake row and field 17 the accelerator row.
                                    child_value_array[1][0] = strArray[16].equals("0")?"关":"开"; child_value_array[1][1] = (strArray[18].equals("0")?"":"前进") + (strArray[19].equals("0")?"":"倒档") + (strArray[21].equals("0")?"":"空档"); child_value_array[1][2] = strArray[20].equals("0") ? "关闭" : "启动"; child_value_array[1][3] = strArray[17].equals("0") ? "关闭" : "启动";
                                    // Motor row: 35 is voltage, 36 current, 32 torque, 24 speed
                                    // and 27 temperature. Battery row: 25 is voltage, 33 current
                                    // and 31 charge.
                                    child_value_array[2][0] = strArray[35] + "V"; child_value_array[2][1] = strArray[36] + "A"; child_value_array[2][2] = strArray[32] + "NM"; child_value_array[2][3] = strArray[24] + "R/MIN"; child_value_array[2][4] = strArray[27] + "℃";
                                    child_value_array[3][0] = strArray[25] + "V"; child_value_array[3][1] = strArray[33] + "A"; child_value_array[3][2] = strArray[31] + "%";
                                    float value = (float)Integer.parseInt(strArray[31]) / 100;
                                    // A FAIL reply draws the gauge in grey to mark data that is
                                    // not live; an OK reply uses the screen colour.
                                    if(strStatus[0].equals("FAIL"))
                                    {
                                        mWaterWaveView.setmWaterLevel(value, strArray[31] + "%", "电量", Color.GRAY);
                                    }
                                    else
                                    {
                                        mWaterWaveView.setmWaterLevel(value, strArray[31] + "%", "电量", getResources().getColor(R.color.diagnose_background));
                                    }
                                    // Controller row: field 22 is translated by controllerSEQ, 26
                                    // is temperature and 28 is pedal voltage.
                                    child_value_array[4][0] = controllerSEQ(strArray[22]); child_value_array[4][1] = strArray[26] + "℃"; child_value_array[4][2] = strArray[28] + "V";
                                    // Fault rows read fields 1 to 14 in a non-sequential order:
                                    // row 0 from 8, row 1 from 9, row 2 from 7, row 3 from 2, and
                                    // so on. "0" means normal and any other value a fault. The
                                    // same order is repeated for child_tip_array below, so the two
                                    // mappings must change together.
                                    child_value_array[5][0] = strArray[8].equals("0")  ? "正常" : "故障"; child_value_array[5][1] = strArray[9].equals("0")  ? "正常" : "故障"; child_value_array[5][2] = strArray[7].equals("0")  ? "正常" : "故障"; child_value_array[5][3] = strArray[2].equals("0") ? "正常" : "故障"; child_value_array[5][4] = strArray[3].equals("0")  ? "正常" : "故障";
                                    child_value_array[5][5] = strArray[5].equals("0")  ? "正常" : "故障"; child_value_array[5][6] = strArray[4].equals("0")  ? "正常" : "故障"; child_value_array[5][7] = strArray[11].equals("0") ? "正常" : "故障"; child_value_array[5][8] = strArray[6].equals("0")  ? "正常" : "故障"; child_value_array[5][9] = strArray[1].equals("0")  ? "正常" : "故障";
                                    child_value_array[5][10]= strArray[10].equals("0") ? "正常" : "故障"; child_value_array[5][11]= strArray[13].equals("0") ? "正常" : "故障"; child_value_array[5][12]= strArray[12].equals("0") ? "正常" : "故障"; child_value_array[5][13]= strArray[14].equals("0") ? "正常" : "故障";
                                    // A normal row gets tip 0 and a faulty row tip 1. These same
                                    // values are summed below as the fault count.
                                    child_tip_array[5][0] = strArray[8].equals("0")  ? 0 : 1; child_tip_array[5][1] = strArray[9].equals("0")  ? 0 : 1; child_tip_array[5][2] = strArray[7].equals("0")  ? 0 : 1; child_tip_array[5][3] = strArray[2].equals("0")  ? 0 : 1;
                                    child_tip_array[5][4] = strArray[3].equals("0")  ? 0 : 1; child_tip_array[5][5] = strArray[5].equals("0")  ? 0 : 1; child_tip_array[5][6] = strArray[4].equals("0")  ? 0 : 1; child_tip_array[5][7] = strArray[11].equals("0")  ? 0 : 1;
                                    child_tip_array[5][8] = strArray[6].equals("0")  ? 0 : 1; child_tip_array[5][9] = strArray[1].equals("0")  ? 0 : 1; child_tip_array[5][10] = strArray[10].equals("0") ? 0 : 1; child_tip_array[5][11] = strArray[13].equals("0") ? 0 : 1;
                                    child_tip_array[5][12] = strArray[12].equals("0") ? 0 : 1; child_tip_array[5][13] = strArray[14].equals("0") ? 0 : 1;
                                }
                                // The health score is 100 minus 5 per fault. For example, 3 faulty
                                // rows sum to 3 and show 85, and all 14 faulty show 30.
                                int faultCode = 0;
                                for(int i = 0 ; i < child_tip_array[5].length ; i ++)
                                {
                                    faultCode = faultCode + child_tip_array[5][i];
                                }
                                // Only the key-off branch can make the sum negative (fourteen -1
                                // values), so this clamp yields a score of 100 there.
                                if(faultCode < 0)
                                {
                                    faultCode = 0;
                                }
                                mHealthScore.setText(String.valueOf(100 - faultCode * 5));
                                ((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
                                // The grey title and history notice appear only for FAIL with key
                                // flag "1". Every other case, including FAIL with the key off,
                                // shows the normal title and the live-data toast.
                                if(strStatus[0].equals("FAIL") && strArray[16].equals("1"))
                                {
                                    mTip.setText("一键诊断[历史数据]"); layoutTitle.setBackgroundColor(Color.GRAY);
                                    Toast.makeText(DiagnoseKeyActivity.this, "GPS设备不在线，返回最近车身数据！", Toast.LENGTH_LONG).show();
                                }
                                else
                                {
                                    mTip.setText("一键诊断"); layoutTitle.setBackgroundColor(getResources().getColor(R.color.diagnose_background));
                                    Toast.makeText(DiagnoseKeyActivity.this, "GPS设备已返回实时数据，已更新！", Toast.LENGTH_LONG).show();
                                }
                            }
                            else
                            {
                                Toast.makeText(DiagnoseKeyActivity.this, "GPS设备不在线，或者返回实时数据无法解析！", Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(DiagnoseKeyActivity.this, "GPS设备不在线，或者返回实时数据无法解析！", Toast.LENGTH_LONG).show();
                        }
                    break;
                    default:
                    break;
                }
            }
            catch(Throwable e) { Toast.makeText(DiagnoseKeyActivity.this, "GPS设备不在线，或者返回实时数据无法解析！", Toast.LENGTH_LONG).show(); }
        }
    };
    private OnClickListener mListenerHome = new OnClickListener()
    {
        public void onClick(View v)
        {
            // finish only schedules the close, so the startActivity below still runs.
            finish();
            Intent intent = new Intent(DiagnoseKeyActivity.this , HomePageActivity.class);
            //Bring an existing home activity to the front instead of creating a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(intent);
        }
    };
    private OnClickListener mListenerMessage = new OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent();
            //Configuring the Component through Intent.
            intent.setClass(DiagnoseKeyActivity.this, LocationActivity.class);
            //Using the Initialized intent to create new activity.
            startActivity(intent);
            // Closing this screen after starting the next one keeps it off the back stack, so Back
            // does not return here; the remoter and detector buttons do the same.
            finish();
        }
    };
    private OnClickListener mListenerRemoter = new OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent();
            //Configuring the Component through Intent.
            intent.setClass(DiagnoseKeyActivity.this, RemoterActivity.class);
            //Using the Initialized intent to create new activity.
            startActivity(intent);
            finish();
        }
    };
    private OnClickListener mListenerDetector = new OnClickListener()
    {
        public void onClick(View v)
        {
            Intent intent = new Intent();
            //Configuring the Component through Intent.
            intent.setClass(DiagnoseKeyActivity.this, DetectorActivity.class);
            //Using the Initialized intent to create new activity.
            startActivity(intent);
            finish();
        }
    };

    private OnClickListener mListenerExit = new OnClickListener()
    {
        public void onClick(View v)
        {
            // Exit asks for confirmation first. Only the positive button clears APP_LOGIN_STATUS
            // and leaves the app; the negative button just shows a toast.
            AlertDialog.Builder builder = new AlertDialog.Builder(DiagnoseKeyActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.verify_before_exit_title);
            builder.setMessage(R.string.verify_before_exit_message);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener()
            {
                public void onClick (DialogInterface dialog, int whichButton)
                {
                    //Gets the SharedPreferences instance named "APP_USER_INFO".
                    preferences = getSharedPreferences ( "APP_USER_INFO" , MODE_PRIVATE );
                    //Stores data in preference.
                    SharedPreferences.Editor editor = preferences.edit();
                    //Sets a Boolean value.
                    editor.putBoolean("APP_LOGIN_STATUS" , false);
                    //Commits your edits.
                    editor.commit();
                    //Exit the application according to the different versions.
                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
                    {
                        //Defines an Intent.
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        //Specifies the Activity.
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        //Start the home screen in a new task.
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        //Start new activity.
                        startActivity(startMain);
                        //Exit the program
                        System.exit(0);
                    }
                    else
                    {
                        //Exit the program.
                        ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
                        am.restartPackage(getPackageName());
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int whichButton)
                {
                    //Shows the operation cancel.
                    Toast.makeText(DiagnoseKeyActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        }
    };
    private OnClickListener mListenerViewResfresh = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Re-reads the device id so a value stored since onCreate is sent. Each tap starts a
            // new task, and the toast appears at once, before any reply arrives.
            preferences = getSharedPreferences("APP_USER_INFO" , MODE_PRIVATE); strDeviceNo = preferences.getString("APP_DEVICE_ID" , "");
            new TaskGetRealCarStatusInfo().execute();
            Toast.makeText(DiagnoseKeyActivity.this, "已向服务器发送请求，返回数据后将刷新诊断结果。", Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Finds the status texts, bottom buttons, gauge, refresh button and list. It must run before
     * setAdapter and before any reply is handled, because both use these fields.
     */
    private void initView()
    {
        mHealthScore = (TextView)findViewById(R.id.textViewHealthScore); mTip = (TextView)findViewById(R.id.textViewTitle);
        mButtonHome = (FrameLayout)findViewById(R.id.buttonHome); mImageViewHome = (ImageView)findViewById(R.id.imageViewHome);
        mButtonMessage = (LinearLayout)findViewById(R.id.buttonMessage); mImageViewMessage = (ImageView)findViewById(R.id.imageViewMessage);
        mButtonRemoter = (LinearLayout)findViewById(R.id.buttonRemoter); mImageViewRemoter = (ImageView)findViewById(R.id.imageViewRemoter);
        mButtonDetector = (LinearLayout)findViewById(R.id.buttonDetector); mImageViewDetector = (ImageView)findViewById(R.id.imageViewDetector);
        mButtonExit = (LinearLayout)findViewById(R.id.buttonExit); mImageViewExit = (ImageView)findViewById(R.id.imageViewExit);
        mWaterWaveView = (WaterWaveView) findViewById(R.id.meterSoc);
        // The level is set to 0.5, the wave is started, and the level is then set to 1, so the
        // gauge shows 100% until the first reply replaces it.
        mWaterWaveView.setmWaterLevel(0.5f, "50%", "电量", getResources().getColor(R.color.diagnose_background));
        mWaterWaveView.startWave();
        mWaterWaveView.setmWaterLevel(1, "100%", "电量", getResources().getColor(R.color.diagnose_background));
        mButtonViewResfresh = (ImageButton) findViewById(R.id.buttonViewResfresh);mButtonViewResfresh.setOnClickListener(mListenerViewResfresh);
        mListFDD = (ExpandableListView)findViewById(R.id.listFDD);
    }
    /**
     * Created as a field initializer, so it already exists when onCreate calls setAdapter. It
     * holds no data of its own and reads the parallel arrays on every call.
     */
    final ExpandableListAdapter adapter = new BaseExpandableListAdapter()
    {
        public int getGroupCount()
        {
            // The group count comes from group_text_array, so it is six unless the arrays change.
            return group_text_array.length;
        }
        public Object getGroup(int groupPosition)
        {
            return group_text_array[groupPosition];
        }
        public long getGroupId(int groupPosition)
        {
            // Positions serve as ids. The groups and rows never reorder, which is why hasStableIds
            // can return true.
            return groupPosition;
        }
        public int getChildrenCount(int groupPosition)
        {
            return child_text_array[groupPosition].length;
        }
        public Object getChild(int groupPosition, int childPosition)
        {
            return child_text_array[groupPosition][childPosition];
        }
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }
        public boolean hasStableIds()
        {
            return true;
        }
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            // Inflates a fresh row on every call from the group layout, then fills it by
            // groupPosition from the parallel arrays.
            View view = RelativeLayout.inflate(getBaseContext() , R.layout.list_fdd_group , null);
            ImageView group_logo = (ImageView) view.findViewById(R.id.group_logo);
            TextView group_title = (TextView) view.findViewById(R.id.group_title);
            TextView group_text  = (TextView) view.findViewById(R.id.group_text);
            ImageView group_state= (ImageView) view.findViewById(R.id.group_state);
            group_logo.setBackgroundResource(group_logo_array[groupPosition]);
            group_title.setText(group_title_arry[groupPosition]);
            group_text.setText(group_text_array[groupPosition]);
            // The arrow follows the list's current expanded state for this group.
            if(mListFDD.isGroupExpanded(groupPosition))
            {
                group_state.setBackgroundResource(group_state_array[1]);
            }
            else
            {
                group_state.setBackgroundResource(group_state_array[0]);
            }
            return view;
        }
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
        {
            View view = RelativeLayout.inflate(getBaseContext() , R.layout.list_fdd_child , null);
            TextView child_text  = (TextView) view.findViewById(R.id.child_text);
            TextView child_value = (TextView) view.findViewById(R.id.child_value);
            child_text.setText(child_text_array[groupPosition][childPosition]);
            // The value cell comes from child_value_array at the same position as its label,
            // followed by four trailing spaces.
            child_value.setText(child_value_array[groupPosition][childPosition] + "    ");
            // Only the single stored child position is highlighted; with the initial -1 values, no
            // row matches.
            if(child_groupId == groupPosition && child_childId == childPosition)
            {
                view.setBackgroundColor(0xff66cd00);
            }
            else
            {
                view.setBackgroundColor(Color.TRANSPARENT);
            }
            // A new badge is attached to the value text for every row, but it is shown only for
            // tip codes 0, 1 and 2, so rows with -1 get none.
            BadgeView badge = new BadgeView(DiagnoseKeyActivity.this, child_value);
            badge.setTextSize(10);
            if(child_tip_array[groupPosition][childPosition] == 0)
            {
                badge.setBackgroundColor(0xaa66cd00);
                badge.setText("v");
                badge.show();
            }
            else if(child_tip_array[groupPosition][childPosition] == 1)
            {
                badge.setBackgroundColor(0xaaff3030);
                badge.setText("i");
                badge.show();
            }
            else if(child_tip_array[groupPosition][childPosition] == 2)
            {
                badge.setBackgroundColor(0xaaffd700);
                badge.setText("!");
                badge.show();
            }
            return view;
        }
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            // Children must be selectable so that onChildClick fires and the highlight can move.
            return true;
        }
    };
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Adds the items from the diagnose_key menu resource to the options menu.
        getMenuInflater().inflate(R.menu.diagnose_key, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id == R.id.action_settings)
        {
            // The settings item is consumed without any action; other items go to the base class.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    protected void onDestroy()
    {
        // Stops the wave animation before the view reference is dropped, and only then lets the
        // base class finish destruction.
        mWaterWaveView.stopWave();
        mWaterWaveView = null;
        super.onDestroy();
    }
    //访问WebService服务类
    private class TaskGetRealCarStatusInfo extends AsyncTask<Object, Integer, String>
    {
        /**
         * Runs off the main thread. It builds a SOAP 1.2 request for GetRealCarStatusInfoTemp with
         * the device id as deviceN, posts it with a 36000 ms timeout, and returns the trimmed text
         * reply. It never throws: a null response gives "NULL", and any exception, including a
         * response that is not a primitive, gives "EXCEPTION". The handler reports both with the
         * unparseable-data toast.
         */
        @Override
        protected String doInBackground(Object... obj)
        {
            String strResult = "";
            try
            {
                SSLConnection.allowAllSSL();
                String strMethodName = "GetRealCarStatusInfoTemp";
                SoapObject soapObject = new SoapObject("http://tempuri.org/",strMethodName);
                soapObject.addProperty("deviceN",strDeviceNo);
                SoapSerializationEnvelope soapEnvelope=new SoapSerializationEnvelope(SoapEnvelope.VER12);
                soapEnvelope.bodyOut=soapObject;
                HttpTransportSE ht=new HttpTransportSE(URI_APP , 36000);
                // The dotNet flag changes how ksoap2 writes the request, so it must be set before
                // the call below.
                soapEnvelope.dotNet=true;
                // A null SOAP action is passed, so the method is named only by the body element
                // built above.
                ht.call(null, soapEnvelope);
                if (soapEnvelope.getResponse() != null)
                {
                    SoapPrimitive response=(SoapPrimitive)soapEnvelope.getResponse();
                    strResult = response.toString().trim();
                    Log.d("CARDIAG" , strResult);
                }
                else
                {
                    strResult = "NULL";
                    Log.d("CARDIAG" , strResult);
                }
            }
            catch (Exception e)
            {
                strResult = "EXCEPTION";
                Log.d("CARDIAG" , strResult);
            }
            return strResult;
        }
        /**
         * Runs on the main thread. The reply must be stored in mHttpResponse before the message is
         * sent, because the handler reads it from that field rather than from the message.
         */
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            mHttpResponse = result;
            Message msg = new Message();
            msg.what = MSG_HTTP_ACTION_CAR_STATUS_GET;
            HttpActionHandler.sendMessage(msg);
        }
    }
}
