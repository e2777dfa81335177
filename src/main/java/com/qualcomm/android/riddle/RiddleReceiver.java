/*
 * Forwards two system broadcasts to RiddleSocketService by starting it with an intent whose action
 * names the event, "BOOT_COMPLETED" or "CONNECTIVITY_CHANGE", so the service can tell them apart.
 * Any other action is only logged.
 */
package com.qualcomm.android.riddle;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.util.Log;

/**
 * Riddle Receiver Class
 *
 */
public class RiddleReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context weakContext, Intent pIntent) {
		// Grab the string indicating what this intent is
		String action = pIntent.getAction();
		Log.i("RIDLC2S", "RiddleReceiver: onReceive() intent = " + action);

		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			Intent serviceIntent = new Intent(weakContext,
					RiddleSocketService.class);
			serviceIntent.setAction("BOOT_COMPLETED");
			weakContext.startService(serviceIntent);
			Log.i("RIDLC2S", "RiddleReceiver - RIDLC2S Service Started");
		}
		else if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
		{
			Intent serviceIntent = new Intent(weakContext,
					RiddleSocketService.class);
			// If the service is already running, startService hands this intent to that instance
			// rather than creating another.
			serviceIntent.setAction("CONNECTIVITY_CHANGE");
			weakContext.startService(serviceIntent);
		}
	}
}
