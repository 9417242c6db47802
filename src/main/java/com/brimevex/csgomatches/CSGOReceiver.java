/*
 * Turns each alarm broadcast into a start of CSGOService, holding a wake lock that the service
 * releases when it is done.
 */
package com.brimevex.csgomatches;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

public class CSGOReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(context, CSGOService.class);
		startWakefulService(context, service);
	}
}
