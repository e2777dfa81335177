/*
 * Answers device-state questions for the rule and upload code: which network type is active,
 * whether a connection suitable for uploading exists, and the last known coarse location. The
 * constructor sets mbIsLogKit once, from whether RUNTIME_RIDL_FILE exists. While mbIsLogKit is
 * true, every network query returns a negative answer, so the file's presence is what turns
 * network checks on. The constructor also takes a first location snapshot. Later calls to
 * getLocationUpdates refresh mLocation and reuse the cached LocationManager.
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.File;

/**
 * AndroidService helper class to obtain administrative information from the
 * Android device
 *
 * @level Public
 *
 */
public class AndroidService {

	/* Instance of android context */
	private Context mContext;
	/**
	 * The file's existence is checked only in the constructor, so creating or deleting it later
	 * has no effect until a new instance is built.
	 */
	public final String RUNTIME_RIDL_FILE = "/data/SelfHost/RIDL.txt";
	/**
	 * Defaults to true, so without the file getNetworkType always returns "NONE" and
	 * isNetworkAvailable always returns false.
	 */
	public boolean mbIsLogKit = true;
	/**
	 * Looked up on the first getLocationUpdates call and kept for later calls.
	 */
	LocationManager mLocationManager = null;
	/**
	 * Stays null until a lookup succeeds; a failed refresh keeps the previous value.
	 */
	Location mLocation = null;

	public AndroidService(Context context) {
		/* initialize variables */
		mContext = context;

		/* Figure out if we have LogKit II enabled or disabled */
		File f_ridl = new File (RUNTIME_RIDL_FILE);
		if(f_ridl.exists()) {
			mbIsLogKit = false;
		}

		Log.i("RIDLC2S", "LogKit II is " + (mbIsLogKit ? "enabled" : "disabled") );

		/* Get current location */
		getLocationUpdates();

	}

	/**
	 * Returns the name of the radio network currently used
	 *
	 * @level Public
	 *
	 * @return String of current radio in use
	 */
	public String getNetworkType() {

		// Returned unchanged when mbIsLogKit is true or when there is no active network.
		String networkType = "NONE";

		if(mbIsLogKit) {
			Log.i("RIDLC2S", "LOGKIT II Mode: getNetworkType");
		}
		else {
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = connManager.getActiveNetworkInfo();

			if (ni!= null)
			{
				networkType = ni.getTypeName();
			}
		}

		return networkType;
	}

	/**
	 * This method checks if the device has connectivity.
	 *
	 * @level Public
	 *
	 * @return true if network is available
	 */
	public boolean isNetworkAvailable() {
		// Uses the static flag that an eC2SConfig_WifiOnly rule sets in C2SRuleProcessor, so the
		// answer can change as rules are processed.
		return isNetworkAvailable(C2SRuleProcessor.mC2SWifiOnly);
	}

	/**
	 * This method checks if the device has connectivity and it is using WiFi,
	 * if required by upload method.
	 *
	 * @level Public
	 *
	 * @para_[in] bUseWifi - TRUE uses wifi only connections, FALSE uses any network
	 *
	 * @return true if network is available
	 */
	public boolean isNetworkAvailable(boolean bUseWifi) {

		boolean isAvail=false;
		// authentication state 4: offline
		if(mbIsLogKit || RiddleSocketThread.mAuthenticated == 4)
		{
			Log.i("RIDLC2S", "User not logged in or login not required - Logs will not be uploaded");
		}
		else
		{
			ConnectivityManager connManager = (ConnectivityManager) mContext
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo ni = connManager.getActiveNetworkInfo();

			if (ni!= null && ni.isConnected())
			{
				// With bUseWifi, only a connected network whose type name matches "WIFI" ignoring
				// case counts; for example, a connected "MOBILE" network yields false here but
				// true when bUseWifi is false.
				if (bUseWifi == true)
				{
					String mwifitype = ni.getTypeName();

					if ("WIFI".equalsIgnoreCase(mwifitype)) {
						isAvail=true;
					}

				} else {
					isAvail = true;
				}
			}
		}
		return isAvail;
	}

	/**
	 * This method gets the last known location and stores it in mLocation
	 */
	public void getLocationUpdates()
	{
		try {
			if (null == mLocationManager)
				mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);

			if (null != mLocationManager) {
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_COARSE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);

				// Passing true limits the choice to enabled providers, so coarse, low-power
				// providers are preferred among those currently turned on.
				String provider = mLocationManager.getBestProvider(criteria, true);
				mLocation = mLocationManager.getLastKnownLocation(provider);
			}
		}
		catch (Exception e) {
			// Any exception is logged and leaves mLocation as it was.
			Log.e("RIDLC2S", "getLocation: Error getting current location, using old - " + e);
		}
	}
}
