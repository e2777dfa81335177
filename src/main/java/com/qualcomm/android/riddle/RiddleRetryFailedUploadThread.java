/*
 * Retries pending file uploads in the background until told to stop. Each pass checks that the
 * main socket thread has not disabled uploads and that the network is available, with the Wi-Fi
 * setting taken from C2SRuleProcessor. It then asks the upload database how many uploads are
 * pending and, if any are, runs a new RiddleUploadThread on its own thread before sleeping mRetry
 * seconds. The loop ends when either flag stops it or an exception, including an interrupt during
 * the sleep, escapes.
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;

public class RiddleRetryFailedUploadThread extends Thread implements Runnable{

    /**
     * Static, so clearing it stops the loop of every instance at its next check.
     */
    static boolean      mRetryContinue = true;
    AndroidService		mAndroidService;
    RiddleDroidUtil		mDroidUtil;
    RiddleSocketThread  mMainThread;
    DatabaseHelperFileUpload  mDbHelperUpload;
    /**
     * Pause between passes in seconds; run multiplies it by 1000, so 30 gives a 30000 ms sleep.
     */
    public int          mRetry;

    Context mContext = null;

    public RiddleRetryFailedUploadThread(
            RiddleSocketThread mainThread, Context context,
            DatabaseHelperFileUpload dbHelperFileUpload, AndroidService androidService,
            RiddleDroidUtil droidUtil, int retry )
    {
        this.mMainThread = mainThread;
        mContext = context;
        mDbHelperUpload = dbHelperFileUpload;
        mAndroidService = androidService;
        mDroidUtil = droidUtil;
        this.mRetry = retry;
        Log.d("RIDLC2S","RiddleRetryFailedUploadThread - Spinning the Thread");
    }
    public void  run()
    {
        // permitAll lets network and disk calls made on this thread pass StrictMode; the policy
        // only applies above SDK 9.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            android.os.StrictMode.ThreadPolicy policy =
                    new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            android.os.StrictMode.setThreadPolicy(policy);
        }

        RiddleUploadThread riddleUploadThread = null;
        Log.d("RIDLC2S", "RiddleRetryFailedUploadThread: retry failed uploads every " + mRetry + " seconds");
        try
        {
            while (mRetryContinue && !this.mMainThread.mIsUploadDisabled)
            {

                if (this.mAndroidService.isNetworkAvailable(C2SRuleProcessor.mImageWiFi))
                {
                    int nCountofPendingUploads = mDbHelperUpload.getCountofPendingFileUploads();
                    if (nCountofPendingUploads > 0 )
                    {
                     	Log.d("RIDLC2S","RiddleRetryFailedUploadThread - Retrying " + nCountofPendingUploads + " Failed Uploads");
                        // The retry loop does not wait for this thread, so a new one can start on
                        // the next pass while an earlier one is still uploading.
                        riddleUploadThread = new RiddleUploadThread(mMainThread, mContext,  mDbHelperUpload, mAndroidService, mDroidUtil);
            		    Thread RIDLC2S_RetryUpload = new Thread(riddleUploadThread, "RIDLC2S_RetryUpload");
          		    	RIDLC2S_RetryUpload.start();
                    }
                    else
                    {
                     	Log.d("RIDLC2S","RiddleRetryFailedUploadThread - No Failed Uploads, retry later");
                    }

                }
                else
                {
                  Log.d("RIDLC2S","RiddleRetryFailedUploadThread - No connectivity - retry later");
                }
                // Sleeps after every pass, whatever happened, so the flags are seen again only
                // after mRetry seconds unless the thread is interrupted.
                Thread.sleep(this.mRetry * 1000);
            }
            Log.d("RIDLC2S","RiddleRetryFailedUploadThread isInterrupted");
        }
        catch ( Exception e )
        {
            // An interrupt during the sleep also lands here and ends the loop.
            Log.e("RIDLC2S","RiddleRetryFailedUploadThread - Stopping as C2S is killed", e);
        }
        Log.d("RIDLC2S","RiddleRetryFailedUploadThread - Exiting the Thread");

    }
}
