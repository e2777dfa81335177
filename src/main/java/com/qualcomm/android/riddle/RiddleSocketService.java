/*
 * Android service that owns the shared objects of the client: the two SQLite helpers,
 * AndroidService and RiddleDroidUtil. It starts worker threads from onStartCommand. A start with
 * no intent, no action, or a boot or user-start action launches the main RiddleSocketThread if it
 * is not already alive. A connectivity change starts a one-off RiddleUploadThread for pending
 * uploads, but only once a main thread exists. onDestroy waits briefly for the main thread and
 * interrupts it if it is still running.
 */
package com.qualcomm.android.riddle;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;

import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RiddleSocketService extends Service {
	
    /**
     * Checked before starting a second main thread and as a precondition for upload retries;
     * cleared in onDestroy.
     */
    Thread                   mRIDLC2S_Main = null;         // Main Thread
    RiddleSocketThread       mRiddleSocketThread = null;   // RiddleSocket Class
    DatabaseHelperFileUpload mDbHelperUpload = null;       // SQLite Database Helper
    DatabaseHelperToken      mDbHelperToken = null;        // SQLite Database Helper
    AndroidService           mAndroidService = null;       // AndroidService Class
    RiddleDroidUtil          mDroidUtil = null;            // DroidUtil Class
    Context                  mContext = null;
    
    // timestamp for debugging
    public static String  cC2S_Timestamp;
    
    /**
     * On failure the field stays null and the service carries on, so threads built afterwards
     * receive a null helper.
     */
    void getFileUploadDB(){
    	// SQLite Database for Managing the file uploads
    	try {
    		mDbHelperUpload = new DatabaseHelperFileUpload(mContext, "RIDLC2S_FileUpload.db");
    	} catch (Exception e){
    		mDbHelperUpload = null;
    		Log.e("RIDLC2S","FATAL - Error Creating/Accessing SQLite Fileupload Database",e);
    	}
    }   
    
    void getTokenDB(){
    	// SQLite Database for Managing the Authentication Tokens
        try {
	        mDbHelperToken = new DatabaseHelperToken(mContext, "RIDLC2S_Token.db");
        } catch (Exception e){
        	mDbHelperToken = null;
        	Log.e("RIDLC2S","FATAL - Error Creating/Accessing SQLite Token Database",e);
        }
    }
    
    /**
     * Has no members, so clients that bind get no access to the service through it.
     */
    public class RiddleSocketServiceBinder extends Binder {
    	
    }
    
    private final IBinder mBinder = new RiddleSocketServiceBinder();

    /**
     * Other application components can call this method to bind to the service
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public void onCreate() {
        Log.i("RIDLC2S","onCreate service");
   }

    @Override
    public void onDestroy() {
        Log.i("RIDLC2S","Service - onDestroy: Stop Service");
        try {
            if (mRIDLC2S_Main != null){
	           // Waits up to 2 seconds; the reference is cleared whether or not the thread has
	           // finished.
	           mRIDLC2S_Main.join(2000);
	           if (mRIDLC2S_Main.isAlive()){
	        	  Log.i("RIDLC2S","Service - RIDLC2S_Main Thread is Alive, Interrupting it now");
	        	  mRIDLC2S_Main.interrupt();
	           }
	           mRIDLC2S_Main = null;
            }
        } catch (InterruptedException e) {
            // Reached if the thread running onDestroy is itself interrupted while joining.
            Log.e("RIDLC2S","Service - Worker Thread is Alive, Cannot Interrupt",e);
        }
        super.onDestroy();
    }    
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startID){
    	String svc_action;
    	mContext = getApplicationContext();
    	
    	// Runs on every start command, creating new helpers and replacing the fields; a main
    	// thread already running keeps the helpers it was built with.
    	getFileUploadDB();
    	getTokenDB();
    	
	    // Start up the main thread only when there is no action, or for a boot
    	// or user start; a connectivity change retries the pending uploads
    	if (this.mAndroidService == null) {
    		this.mAndroidService = new AndroidService(mContext); 
    	}
    	if (this.mDroidUtil == null) {
    		this.mDroidUtil = new RiddleDroidUtil(this.mAndroidService, mDbHelperToken);
    	}
  		svc_action = null;
    	if (intent != null)
    		svc_action = intent.getAction();
    	// A null intent also arrives when the system restarts a sticky service, so that restart
    	// takes this path; any other action only returns START_STICKY.
    	if ((intent == null) || (svc_action == null) || ("BOOT_COMPLETED".equals(svc_action)) || ("USER_STARTED".equals(svc_action))) {
	      this.runStartRiddleSocketThread();
	      Log.i("RIDLC2S","Service - onStartCommand: Start Service");
    	} else if ("CONNECTIVITY_CHANGE".equals(svc_action)) {
 	      this.runStartRiddleUploadThread();
	      Log.i("RIDLC2S","Service - onStartCommand: Retry Failed Uploads");
    	}
       
        super.onStartCommand(intent, flags, startID);
        // Asks the system to recreate the service after it is killed.
        return START_STICKY;
    }        

    /**
     * Starts the main thread unless it is already running, so onDestroy and upload retries act on
     * the one thread.
     */
    protected void runStartRiddleSocketThread() {
        if (mRIDLC2S_Main != null && mRIDLC2S_Main.isAlive()) {
            return;
        }
        mRiddleSocketThread = new RiddleSocketThread( mContext,mDbHelperUpload,mDbHelperToken, mAndroidService, mDroidUtil);           
        mRIDLC2S_Main = new Thread(mRiddleSocketThread, "RIDLC2S_Main");
        // Highest thread priority for the main worker.
        mRIDLC2S_Main.setPriority(Thread.MAX_PRIORITY);
        mRIDLC2S_Main.start();
        // Fetch the timestamp of C2S and print it for traceability
        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), 0);
            // Takes the build time from the classes.dex entry of the installed package; any
            // failure, such as a missing entry, gives the fallback text.
            ZipFile zf = new ZipFile(ai.sourceDir);
            ZipEntry ze = zf.getEntry("classes.dex");
            cC2S_Timestamp = "C2S Timestamp: " + (new Date(ze.getTime()));
            zf.close();
        }
        catch (Exception e) {
        	cC2S_Timestamp = ("C2S Timestamp: " + "Cannot Get the correct build time");
        }
        Log.d("RIDLC2S",cC2S_Timestamp + "\n WOW URL: https://server.example/RIDL/run");
    }
    
    protected void runStartRiddleUploadThread() {
        RiddleUploadThread riddleUploadThread = null;
    	// Skipped when no main thread has been started or when mbIsLogKit is set; the main thread
    	// is not checked for being alive.
    	if ((this.mRIDLC2S_Main != null) && (!this.mAndroidService.mbIsLogKit)) {
        	// Start up the Upload Thread ...
        	Log.d("RIDLC2S","RiddleSocketService: uploading failed/pending uploads");
        	try {
                riddleUploadThread = new RiddleUploadThread(this.mRiddleSocketThread, mContext, this.mDbHelperUpload, mAndroidService, mDroidUtil);
        		Thread RIDLC2S_FailedUploads = new Thread(riddleUploadThread, "RIDLC2S_FailedUploads");
        		RIDLC2S_FailedUploads.start();
        	} catch (Exception e) {
        		Log.e("RIDLC2S","RiddleSocketService - Error Forking Upload Thread",e);
      	}
    	}
    }
}
