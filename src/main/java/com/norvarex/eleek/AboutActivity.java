/*
 * Shows a help and about screen: a bottom bar of shortcut buttons, a WebView with a bundled help
 * page, an expandable list of fixed help texts and a button that checks for app updates. The list
 * adapter reads several parallel arrays indexed by group and child position, and the row a user
 * taps is kept in two fields so the next redraw can highlight it. The update check runs on a
 * worker thread, stores its results in fields and then posts to a main-thread Handler, which
 * chooses between the two version dialogs. Choosing to upgrade opens a progress dialog and hands
 * it to the same service object.
 */
package com.norvarex.eleek;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends Activity {
	
    /**
     * Group and child position of the last tapped child row; -1 means no row has been tapped yet,
     * so no row is highlighted. Only the child click listener writes these, and getChildView reads
     * them.
     */
    private int child_groupId = -1,child_childId = -1;
    //收缩展开
    int[] group_state_array = {R.drawable.group_down,R.drawable.group_up};
    /**
     * Indexed by group position, in parallel with group_title_arry and group_text_array; all three
     * must keep the same length, because getGroupCount takes its count from group_text_array
     * alone.
     */
    private int[] group_logo_array = {R.drawable.information_center_car,
    								  R.drawable.information_center_maintain,
    								  R.drawable.information_center_repair};
    private String[] group_title_arry = {"注册登录","系统主页","快捷菜单"};
    private String[] group_text_array = {"完成信息申报登录系统",
    										"系统主页功能菜单选项",
    										"底部快捷功能菜单选项"};
    /**
     * Each row's length gives that group's child count (3, 8 and 4 here). The rows of
     * child_value_array and child_tip_array below must be at least as long as the matching row
     * here, or getChildView goes out of bounds.
     */
    private String[][] child_text_array = {
    									 {"新用户请选择“新用户注册”完成注册","注册用户可输入用户名和密码登录使用系统","选择“记住密码”，下次登录可免输密码"},
    									 {"点击右上角工具图标进入帮助","点击“用户信息”可查看注册信息","点击“报警中心”可查看报警信息","点击“位置服务”可选择“车辆定位”和“历史轨迹”","点击“售后服务”可选择查看售后相关信息","点击“车辆控制”可选择“远程控制”和“限速设定”","点击“智能防盗”可设置“电子围栏”和“移动报警”","点击“一键诊断”可查看车身数据及其诊断结果”"},
    									 {"点击底部工具栏“定位”快速进行“车辆定位”","点击底部工具栏“遥控”快速进行“远程控制”","点击底部工具栏“车况”快速读取“车身数据”","点击底部工具栏“退出”快速关闭系统"}
    									 };
    private String[][] child_value_array = {{"","","","","","","",""},{"","","","","","","",""},{"","","",""}};
    /**
     * Badge code per child row: 0 shows a "v" badge, 1 an "i" badge, 2 a "!" badge, and any other
     * value, such as -1, shows none.
     */
    private int[][] child_tip_array = {{-1,-1,-1,-1,-1,-1,-1,-1},
    								   {-1,-1,-1,-1,-1,-1,-1,-1},
    								   {-1,-1,-1,-1}};
    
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
	private Button mButtonCheckUpdate;
	private WebView mWebViewHelp;	
	private int mFlagPosition = 0;
	
	private UpdateInfo info;
	private ProgressDialog pd; // 进度条

	private SharedPreferences preferences;
	
	UpdateInfoService updateInfoService;

	private View.OnClickListener mListenerCheckUpdate = new View.OnClickListener() {
		public void onClick(View v) {
			checkUpdate();
		}
	};

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, so
	 * handleMessage runs on the UI thread and can show dialogs. It ignores msg.what, so every
	 * message sent to it, including any sent by downLoadFile, goes through the same isNeedUpdate
	 * branch.
	 */
	@SuppressLint("HandlerLeak")
	private Handler updateHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (updateInfoService.isNeedUpdate()) {
				showUpdateDialog();
			} else {
				showUpdateDialogNo();
			}
		}
	};
	
	/**
	 * Finishes this screen, then brings the home activity forward; REORDER_TO_FRONT reuses an
	 * instance already in the task instead of stacking a new one.
	 */
	private View.OnClickListener mListenerHome = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
			Intent intent = new Intent(AboutActivity.this, HomePageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);

		}
	};
	/**
	 * The three shortcut listeners below start their target and then finish this screen, so Back
	 * from the target does not return here.
	 */
	private View.OnClickListener mListenerMessage = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, LocationActivity.class);
			startActivity(intent);
			finish();

		}
	};

	private View.OnClickListener mListenerRemoter = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, RemoterActivity.class);
			startActivity(intent);
			finish();

		}
	};
	private View.OnClickListener mListenerDetector = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(AboutActivity.this, DetectorActivity.class);
			startActivity(intent);
			finish();

		}
	};
	
	private View.OnClickListener mListenerExit = new View.OnClickListener() {
		public void onClick(View v) {
			AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
			builder.setIcon(R.drawable.ic_launcher);
			builder.setTitle(R.string.verify_before_exit_title);
			builder.setMessage(R.string.verify_before_exit_message);
			builder.setPositiveButton(R.string.button_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// commit() writes synchronously, so the logged-out flag is stored
							// before the process is ended below and the next launch starts logged
							// out.
							preferences = getSharedPreferences("APP_USER_INFO", MODE_PRIVATE);
							SharedPreferences.Editor editor = preferences.edit();  
							editor.putBoolean("APP_LOGIN_STATUS", false);
							editor.commit();
							// Above ECLAIR_MR1 (API 7) it sends the user to the launcher and then
							// ends the process; on older releases it asks ActivityManager to
							// restart the package instead.
							if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
								// 回到桌面后结束进程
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
			builder.setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Toast.makeText(AboutActivity.this, R.string.operation_cancel, Toast.LENGTH_LONG).show();
						}
					});
			builder.create().show();
		}
	};
    
    /**
     * Every view method indexes the arrays directly by position, so a position beyond an array's
     * length throws instead of returning an empty row.
     */
    final ExpandableListAdapter adapter = new BaseExpandableListAdapter() {
        @Override
        public int getGroupCount() {
            return group_text_array.length;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return group_text_array[groupPosition];
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return child_text_array[groupPosition].length;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return child_text_array[groupPosition][childPosition];
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        	// A new layout is inflated on every call and convertView is ignored, so no state from
        	// a recycled row carries over.
        	RelativeLayout groupView=(RelativeLayout)RelativeLayout.inflate(getBaseContext(),R.layout.list_fdd_group, null);//通过动态渲染来实例化布局   
        	groupView.setBackgroundColor(0xaa7ac5cd);
        	ImageView group_logo = (ImageView) groupView.findViewById(R.id.group_logo);
        	TextView group_title = (TextView) groupView.findViewById(R.id.group_title);
        	TextView group_text = (TextView) groupView.findViewById(R.id.group_text);
        	ImageView group_state = (ImageView) groupView.findViewById(R.id.group_state);
        	group_logo.setBackgroundResource(group_logo_array[groupPosition]);
        	group_title.setText(group_title_arry[groupPosition]);
        	group_text.setText(group_text_array[groupPosition]);
            return groupView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        	RelativeLayout childView=(RelativeLayout)RelativeLayout.inflate(getBaseContext(), R.layout.list_fdd_child, null);//通过动态渲染来实例化布局
        	TextView child_text = (TextView) childView.findViewById(R.id.child_text);
        	TextView child_value = (TextView) childView.findViewById(R.id.child_value);
        	child_text.setText(child_text_array[groupPosition][childPosition]);
        	// Every value in child_value_array is empty, so this text is only the four trailing
        	// spaces; the badge below is attached to this view.
        	child_value.setText(child_value_array[groupPosition][childPosition] + "    ");
        	// Exactly one child row, the last one tapped, gets the highlight colour; every other
        	// row is set back to transparent, since rows are rebuilt on each refresh.
        	if (child_groupId == groupPosition && child_childId == childPosition) 
        		childView.setBackgroundColor(0xff66cd00);
        	else childView.setBackgroundColor(Color.TRANSPARENT);
        	// A BadgeView is created for every row, but show() is called only for tip codes 0, 1
        	// and 2, so rows with -1 build a badge and never display it.
        	BadgeView badge = new BadgeView(AboutActivity.this, child_value);
        	badge.setTextSize(10);
        	if (child_tip_array[groupPosition][childPosition] == 0) {
        		badge.setBackgroundColor(0xaa66cd00);
        		badge.setText("v");
        		badge.show();
        	} else if (child_tip_array[groupPosition][childPosition] == 1) {
        		badge.setBackgroundColor(0xaaffd700);
        		badge.setText("i");
        		badge.show();
        	} else if (child_tip_array[groupPosition][childPosition] == 2) {
        		badge.setBackgroundColor(0xaaff3030);
        		badge.setText("!");
        		badge.show();
        	}
            return childView;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		mButtonCheckUpdate = (Button) findViewById(R.id.buttonSubmit);
		mButtonCheckUpdate.setOnClickListener(mListenerCheckUpdate);
		mWebViewHelp = (WebView) findViewById(R.id.webViewAbout);
		// The help page is a local asset, and these settings let it run scripts, use DOM storage
		// and load network images and resources.
		mWebViewHelp.getSettings().setJavaScriptEnabled(true);
		mWebViewHelp.getSettings().setBlockNetworkImage(false);
		mWebViewHelp.getSettings().setBlockNetworkLoads(false);
		mWebViewHelp.getSettings().setDomStorageEnabled(true);
		mWebViewHelp.loadUrl("file:///android_asset/help.html");
		Button mButtonReturn = (Button) findViewById(R.id.buttonReturn);
		mButtonReturn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// Must run before the listeners are attached below, because it is what assigns the button
		// fields; without it they are null.
		initView();
		mButtonHome.setOnClickListener(mListenerHome);
		mButtonMessage.setOnClickListener(mListenerMessage);
		mButtonRemoter.setOnClickListener(mListenerRemoter);
		mButtonDetector.setOnClickListener(mListenerDetector);
		mButtonExit.setOnClickListener(mListenerExit);
        ExpandableListView expandableListView = (ExpandableListView) findViewById(R.id.listMessage);
        expandableListView.setGroupIndicator(null);
        expandableListView.setAdapter(adapter);
        // Refreshes the adapter and returns false, so the list still performs its default expand
        // or collapse.
        expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
                return false;
            }
        });
        // Stores the tapped position and refreshes so getChildView redraws the highlight;
        // returning false leaves the click otherwise unhandled.
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
            	child_groupId = groupPosition;
            	child_childId = childPosition;
            	((BaseExpandableListAdapter)adapter).notifyDataSetChanged();
                return false;
            }
        });
        // Expands groups 0 to 2 so all help text is visible at start; the bound 3 must not exceed
        // getGroupCount. mListMessage was looked up from the same listMessage id as
        // expandableListView, so it is the list that has the adapter.
        for (int i=0;i<3;i=i+1) mListMessage.expandGroup(i);
        ((BaseExpandableListAdapter)adapter).notifyDataSetChanged();

	}

	/**
	 * Starts a new worker thread on every click. The fields are assigned before the message is
	 * sent, so the handler sees them once it runs; if any step throws, the stack trace is printed
	 * and no message is sent, so no dialog appears.
	 */
	private void checkUpdate() {
		new Thread() {
			public void run() {
				try {
					// 初始化UpdateInfoService
					updateInfoService = new UpdateInfoService(AboutActivity.this);
					info = updateInfoService.getUpDateInfo();
					updateHandler.sendEmptyMessage(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Relies on info having been set by checkUpdate. If the package lookup fails, strV stays empty
	 * and the current-version line is left out; for versionName "1.2" the message starts with the
	 * "current version: 1.2" line, then the upgrade notice.
	 */
	private void showUpdateDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);//设置图标
		builder.setTitle("最新版本：" + info.getVersion());
        String strV = "";  
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            strV = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }//获取当前版本号
        if (!strV.equals("")) {
        	strV = "当前版本：" + strV +"\n";
        }
        strV += "示例汽车APP存在更新版本，为获取更多功能并保证系统安全，请您下载安装新版本APP。" ;
        builder.setMessage(strV);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
		builder.setPositiveButton("确定升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// 显示下载进度条，进行下载
				if (Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					downFile(info.getUrl());
				} else {
					Toast.makeText(AboutActivity.this, "SD卡不可用，请插入SD卡", Toast.LENGTH_SHORT).show();
				}
			}
		});
		builder.setNegativeButton("下次再说", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
    
	/**
	 * Builds the same version text as showUpdateDialog, but says the app is already up to date and
	 * offers only a button that closes the dialog.
	 */
	private void showUpdateDialogNo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info);//设置图标
		builder.setTitle("最新版本：" + info.getVersion());
        String strV = "";  
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            strV = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }//获取当前版本号
        if (!strV.equals("")) {
        	strV = "当前版本：" + strV +"\n";
        }
        strV += "示例汽车APP已是最新版本。" ;
        builder.setMessage(strV);
        builder.setCancelable(false);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.create().show();
	}
	
	 /**下载文件
		 * @param url
		 * */
	void downFile(String url)
	{
		// The progress dialog starts at 0 and is handed to downLoadFile together with
		// updateHandler; any later progress or closing of this dialog is left to that call.
		pd = new ProgressDialog(this);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pd.setTitle("正在下载");
		pd.setMessage("请稍候...");
		pd.setProgress(0);
		pd.show();
		updateInfoService.downLoadFile(url, pd, updateHandler);
	}

	/**
	 * Looks up the bottom bar views and the list by id from the layout set in onCreate; it must
	 * run after setContentView, or the lookups find nothing.
	 */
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
		mListMessage = (ExpandableListView) findViewById(R.id.listMessage);
		mFlagPosition = 0;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.about, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The settings item is consumed without any action, and other items go to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
