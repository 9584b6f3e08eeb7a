/*
 * Lets the user switch a vehicle's soft-security mode on or off and send that choice to a SOAP web
 * service. The radio group drives the car image. The Verify button asks for confirmation, reads
 * the device id from preferences and runs TaskRemoter in the background. The task's result string
 * goes through mHttpResponse, and a Handler message carries it back to the UI thread, where a
 * toast is shown and APP_SOFTSECURITY_SET is stored only on success. A bottom menu of five tiles
 * navigates to the other screens or logs out and exits.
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

public class SoftSecurityActivity extends Activity {

    /**
     * Device id and command are set on the UI thread just before TaskRemoter.execute(), then read
     * by doInBackground and later by HttpActionHandler, so they act as the request's shared state.
     */
    private String strDeviceNo;
    private String strCommand;
    private RadioGroup mGroupOnOff;
    private RadioButton mFlagOn;
    private RadioButton mFlagOff;
    private SharedPreferences preferences;
    private MagnetView mMagnetCar;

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

    /**
     * URI_APP is the endpoint that TaskRemoter calls.
     */
    private final String URI_USER = GetServerUrl.host("https://203.0.113.10:9000/eMoss/user.asmx");
    private final String URI_APP = GetServerUrl.host("https://203.0.113.10:9000/eMoss/AppControl.asmx");

    /**
     * Holds the outcome string handed to HttpActionHandler: "OK", "FAIL", "NULL" or "EXCEPTION"
     * from TaskRemoter, or the raw UTF-8 body from httpTest_NOMORE.
     */
    private String mHttpResponse;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_soft_security);

        Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
        mButtonReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button mButtonVerify = (Button) findViewById(R.id.buttonVerify);
        mButtonVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SoftSecurityActivity.this);
                builder.setIcon(R.drawable.ic_launcher);
                builder.setTitle("您确定要进行当前设置吗？");
                builder.setMessage("确定将当前设置发送至服务器，取消返回操作。");
                builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Preferences are read again on each confirmation, so the device id sent
                        // is whatever is stored at that moment, or "" if no id has been saved.
                        preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
                        strDeviceNo = preferences.getString("APP_DEVICE_ID","");

                        // The command chosen here must stay unchanged until the handler runs,
                        // because the handler reads strCommand again to decide which value to
                        // persist.
                        if (mFlagOn.isChecked()) {
                            strCommand = "softsecurityon.do";
                            new TaskRemoter().execute();
                        } else {
                            strCommand = "softsecurityoff.do";
                            new TaskRemoter().execute();
                        }
                    }
                });
                builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(SoftSecurityActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
                    }
                });
                builder.create().show();
            }
        });

        mGroupOnOff = (RadioGroup) findViewById(R.id.radioGroupSoftSecurity);
        mFlagOn = (RadioButton) findViewById(R.id.radioSoftSecurityOn);
        mFlagOff = (RadioButton) findViewById(R.id.radioSoftSecurityOff);

        mMagnetCar = (MagnetView) findViewById(R.id.magnetCarUnderControl);

        // The listener is registered before the stored state is applied below, so the setChecked
        // calls also fire it and the car image starts in step with the saved setting.
        mGroupOnOff.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (mFlagOn.isChecked()) {
                    mMagnetCar.setImageResource(R.drawable.car_soft_security_on);
                } else {
                    mMagnetCar.setImageResource(R.drawable.car_soft_security_off);
                }
            }
        });
        preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);

        // In the stored flag, "0" means on and any other value means off. A missing key defaults
        // to "1", so a fresh install starts with Off selected.
        if (preferences.getString("APP_SOFTSECURITY_SET", "1").equals("0")) {
            mFlagOn.setChecked(true);
            mFlagOff.setChecked(false);
        } else {
            mFlagOn.setChecked(false);
            mFlagOff.setChecked(true);
        }

        // 主页菜单
        initView();
        // initView must run first because it fills these fields. Otherwise each setOnClickListener
        // call would hit a null reference.
        mButtonHome.setOnClickListener(mListenerHome);
        mButtonMessage.setOnClickListener(mListenerMessage);
        mButtonRemoter.setOnClickListener(mListenerRemoter);
        mButtonDetector.setOnClickListener(mListenerDetector);
        mButtonExit.setOnClickListener(mListenerExit);

    }

    /**
     * Fetches a URL through HttpConnect and, on a successful response, posts the same message id
     * that TaskRemoter uses, so HttpActionHandler compares the raw response body against "OK".
     */
    private void httpTest_NOMORE(String url) {
        HttpRespond httpRespond = new HttpRespond() {

            @Override
            public void respond(HttpConnect connect, Object connId, int connStatus) {

                switch (connStatus) {

                    // Only status 100 with no error string is handled. The received bytes are
                    // decoded as UTF-8 into mHttpResponse before the message is sent, so the
                    // handler sees the new value.
                    case 100: {
                        try {
                            String errorStr = connect.getError();
                            if (errorStr == null) {
                                String strResponse = EncodingUtils.getString(connect.getReciveByte(), "UTF-8");

                                mHttpResponse = strResponse;

                                Message message = new Message();
                                message.what = 20090821;
                                HttpActionHandler.sendMessage(message);

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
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

        // The Hashtable supplies the request headers. The other arguments are passed exactly as
        // the HttpConnect API expects, and their meaning is defined there.
        HttpConnect connection = new HttpConnect(urlObject, httpRespond, connID);
        Hashtable<String, String> head = new Hashtable<String, String>();
        head.put("Connection", "keep-alive");
        head.put("Accept", "*/*");
        connection.connect(head, null, 1, null, true);
    }

    /**
     * The Handler is created on the UI thread when the activity is constructed, so handleMessage
     * runs on the main looper and may touch views and toasts. Any Throwable raised while handling
     * is caught and ignored.
     */
    private Handler HttpActionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                super.handleMessage(msg);
                int msgId = msg.what;

                switch (msgId) {
                    case 20090821: {
                        // Only the exact string "OK" counts as success. "FAIL", "NULL" and
                        // "EXCEPTION" all show the failure toast and leave the stored setting as
                        // it was, even though the radio buttons still show the user's choice.
                        if (mHttpResponse.equals("OK")) {
                            Toast.makeText(SoftSecurityActivity.this, "远程设置指令发送执行成功", Toast.LENGTH_LONG).show();
                            preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            // This mirrors the encoding read in onCreate: the "on" command stores
                            // "0" and the "off" command stores "1". commit() writes synchronously,
                            // so the next onCreate sees the new value.
                            if (strCommand.equals("softsecurityon.do")) {
                                editor.putString("APP_SOFTSECURITY_SET", "0");
                            } else {
                                editor.putString("APP_SOFTSECURITY_SET", "1");
                            }
                            editor.commit();
                        } else {
                            Toast.makeText(SoftSecurityActivity.this, "远程设置指令未能正确执行", Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
            } catch (Throwable e) {

            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.soft_security, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Binds the five bottom-menu tiles and their icons. The image views are looked up here, but
     * the shown code never uses them after that.
     */
    private void initView() {
        // 定位主页中的各个控件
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

    // 方格窗1功能函数：主页
    private View.OnClickListener mListenerHome = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // finish() runs before startActivity. REORDER_TO_FRONT brings an existing
            // HomePageActivity in this task to the front instead of creating a second one.
            finish();
            Intent mReturn = new Intent(SoftSecurityActivity.this, HomePageActivity.class);
            mReturn.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(mReturn);
        }
    };

    // 方格窗2功能函数：消息
    private View.OnClickListener mListenerMessage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent();
            // 设置intent要启动的Activity
            mIntent.setClass(SoftSecurityActivity.this, LocationActivity.class);
            startActivity(mIntent);
            finish();
        }
    };

    // 方格窗3功能函数：遥控
    private View.OnClickListener mListenerRemoter = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent();
            // 设置intent要启动的Activity
            mIntent.setClass(SoftSecurityActivity.this, RemoterActivity.class);
            startActivity(mIntent);
            finish();
        }
    };

    // 方格窗4功能函数，检测
    private View.OnClickListener mListenerDetector = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent mIntent = new Intent();
            // 设置intent要启动的Activity
            mIntent.setClass(SoftSecurityActivity.this, DetectorActivity.class);
            startActivity(mIntent);
            finish();
        }
    };

    // 方格窗5功能函数：退出
    private View.OnClickListener mListenerExit = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AlertDialog.Builder builder = new AlertDialog.Builder(SoftSecurityActivity.this);
            builder.setIcon(R.drawable.ic_launcher);
            builder.setTitle(R.string.verify_before_exit_title);
            builder.setMessage(R.string.verify_before_exit_message);
            builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // 将登陆状态置为未登陆
                    preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putBoolean("APP_LOGIN_STATUS", false);
                    editor.commit();
                    // 退出程序操作
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(startMain);
                        System.exit(0);
                    } else {
                        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
                        am.restartPackage(getPackageName());
                    }
                }
            });
            builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    Toast.makeText(SoftSecurityActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
                }
            });
            builder.create().show();
        }
    };

    /**
     * Runs the SOAP call off the UI thread and reduces the reply to one of four status strings.
     * onPostExecute then hands that string to HttpActionHandler.
     */
    private class TaskRemoter extends AsyncTask<Object, Integer, String> {
        @Override
        protected String doInBackground(Object... params) {
            String strResult = "";
            try {
                String methodName = "SendControlCodeTemp";
                // The method name and namespace, together with a SOAP 1.2 envelope and dotNet =
                // true, make ksoap2 build the request in the form expected by an ASP.NET web
                // service.
                SoapObject request = new SoapObject("http://tempuri.org/", methodName);
                request.addProperty("deviceN", strDeviceNo);    // 设备序列号
                request.addProperty("controlCode", strCommand);
                SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER12);

                envelope.bodyOut = request;
                HttpTransportSE ht = new HttpTransportSE(URI_APP);
                envelope.dotNet = true;

                // A null SOAP action is passed. The call blocks until a reply or an exception,
                // which is why this runs in doInBackground.
                ht.call(null, envelope);

                if (envelope.getResponse() != null) {
                    // The response is cast to SoapPrimitive. A complex reply would raise
                    // ClassCastException, which the catch block turns into "EXCEPTION".
                    // Surrounding whitespace is trimmed before comparing, so " 0\n" still counts
                    // as success.
                    SoapPrimitive soapResponse = (SoapPrimitive) envelope.getResponse();
                    String res = soapResponse.toString();
                    res = res.trim();
                    // Only a trimmed reply of exactly "0" counts as success. For example, "1" or
                    // "-1" map to "FAIL".
                    if (res.equals("0")) {
                        strResult = "OK";
                        Log.d("APPLOG", "OK");
                    } else {
                        strResult = "FAIL";
                        Log.d("APPLOG", "FAIL");
                    }
                } else {
                    strResult = "NULL";
                    Log.d("APPLOG", "NULL");
                }
            } catch (Exception e) {
                // Network, parsing and cast failures all collapse into this one status, and the
                // exception detail is not logged.
                strResult = "EXCEPTION";
                Log.d("APPLOG", "EXCEPTION");
            }
            return strResult;
        }

        @Override
        protected void onPostExecute(String result) {
            // 通过Handler来控制用户UI操作等步骤
            super.onPostExecute(result);
            // onPostExecute runs on the UI thread. It sets mHttpResponse before sending the
            // message, so handleMessage always reads this task's result and not an older one.
            mHttpResponse = result;

            Message message = new Message();
            // The message id must match the case in HttpActionHandler. If it did not, the result
            // would be silently dropped.
            message.what = 20090821;
            HttpActionHandler.sendMessage(message);
        }
    }
}
