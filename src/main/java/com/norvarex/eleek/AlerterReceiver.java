/*
 * Receives the broadcast scheduled by AlerterService's alarm and starts that service again, so
 * each alarm triggers one more alert poll.
 */
package com.norvarex.eleek;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 非法移动报警广播接收器：收到定时广播后启动报警服务
 */
public class AlerterReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent intentService = new Intent(context, AlerterService.class);
		context.startService(intentService);
	}
}
