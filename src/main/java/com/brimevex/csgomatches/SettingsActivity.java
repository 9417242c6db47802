/*
 * Lets the user turn a repeating CSGOReceiver broadcast on or off and stores the choice under
 * Settings.SERVICE. onCreate sets the toggle from whether the matching PendingIntent still exists,
 * and onService schedules or cancels it on each tap; both find the same one through request code 0
 * and the same receiver.
 */
package com.brimevex.csgomatches;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import java.io.IOException;

public class SettingsActivity extends Activity
{
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        
        boolean alarmUp;
        Intent checkIntent = new Intent(this.getApplicationContext(), CSGOReceiver.class);
		// FLAG_NO_CREATE yields null rather than creating one, so non-null means an earlier alarm
		// is still registered.
		alarmUp = (PendingIntent.getBroadcast(this.getBaseContext(), 0, 
        		checkIntent, PendingIntent.FLAG_NO_CREATE) != null);
        ((ToggleButton) this.findViewById(R.id.serviceButton)).setChecked(alarmUp);
    }

	public void onService(View v)
	{
		boolean value = ((ToggleButton)v).isChecked();
		if(value)
		{
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this.getApplicationContext(), CSGOReceiver.class);
		    PendingIntent alarmIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
		    // First broadcast fires at once, then roughly every fifteen minutes, waking the
		    // device.
		    alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
		        AlarmManager.INTERVAL_FIFTEEN_MINUTES, alarmIntent);
		}
		else
		{
			AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent intent = new Intent(this.getApplicationContext(), CSGOReceiver.class);
		    PendingIntent alarmIntent = PendingIntent.getBroadcast(this.getApplicationContext(), 0, intent, 0);
		    alarmMgr.cancel(alarmIntent);
		    // Cancelling the PendingIntent too makes onCreate's lookup return null afterwards.
		    alarmIntent.cancel();
		}
			
		try
		{
			Settings.setValue(this.getApplicationContext(), Settings.SERVICE, String.valueOf(value));
		}
		catch(IOException e)
		{
			try
			{
				// The first write failed, so create the settings file and retry once; a second
				// failure leaves the value unsaved.
				Settings.createFile(this.getApplicationContext());
				Settings.setValue(this.getApplicationContext(), Settings.SERVICE, String.valueOf(value));
			}
			catch(IOException exTwo)
			{}
		}
	}
}
