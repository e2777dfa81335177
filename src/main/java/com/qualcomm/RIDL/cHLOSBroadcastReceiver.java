/*
 * Turns battery and dropbox broadcasts into calls on a cSocketThread. Battery changes pass their
 * extras as they come, and battery-low becomes a plain call. Dropbox tags are sorted into three
 * crash kinds of eHLOSAppCrash. Broadcasts are only forwarded while the parent and its mOs field
 * are both non-null. Otherwise they are logged as errors and dropped.
 */
package com.qualcomm.RIDL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.DropBoxManager;
import android.util.Log;

public class cHLOSBroadcastReceiver extends BroadcastReceiver
{
	protected cSocketThread mParent;
	
	public cHLOSBroadcastReceiver(cSocketThread parent)
	{
		super();
		mParent = parent;
		// A null parent is kept. Every later broadcast then takes the error path in onReceive.
		if(mParent == null)
			Log.e("RIDL-UI","SocketThread null");
	}
	
	@Override
  public void onReceive(Context context, Intent intent)
  {
  	String action = intent.getAction();
  	Log.i("RIDL-UI","HLOS onReceive() intent " + action);
  	// Forwarding needs the parent's mOs, so broadcasts that come before it is set are dropped.
  	if(mParent != null && mParent.mOs != null)
  	{
  		if(action.equals(Intent.ACTION_BATTERY_CHANGED))
  		{
  			// Each missing extra reaches the parent as -1, or as false for the presence flag.
  			mParent.BatteryChanged(
  				intent.getIntExtra( BatteryManager.EXTRA_HEALTH, -1 ),
  				intent.getIntExtra( BatteryManager.EXTRA_LEVEL, -1 ),
  				intent.getIntExtra( BatteryManager.EXTRA_PLUGGED, -1 ),
  				intent.getIntExtra( BatteryManager.EXTRA_SCALE, -1 ),
  				intent.getIntExtra( BatteryManager.EXTRA_STATUS, -1 ),
  				intent.getIntExtra( BatteryManager.EXTRA_TEMPERATURE, -1 ),
  				intent.getIntExtra( BatteryManager.EXTRA_VOLTAGE, -1 ),
  				intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false) );
  		}
  		else if(action.equals(Intent.ACTION_BATTERY_LOW))
  		{
  			mParent.BatteryLow();
  		}
  		else if(action.equals(DropBoxManager.ACTION_DROPBOX_ENTRY_ADDED))
  		{
  			String tag = intent.getStringExtra(DropBoxManager.EXTRA_TAG);
  			// "SYSTEM_TOMBSTONE" maps to SegFault, the two app-crash tags to JavaException, and
  			// the two ANR tags to ANR. Any other tag is only logged.
  			if(tag.equals("SYSTEM_TOMBSTONE"))
  			{
  				eHLOSAppCrash type = eHLOSAppCrash.eHLOSAppCrash_SegFault;
  				mParent.DropboxEntryAdded(type);
  			}
  			else if(tag.equals("data_app_crash") || tag.equals("system_app_crash"))
  			{
  				eHLOSAppCrash type = eHLOSAppCrash.eHLOSAppCrash_JavaException;
  				mParent.DropboxEntryAdded(type);
  			}
  			else if(tag.equals("data_app_anr") || tag.equals("system_app_anr"))
  			{
  				eHLOSAppCrash type = eHLOSAppCrash.eHLOSAppCrash_ANR;
  				mParent.DropboxEntryAdded(type);
  			}
  			else
  			{
  				Log.i("RIDL-UI","unrecognized DROPBOX tag " + tag);
  			}
    	}
  	}
  	else
  	{
  		Log.e("RIDL-UI","Error accessing socket. ");
  	}
  }	

  /**
   * Begin and End bracket the crash kinds. This receiver only ever sends SegFault, JavaException
   * or ANR.
   */
  enum eHLOSAppCrash
	{ 
		eHLOSAppCrash_Begin,
	  eHLOSAppCrash_SegFault,
	  eHLOSAppCrash_JavaException,
	  eHLOSAppCrash_ANR,
	  eHLOSAppCrash_End
	}
	
}
