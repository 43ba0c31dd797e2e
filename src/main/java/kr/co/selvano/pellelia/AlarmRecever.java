/*
 * Broadcast receiver for the restart alarm that BleService schedules; each delivery starts
 * RestartService as a foreground service.
 */
package kr.co.selvano.pellelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmRecever extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		System.out.println("AlarmRecever onReceive");
		Intent restartIntent = new Intent(context, RestartService.class);
		restartIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startForegroundService(restartIntent);
	}

}
