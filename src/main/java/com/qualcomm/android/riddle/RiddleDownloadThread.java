/*
 * Downloads one image for a rule on its own thread and retries until it succeeds. run loops: when
 * AndroidService reports a suitable network it calls downloadImageFile, and on success asks the
 * main thread to delete the rule; otherwise it sleeps mRetry seconds and tries again. Each attempt
 * fetches the image size, frees and measures storage space, and only then downloads. Failures fire
 * the rule's eC2SCondition_DownloadFailure actions through the C2SRuleProcessor that started the
 * thread. Authorization problems are signalled to the main thread, and mReAuthSent remembers that
 * a reauthentication signal is outstanding.
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;

public class RiddleDownloadThread extends Thread implements Runnable {

	String mPath;
	int mRetry;
	boolean mImageWiFi;
	String mImageType;
	
	AndroidService mAndroidService;
	Context mContext;
	RiddleSocketThread mMainThread;
	DatabaseHelperFileUpload mDbHelperUpload;
	DatabaseHelperToken mDbHelperToken;

	RiddleDroidUtil mDroidUtil;
	
	C2SRuleProcessor mC2SRuleProcessor;
	int mRuleID;
	
	String mUserID;
	String mDeviceID;
	String mPasswordHex;
	String mAccessToken;
	String mRefreshToken;
	/**
	 * Set when a reauthentication signal is sent. It is cleared, with a signal of 0, after the
	 * next successful download.
	 */
	boolean mReAuthSent = false;
	
	
	// GET Image Data
	public RiddleDownloadThread(int ruleID, Context context, String imageType,
			String userID, String deviceID, int retry, String path, boolean wifi, AndroidService androidService, RiddleSocketThread mainThread, DatabaseHelperFileUpload dbHelperUpload, DatabaseHelperToken dbHelperToken, C2SRuleProcessor c2sRuleProcessor, RiddleDroidUtil droidUtil, String password, String accesstoken, String refreshtoken) {
		
		// Set data first
		mRuleID = ruleID;
		mContext = context;
		mUserID = userID;
		mImageType = imageType;
		mDeviceID = deviceID;
		mRetry = retry;
		mPath = path;
		mImageWiFi = wifi;
		
		mAndroidService = androidService;
		mMainThread = mainThread;
		mDbHelperUpload = dbHelperUpload;
		mDbHelperToken = dbHelperToken;
		
		mC2SRuleProcessor = c2sRuleProcessor;
		
		mDroidUtil = droidUtil;
		
		mPasswordHex = password;
		mAccessToken = accesstoken;
		mRefreshToken = refreshtoken;
		

	}

	boolean downloadImageFile(){
		boolean success = false;
		String downloadResult = null;
		
		try{
			// take the password from the main thread if we don't currently have it
			if(mPasswordHex == null && mMainThread != null)
			{
				// Falls back to the main thread's current password when none was passed in, or
				// when it was cleared after a "1" result.
				mPasswordHex = mMainThread.mPasswordHex;
			}
			
			// Prefetch the size of the image
			long fileLength = mDroidUtil.sizeOfImage(mImageType, mUserID, mDeviceID, mPasswordHex, mAccessToken, mRefreshToken);
			
			// Get Required Space
			boolean spaceReleased = mDroidUtil.removeAgingLogs(fileLength, "", mDbHelperUpload, mMainThread);
			long spaceAvailable = mDroidUtil.getAvailableSpace(mPath);
	    	// Failed cleanup or too little space ends this attempt before the download and fires
	    	// the failure actions; run then retries after mRetry seconds.
	    	if(!spaceReleased || spaceAvailable < fileLength){
	    		// Not enough space for the image
	    		mC2SRuleProcessor.fireActions(mRuleID, "eC2SCondition_DownloadFailure", false);
				return success;
	    	}
	    	
			// Download image Call
			downloadResult = mDroidUtil.downloadImageFile(mImageType, mUserID, mDeviceID, mPath, mPasswordHex, mAccessToken, mRefreshToken);
		}
		catch (Exception e) {
			// An exception leaves downloadResult null, which leads to the failure branch below.
			Log.e("RIDLC2S", "RiddleDownloadThread - Error downloading image", e);
		}
		
		// "1" marks an unauthorized download; unlike other failures, it neither deletes the file
		// nor fires the failure actions.
		if("1".equals(downloadResult))
		{
			// unauthorized
			// download image returned because of unauthorized access, request reauthorization
			mMainThread.sendAuthSignal2MainClient(1);
			mReAuthSent = true;
			// trigger reauth by clearing password hex
			mPasswordHex = null;
		}
		else if("true".equals(downloadResult)){
			// Remove Alert if we are reauthenticated and proper
			if(mReAuthSent){
				mMainThread.sendAuthSignal2MainClient(0);
				mReAuthSent = false;
			}
			success = true;
		}
		else{
			// Clean out empty files/other errors
			RiddleDroidUtil.deleteFileFromDevice(mPath);
			try {
				mC2SRuleProcessor.fireActions(mRuleID, "eC2SCondition_DownloadFailure", false);
			} catch (Exception e) {
				Log.e("RIDLC2S", "RiddleDownloadThread - Error firing actions for download failure", e);
			}
			
			// no password available, request reauthentication
			if(mPasswordHex == null){
				mMainThread.sendAuthSignal2MainClient(1);
				mReAuthSent = true;
			}
		}
		
		
		
		return success;
	}
	
	public void run() {
		
		if (Build.VERSION.SDK_INT > 9) {
		    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		    StrictMode.setThreadPolicy(policy);
		}
		
		boolean fileDownloaded = false;

		do{
			if(mAndroidService.isNetworkAvailable(mImageWiFi)){
				fileDownloaded = downloadImageFile();
			}
	
			if(fileDownloaded){
				mMainThread.deleteRuleFromC2S(mRuleID);
			}
			else{
				try {
					// mRetry is in seconds, so 30 sleeps 30000 ms. The loop ends only after a
					// successful download, and an interrupt only cuts one sleep short.
					sleep(mRetry * 1000);
				} catch (InterruptedException e) {
					Log.e("RIDLC2S", "RiddleDownloadThread - Error downloading image", e);
				}
			}
		}while(!fileDownloaded);
	}

}
