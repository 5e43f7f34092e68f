/*
 * Opens the alarm activity on any broadcast received; NEW_TASK is required when starting an
 * activity from a non-activity context.
 */
package com.example.alarmactivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, Alarmactivity.class);  
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);  
	}

}
