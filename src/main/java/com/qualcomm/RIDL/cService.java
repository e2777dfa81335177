package com.qualcomm.RIDL;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

public class cService extends Service
{
	// Binder given to clients
	private final IBinder mBinder = new cServiceBinder();
	
	@Override
	public void onCreate() {
		Log.i("RIDL-UI","onCreate service");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startID) {
		Log.i("RIDL-UI","onStartCommand service");
		// A null intent or a boot start brings up the activity
		if(intent == null || (intent.getAction() != null && intent.getAction().equals("BOOT_COMPLETED")))
		{
			this.runStartActivity();
			// Redelivery brings the boot intent back if the process dies, so the activity reopens.
			// Other starts use START_STICKY and come back with a null intent.
			return START_REDELIVER_INTENT;
		}
		return START_STICKY;
  }
	
	
	public void runStartActivity()
	{
		Intent intent = new Intent(this, cUserComponent.class);
		// This flag is required to start an activity from a Service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		Log.i("RIDL-UI","Service started activity");
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
	/**
	 * Class used for the client Binder.
	 */
	public class cServiceBinder extends Binder {
		cService getService() {
			// Return this instance of cService so clients can call public methods
			return cService.this;
		}
	}
}
