/*
 * Watches a store directory and uploads JSON data files to a fixed HTTPS endpoint as zip archives.
 * When a file is finished in the store, it is zipped beside the original, the original is deleted,
 * and the zip is posted. Zips that fail to upload stay in place. They are retried by a pass over
 * the store every 15 minutes, on each connectivity broadcast, and whenever the store is set. All
 * uploads, and moving zips to a new store, run inside mMutex, so the loop thread, the receiver's
 * threads and the observer thread never post or move the same store at once.
 */
package com.qualcomm.RIDL;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.FileObserver;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class cAccumUploadThread extends Thread implements Runnable
{
	/**
	 * Supplies the context used to register the connectivity receiver.
	 */
	protected cUserComponent mParent = null;
	/**
	 * Observer on the current store; it is replaced each time SetFileStore runs.
	 */
	protected FileObserver mObs = null;
	/**
	 * Joined to file names by plain concatenation, so it must end with a path separator.
	 */
	protected String mFileStore;
	/**
	 * Lock shared by UploadFile and the file moves in SetFileStore.
	 */
	protected Object mMutex = new Object();
	
	public cAccumUploadThread(cUserComponent parent, String fileStore)
	{
		mParent = parent;
		// The first call sees no previous store, so it only starts watching and runs one upload
		// pass.
		SetFileStore(fileStore);
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		// Broadcasts arrive on the main thread, so each upload pass is started on a new thread
		// instead.
		mParent.registerReceiver(new BroadcastReceiver() {
  		@Override
		  public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
				{
					// The device counts as connected unless the no-connectivity extra is present
					// and true.
					if (!(intent.hasExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY) &&
				  		intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,false)))
					{
						Log.i("RIDL-UI","received connection");
						Thread asyncUpload = new Thread(
							new Runnable() {
								@Override
								public void run() {
									try {
  									UploadAllFiles();
									} catch(Exception e) {
							 			Log.i("RIDL-UI","Upload thread exception",e);
							 		}
								}
							});
						asyncUpload.start();
					}
					else
					{
						Log.i("RIDL-UI","Accum onReceive() disconnected");
					}
				}
			}
		}, filter);
	}	

	public void run()
	{
		Log.i("RIDL-UI","AccumUpload thread started");
		
		while(!Thread.currentThread().isInterrupted())
		{
			try {
				// 15*60*1000 = 900,000 ms, so a pass runs about every 15 minutes.
				Thread.sleep(15*60*1000);
			} catch(Exception e) {
				Log.i("RIDL-UI","Sleep exception",e);
			}
			UploadAllFiles();
		}
		
		Log.i("RIDL-UI","AccumUpload thread exited");
	}
	
	protected void ZipAndUploadFile(String filename) throws Exception
	{	
		// The name must end in ".json". For example, "log.json" has length 8 and ".json" at index
		// 3 = 8-5, so it passes. "log.json.zip" fails, so this method ignores the observer events
		// for its own zips.
		if(filename.length() < 5 || filename.lastIndexOf(".json") != filename.length() - 5)
			return;
		
		String inFile = mFileStore + filename;
		String outFile = inFile + ".zip";
		File in = new File(inFile);

	  BufferedInputStream origin = new BufferedInputStream(new FileInputStream(in), 2048);
	  ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
	    new FileOutputStream(outFile)));
	  ZipEntry entry = new ZipEntry(filename);
	  out.putNextEntry(entry);
	  int count;
	  byte data[] = new byte[2048];
	  while ((count = origin.read(data, 0, 2048)) != -1) {
	     out.write(data, 0, count);
	  }
	  origin.close();
	  out.close();
	  Log.i("RIDL-UI","created zip " + outFile);
	  // The source is deleted once zipped, so from here on only the zip holds the data until the
	  // upload succeeds.
	  in.delete();
	  
	  UploadFile(outFile);
	}
	
	void UploadAllFiles()
	{
		Log.i("RIDL-UI","UploadAllFiles");
		File dir = new File(mFileStore);
		String[] files = dir.list();
		// A null list, such as when the directory is unreadable, ends the pass at once.
		for(int i = 0; files != null && i < files.length; i++)
		{
			String path = mFileStore+files[i];
			// Names of 9 or more characters that don't end in ".json.zip" are skipped.
			if(path.length() >= 9 && path.lastIndexOf(".json.zip") != path.length() - 9)
				continue;
			try {
  			if(!UploadFile(path))
  			{
  				Log.i("RIDL-UI","Upload of " + path + " failed");
  				// The first failure ends the pass, leaving the rest for the next one.
  				return;
  			}
			} catch(Exception e) {
				Log.i("RIDL-UI","Upload exception ",e);
				return;
			}
		}
	}
  
  
	protected boolean UploadFile(String path) throws Exception
	{
  	boolean uploaded;
  	if(path.length() < 9 || path.lastIndexOf(".json.zip") != path.length() - 9)
  		return false;
  	// Keeps two threads from posting the same zip, and keeps SetFileStore from moving files
  	// mid-upload.
  	synchronized(mMutex)
		{
			Log.i("RIDL-UI","Uploading "+path);
  		HttpsURLConnection httpCon = (HttpsURLConnection) new URL("https://upload.example/RIDL.php").openConnection();
  		httpCon.setHostnameVerifier(new HostnameVerifier() {
    		public boolean verify(String hostname, SSLSession session) {
        	// The certificate must name the host, as the platform's own verifier checks.
        	return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    		}
			});
  
    	httpCon.setDoInput(true);
    	httpCon.setDoOutput(true);
    // Don't use a cached copy.
    	httpCon.setUseCaches(false);
    	httpCon.setRequestMethod("POST");
    	httpCon.setRequestProperty("Connection", "Keep-Alive");
    	// The boundary "*****" must match the delimiters written at the start and the end of the
    	// body.
    	httpCon.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

    	DataOutputStream os = new DataOutputStream(httpCon.getOutputStream());
    	os.writeBytes("--*****\r\n");
    	// The full path, not just the name, is sent as the form's filename.
    	os.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + path +
		        "\"" + "\r\n");
    	os.writeBytes("\r\n");

    	// create a buffer of at most 1 MB
    FileInputStream is = new FileInputStream(path);
    int bytes = is.available();
    // The chunk is sized from the bytes the stream reports as available, capped at 1,048,576 (1
    // MB).
    int bufferSize = Math.min(bytes, 1048576);
    byte[] buffer = new byte[bufferSize];

    // read file and write it into form...
          int bytesRead = is.read(buffer, 0, bufferSize);
             int totalbytes = bytesRead;
    while (bytesRead > 0)
    {
        os.write(buffer, 0, bytesRead);
        bytes = is.available();
        bufferSize = Math.min(bytes, 1048576);
        bytesRead = is.read(buffer, 0, bufferSize);
             totalbytes += bytesRead;
    }
    os.writeBytes("\r\n");
    os.writeBytes("--*****--\r\n");
    // Asking for the response finishes sending the request body and waits for the server's reply.
    String     rspMessage = httpCon.getResponseMessage();
  	int rspCode = httpCon.getResponseCode();

    // close streams
    is.close();
    
    os.flush();
    os.close();
    Log.i("RIDL-UI","uploaded file " + rspCode + " txt: " + rspMessage);
    // Only HTTP 200 deletes the zip. Any other code keeps it for a later pass.
    if(rspCode == HttpsURLConnection.HTTP_OK)
    {
    	new File(path).delete();
			uploaded = true;
    }
    else
    {
    	uploaded = false;
    }
  	}
  	return uploaded;
	}
  
	/**
	 * Moves waiting zips from the old store to the new one, re-points the observer, then uploads
	 * the backlog.
	 */
	protected void SetFileStore(String fileStore)
	{
		String oldStore = mFileStore;
		mFileStore = fileStore;
		
		if(oldStore != null)
		{
			// The lock keeps an upload from starting on a zip while it is being moved.
			synchronized(mMutex)
			{
				File dir = new File(oldStore);
				String[] files = dir.list();
				for(int i = 0; files != null && i < files.length; i++)
				{
					if(files[i].length() < 9 || files[i].lastIndexOf(".json.zip") != files[i].length() - 9)
						continue;
						
					String filename = files[i].substring(files[i].lastIndexOf("/") + 1);
					File file = new File(dir, files[i]);
					boolean bMoved = file.renameTo(new File(fileStore + filename));
					if(!bMoved)
					{
						Log.i("RIDL-UI","Could not move "+files[i]);
					}
				}
			}
		}
		if(mObs != null)
			mObs.stopWatching();
		// Events arrive on the observer's own thread. CLOSE_WRITE or ATTRIB on a ".json" file
		// starts a zip and upload.
		mObs = new FileObserver(fileStore)
		{
			public void onEvent(int event, String path)
			{
				if(event == FileObserver.CLOSE_WRITE || event == FileObserver.ATTRIB)
				{
					Log.i("RIDL-UI","File closed "+path);
					try {
							ZipAndUploadFile(path);
					} catch(Exception e) {
				 		Log.i("RIDL-UI","Zip exception",e);
				 	}
				}
			}
		};
		mObs.startWatching();
		Log.i("RIDL-UI","AccumUpload watching"+fileStore);
		
		// Now retro process files that may have been missed between times
		
		UploadAllFiles();
	}
}
