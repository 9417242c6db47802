/*
 * After boot, and only if the service setting allows it, schedules a repeating alarm that
 * broadcasts to CSGOReceiver every 20 minutes (1,200,000 ms), starting now. RTC alarms do not wake
 * the device, and setInexactRepeating lets the system shift them.
 */
package com.brimevex.csgomatches;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.Calendar;

public class ServiceBooter extends BroadcastReceiver {

	String file = "Settings.txt";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			if (serviceEnabled(context)) {
				AlarmManager alarmMgr = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				Intent alarmIntent = new Intent(context, CSGOReceiver.class);
				PendingIntent alarmPIntent = PendingIntent.getBroadcast(
						context, 0, alarmIntent, 0);
				alarmMgr.setInexactRepeating(AlarmManager.RTC, Calendar
						.getInstance().getTimeInMillis(), 20 * 60 * 1000,
						alarmPIntent);
			}
		}
	}

	public boolean serviceEnabled(Context context) {
		// Defaults to true. When reading fails, the file is created with SERVICE:true and true is
		// returned. A missing key gives null, which Boolean.valueOf reads as false.
		boolean result = true;
		try {
			result = Boolean.valueOf(Settings.getValue(context, Settings.SERVICE));
		} catch (IOException e) {
			try {
				Settings.createFile(context);
			} catch (IOException e1) {
			}
		}
		return result;
	}
}
