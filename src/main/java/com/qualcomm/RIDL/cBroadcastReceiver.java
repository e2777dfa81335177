/*
 * On a boot-completed broadcast, starts cService with the "BOOT_COMPLETED" action, which
 * cService.onStartCommand treats as a request to open its activity. All other broadcasts are only
 * logged.
 */
package com.qualcomm.RIDL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class cBroadcastReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("RIDL-UI","onReceive() intent " + intent.getAction());
			if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()))
			{
        Intent startServiceIntent = new Intent(context, cService.class);
        // This action string must match the check in cService.onStartCommand.
        startServiceIntent.setAction("BOOT_COMPLETED");
        context.startService(startServiceIntent);
  		}
    }
}
