/*
 * Starts and binds cService when the application is created, and starts the socket service. It
 * logs every activity lifecycle callback. When an activity is destroyed while the binding is live,
 * it asks the service to launch the activity again after five seconds. mService is only reliable
 * while mbBound is true. It is set when the binding connects, and mbBound is cleared when the
 * service disconnects.
 */
package com.qualcomm.RIDL;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.android.riddle.RiddleSocketService;

public class cApp extends Application implements Application.ActivityLifecycleCallbacks
{
	/**
	 * Filled in by the connection callback, and null until the binding completes.
	 */
	protected cService mService;
	/**
	 * Guards every use of mService.
	 */
	protected boolean mbBound = false;
	
	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className,
		                               IBinder service) {
			// We've bound to cService, cast the IBinder and get the cService instance
			cService.cServiceBinder binder = (cService.cServiceBinder) service;
			mService = binder.getService();
			mbBound = true;
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			mbBound = false;
		}
	};
	
	

	@Override
	public void onCreate() {
		// Registered first, so that even the first activity's callbacks reach this object.
		registerActivityLifecycleCallbacks(this);
		super.onCreate();
		Log.i("RIDL-UI","binding to service");
		Intent intent = new Intent(this, cService.class);
		// Starting the service as well as binding keeps it running apart from the binding's life.
		startService(intent);
		// A false return only logs. mbBound stays false, so later activity teardown does nothing.
		if(!bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
		{
			Log.i("RIDL-UI","onCreate bindService failed");
		}
		
		// Start the socket service
		startService(new Intent(this, RiddleSocketService.class));
	}
	
	@Override
	public void onActivityStopped(Activity activity) {
		Log.i("RIDL-UI","Application.onActivityStopped()");		
	}

	@Override
	public void onActivityStarted(Activity activity) {
		Log.i("RIDL-UI","Application.onActivityStarted()");		
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		Log.i("RIDL-UI","Application.onActivitySaveInstanceState()");		
	}

	@Override
	public void onActivityResumed(Activity activity) {
		Log.i("RIDL-UI","Application.onActivityResumed()");		
	}

	@Override
	public void onActivityPaused(Activity activity) {
		Log.i("RIDL-UI","Application.onActivityPaused()");		
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		Log.i("RIDL-UI","Application.onActivityDestroyed()");
		// Without a completed binding mService may be null, so no restart is tried.
		if(mbBound)
		{
			// Delay a bit, then re-activate the Activity. This callback runs on the main thread,
			// so the 5-second wait is posted to it rather than slept there.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Log.i("RIDL-UI","Restarting activity");
					// Runs on the main thread five seconds later and opens cUserComponent as a new
					// task.
					mService.runStartActivity();
				}
			}, 5000);
		}
		else
		{
			Log.i("RIDL-UI","Not bound, nothing to do");			
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		Log.i("RIDL-UI","Application.onActivityCreated()");
	}

}
