/*
 * Checks the server for a newer build and installs it. getUpDateInfo fetches and stores the
 * server's version. isNeedUpdate compares that version with the installed versionName, so it must
 * run after a successful fetch. downLoadFile streams the package to external storage on a worker
 * thread and then hands it to the system installer.
 */
package com.norvarex.eleek;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;

/**
 * 检查更新与下载安装
 */
public class UpdateInfoService {

	private Context context;
	private UpdateInfo updateInfo;

	public UpdateInfoService(Context context) {
		this.context = context;
	}

	/**
	 * 读取服务器 update.txt：第一行版本号，第二行安装包地址
	 */
	public UpdateInfo getUpDateInfo() throws IOException {
		// Blocks on the network, so callers must run this off the main thread.
		HttpURLConnection conn = (HttpURLConnection) new URL(GetServerUrl.getUrl() + "update.txt").openConnection();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			// readLine returns null if the file has fewer than two lines, and trim then throws
			// NullPointerException.
			String version = reader.readLine().trim();
			String url = reader.readLine().trim();
			updateInfo = new UpdateInfo(version, url);
			return updateInfo;
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * 服务器版本比当前版本新则需要更新
	 */
	public boolean isNeedUpdate() {
		String current;
		try {
			current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		String[] a = updateInfo.getVersion().split("\\.");
		String[] b = current.split("\\.");
		// Compares the dot-separated parts as numbers, treating missing parts as 0. Server 1.1
		// against installed 1.0 returns true at the second part, while 1.0 against 1.0.0 returns
		// false. A non-numeric part throws NumberFormatException.
		for (int i = 0; i < Math.max(a.length, b.length); i++) {
			int x = i < a.length ? Integer.parseInt(a[i]) : 0;
			int y = i < b.length ? Integer.parseInt(b[i]) : 0;
			if (x != y) return x > y;
		}
		return false;
	}

	/**
	 * 后台下载安装包到 SD 卡，完成后关闭进度条并调用系统安装
	 */
	public void downLoadFile(final String url, final ProgressDialog pd, final Handler handler) {
		new Thread() {
			public void run() {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					// getContentLength returns -1 when the server does not send a length.
					pd.setMax(conn.getContentLength());
					// Keeps only the last path segment, e.g. a URL ending in /eleek.apk is saved
					// as eleek.apk in the storage root.
					final File file = new File(Environment.getExternalStorageDirectory(), url.substring(url.lastIndexOf('/') + 1));
					InputStream is = conn.getInputStream();
					FileOutputStream fos = new FileOutputStream(file);
					byte[] buf = new byte[8192];
					int len, total = 0;
					while ((len = is.read(buf)) != -1) {
						fos.write(buf, 0, len);
						total += len;
						pd.setProgress(total);
					}
					fos.close();
					is.close();
					conn.disconnect();
					// Dismissing the dialog and starting the installer are posted through the
					// handler instead of running on this worker thread.
					handler.post(new Runnable() {
						public void run() {
							pd.dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							context.startActivity(intent);
						}
					});
				} catch (IOException e) {
					e.printStackTrace();
					pd.dismiss();
				}
			}
		}.start();
	}
}
