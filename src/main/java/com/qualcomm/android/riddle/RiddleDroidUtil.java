package com.qualcomm.android.riddle;

import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;
import com.qualcomm.android.riddle.sqlite.FileUploadEntity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RiddleDroidUtil{
	public RiddleDroidUtil(AndroidService pService, DatabaseHelperToken pDbHelperToken) {
		mAndroidService = pService;
		mDbHelperToken = pDbHelperToken;
		
		// SetDefaultStoragePaths must run first, since GetFreeStorage(null) copies
		// mFileStorePaths; the null argument also clears mC2SLogpath so any store may be chosen.
		SetDefaultStoragePaths();
		GetFreeStorage(null);

	}

	
	/**
	 * Creates riddle alerts and sends emails to the corresponding users depending on what is sent from var sendEmails.
	 * @param pDeviceId device id
	 * @param pUserId user id
	 * @param sendEmails if true emails would be sent out
	 * @param pAlertMessage the alert message, the exception stack trace will be appended to this
	 * @param e the exception for alerts that come from a exception error
	 * @return the response string from the server
	 */
	public static String createRiddleAlert(String pDeviceId, String pUserId,
			Boolean sendEmails, String pAlertMessage, Exception e) {
		RiddleServerRequest riddle = new RiddleServerRequest(
				"https://app-server.example/RIDL/run", mAndroidService);
		String websvcResult = null;
		try {
			// append exception stack trace, when there is one. mAndroidService is assigned only by
			// the constructor, so an instance must exist before this static call.
			if (e != null) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));
				pAlertMessage = pAlertMessage + sw.toString();
			}
			riddle.setParameter("PJMRCLASS", "com.qualcomm.riddle.RiddleService");
			riddle.setParameter("ID", "2");
			riddle.setParameter("ACTION", "createRiddleAlert");
			riddle.setParameter("DEVICEID", pDeviceId);
			riddle.setParameter("USERID", pUserId);
			riddle.setParameter("C2SVERSION", RiddleSocketService.cC2S_Timestamp);
			riddle.setParameter("ALERTMESSAGE", pAlertMessage);
			riddle.setParameter("SENDEMAIL", String.valueOf(sendEmails));
			websvcResult = riddle.sendGet();
			// A null reply and a reply carrying an HTTP 500 page are both turned into readable
			// messages; any other reply is returned as is.
			if (websvcResult == null) {
				websvcResult = "Could not create alerts";
			} else if (websvcResult.contains("HTTP Status 500")) {
				websvcResult = "HTTP Error 500 Internal Server Error";
			}
		} catch (Exception ex) {
			Log.e("RIDLC2S", "RiddleDroidUtil: createRiddleAlert", ex);
			websvcResult = "Could not contact server to create alerts at this time.";
		}

		return websvcResult;
	}



	/**
	 * Remove files that have failed on upload until enough space is available
	 * 
	 * @param dbHelper The FileUpload Database Helper
	 */
	public boolean removeAgingLogs(
			long fileSize,
			String fileName,
			DatabaseHelperFileUpload dbHelper, 
			RiddleSocketThread mainThread) {

		long remaining = getAvailableSpace(RiddleDroidUtil.mC2SLogpath);
		// Working copy, so that GetFreeStorage can drop stores during aging without shrinking
		// mFileStorePaths.
		ArrayList<String> tempStorageSet = new ArrayList<String>(mFileStorePaths);

		// Enough room already: return without touching files or sending a status indicator.
		if(remaining > fileSize)
		{			
			return true;
		}
		
		try
		{
			// LOCK_MUTEX is static, so aging is serialised across all instances.
			synchronized (LOCK_MUTEX)
			{
				// Go through file upload entity classes to obtain entries that have failed
				for(FileUploadEntity singleEntity : dbHelper.getAllFailedFileUpload())
				{

					do{
						// Moving to another store comes before deleting anything. GetFreeStorage
						// removes the store already in use from the working copy, so repeated
						// calls step through the other stores. Once it returns false, this entry's
						// file is deleted.
						if(GetFreeStorage(tempStorageSet))
						{
							remaining = getAvailableSpace(RiddleDroidUtil.mC2SLogpath);
							if(remaining > fileSize)
							{			
								return true;
							}
							continue;
						}
						
						int uploaded = singleEntity.getUploaded();
						String origFileName = singleEntity.getOrigFileName();
						String zippedFileName = singleEntity.getZippedFileName();
						String deviceId = singleEntity.getDeviceID();
						String hashCode = singleEntity.getEventID();
						String userId = singleEntity.getUserID();
						long origFileSize = singleEntity.getOrigFileSize();
						int ruleId = singleEntity.getRuleID();
						int compId = singleEntity.getCompID();

						// If the file is not the one being uploaded, delete it
						if(zippedFileName != null && !zippedFileName.equalsIgnoreCase(fileName))
						{
							deleteFileFromDevice(zippedFileName);

							// Remove the record from database
							dbHelper.deleteFileUploadRecord(origFileName, origFileSize, zippedFileName, uploaded,
									deviceId, hashCode, ruleId, compId, userId);
						}

						// if we deleted enough space we are good for now
						remaining = getAvailableSpace(RiddleDroidUtil.mC2SLogpath);
						if(remaining > fileSize)
						{			
							// Status 6 is sent only when a deletion freed enough room. Every
							// failure path, including an exception, sends 7 and returns false.
							mainThread.sendStatusIndicators2MainClient(6);
							return true;
						}
						// move on to the next failed entry
						break;

					}while(remaining <= fileSize);
				}

			}
		}catch(Exception e)
		{
			Log.e("RIDLC2S", "removeAgingLogs - Aging Failed", e);

		}
		
		mainThread.sendStatusIndicators2MainClient(7);
		return false;
	}


	/**
	 * Delete file from android device
	 * 
	 * @param filePath The file name
	 */
	public static void deleteFileFromDevice(String filePath) {

		// A File object to represent the filename
		File f = new File(filePath);

		// Check if file was deleted successfully
		if (f.delete())
			Log.d("RIDLC2S","File deleted: " + filePath);
		else
			Log.d("RIDLC2S","File not deleted: " + filePath);
	}

	/**
	 * returns the available size of the file system directory passed to it
	 * 
	 * @param dirName A string defining the directory.
	 * So we can pass it any non null directory and it will return available size
	 */

	synchronized public long getAvailableSpace(String dirName) {

		File path = new File(dirName);

		// A file or a path that does not exist is measured through its parent. For example,
		// "/data/SelfHost/QCLogs/a.zip" reports the free space of "/data/SelfHost/QCLogs". A path
		// with no parent gives -1.
		if (!path.isDirectory())
			path = path.getParentFile();

		return path == null ? -1 : path.getFreeSpace();

	}

	/**
	 * downloadImage -
	 * 
	 * @param imageType
	 *            Image type
	 * @param username
	 *            Riddle User ID
	 * @param deviceID
	 *            Device ID
	 * @param fileSpec
	 *            Absolute Path and name of image file to be saved in on device storage
	 * @return download status
	 */
	public String downloadImageFile(String imageType, String username,
			String deviceID, String fileSpec, String passwd, 
			String accessToken, String refreshToken) throws Exception {
		String status = "false";
		RiddleServerRequest riddle = null;
		// A null passwd selects the token gateway and bearer tokens. Otherwise the app server is
		// used and the password travels as a request parameter. The same split appears in each
		// server call below.
		if (passwd== null) {
			riddle = new RiddleServerRequest(
					"https://auth-gateway.example/RIDL/run",mAndroidService);
		} else {
			riddle = new RiddleServerRequest(
					"https://app-server.example/RIDL/run", mAndroidService);
		}
		try {
			riddle.setParameter("PJMRCLASS",
					"com.qualcomm.riddle.RiddleService");
			riddle.setParameter("ID", "2");
			riddle.setParameter("ACTION", "downloadImage");
			riddle.setParameter("IMAGETYPE", imageType);
			riddle.setParameter("USERID", username);
			riddle.setParameter("DEVICEID", deviceID);
			Log.i("RIDLC2S", "RiddleDroidUtil - downloadImage is being processed");
			Log.i("RIDLC2S", "RiddleDroidUtil - URL: " + riddle.getURL());
			if (passwd == null) {
				status = riddle.downloadImageFile(fileSpec, null, accessToken);
				// A "2" reply causes one token refresh and a single retry. If the refresh fails,
				// null is passed as the token.
				if("2".equals(status))
				{
					status = riddle.downloadImageFile(fileSpec, null, refreshTokensFromOauth(username, refreshToken));
				}			
			} else {
				riddle.setParameter("PASSWORD", passwd);
				status = riddle.downloadImageFile(fileSpec, passwd, null);
			}
			// A "2" that survives the retry is reported as "1". Any exception yields "false".
			if("2".equals(status))
			{
				status = "1";
			}			
		} catch (Exception e) {
			Log.e("RIDLC2S", "RiddleDroidUtil: downloadImage", e);
			status = "false";
		}
		return status;
	}

	/**
	 * Get size of image from server
	 * 
	 * @param imageType
	 *            Image type
	 * @param username
	 *            Riddle User ID
	 * @param deviceID
	 *            Device ID
	 * @return Size of image in bytes
	 */
	public long sizeOfImage(String imageType, String username, String deviceID, String passwd,
			String accessToken, String refreshToken) throws Exception {
		long size = -1;
		String websvcResult = "";
		RiddleServerRequest riddle = null;
		if (passwd== null) {
			riddle = new RiddleServerRequest(
					"https://auth-gateway.example/RIDL/run",mAndroidService);
		} else { 
			riddle = new RiddleServerRequest(
					"https://app-server.example/RIDL/run", mAndroidService);
		}
		try {
			riddle.setParameter("PJMRCLASS",
					"com.qualcomm.riddle.RiddleService");
			riddle.setParameter("ID", "2");
			riddle.setParameter("ACTION", "sizeOfImage");
			riddle.setParameter("IMAGETYPE", imageType);
			riddle.setParameter("USERID", username);
			riddle.setParameter("DEVICEID", deviceID);
			Log.i("RIDLC2S",
					"RiddleDroidUtil - sizeOfImage is being processed");
			Log.i("RIDLC2S", "RiddleDroidUtil - URL: " + riddle.getURL());
			if (passwd== null) {
				websvcResult = riddle.sendGet(accessToken);
				if("2".equals(websvcResult))
				{
					websvcResult = riddle.sendGet(refreshTokensFromOauth(username, refreshToken));		
				}
			} else {
				riddle.setParameter("PASSWORD", passwd);
				websvcResult = riddle.sendGet();
			}
			Log.i("RIDLC2S",
					"RiddleDroidUtil - Result of WS CALL (sizeOfImage):"
							+ websvcResult);
			// An empty reply, or "2" for a token that is still refused, leaves -1. A null or
			// non-numeric reply throws in Long.valueOf, is caught, and also yields -1.
			if (!"".equals(websvcResult) && !"2".equals(websvcResult)) {
				size = Long.valueOf(websvcResult);
			}
		} catch (Exception e) {
			Log.e("RIDLC2S", "RiddleDroidUtil: sizeOfImage", e);
		}
		return size;
	}

	/**
	 * Query the server about the image
	 * 
	 * @param imageType
	 *            Image type
	 * @param username
	 *            Riddle User ID
	 * @param deviceID
	 *            Device ID
	 * @return "true" or "false" from the server, otherwise "1"
	 */
	public String queryImage(String imageType, String username, String deviceID, String passwd,
			String accessToken, String refreshToken) throws Exception {
		String websvcResult = "1";
		RiddleServerRequest riddle = null;
		if (passwd== null) {
			riddle = new RiddleServerRequest(
					"https://auth-gateway.example/RIDL/run",mAndroidService);
		} else {
			riddle = new RiddleServerRequest(
					"https://app-server.example/RIDL/run", mAndroidService);
		}
		try {
			riddle.setParameter("PJMRCLASS",
					"com.qualcomm.riddle.RiddleService");
			riddle.setParameter("ID", "2");
			riddle.setParameter("ACTION", "queryImage");
			riddle.setParameter("IMAGETYPE", imageType);
			riddle.setParameter("USERID", username);
			riddle.setParameter("DEVICEID", deviceID);
			Log.i("RIDLC2S",
					"RiddleDroidUtil - queryImage is being processed");
			Log.i("RIDLC2S", "RiddleDroidUtil - URL: " + riddle.getURL());
			if (passwd== null) {
				websvcResult = riddle.sendGet(accessToken);
				if("2".equals(websvcResult))
				{
					websvcResult = riddle.sendGet(refreshTokensFromOauth(username, refreshToken));		
				}
			} else { 
				riddle.setParameter("PASSWORD", passwd);
				websvcResult = riddle.sendGet();
			}
			Log.i("RIDLC2S",
					"RiddleDroidUtil - Result of WS CALL (queryImage):"
							+ websvcResult);
			// Only "true" or "false", in any case, are passed through. Every other reply, and
			// every exception, returns "1".
			if("2".equals(websvcResult))
			{
				// trigger retry to query image by AndroidService
				websvcResult = "1";
			}
			else if(true == "true".equalsIgnoreCase(websvcResult)){
				return websvcResult;
			}
			else if(true == "false".equalsIgnoreCase(websvcResult))
			{
				return websvcResult;
			}
			
		} catch (Exception e) {
			Log.e("RIDLC2S", "RiddleDroidUtil: queryImage", e);
		}
		return "1";
	}

	/**
	 * Register device with server for updates or device exclusion
	 * 
	 * @param username
	 *            Riddle User ID
	 * @param deviceID
	 *            Device ID
	 * @return Status if registration was successful or error code
	 */
	public String registerDevice(String username, String deviceID, String complist,
			String passwd, String accessToken, String refreshToken ) throws Exception {
		String websvcResult = "1";
		RiddleServerRequest riddle = null;
		if (passwd == null) {
			riddle = new RiddleServerRequest(
					"https://auth-gateway.example/RIDL/run",mAndroidService);
		}
		else {
			riddle = new RiddleServerRequest(
					"https://app-server.example/RIDL/run", mAndroidService);
		}
		try {
			riddle.setParameter("PJMRCLASS",
					"com.qualcomm.riddle.RiddleService");
			riddle.setParameter("ID", "2");
			riddle.setParameter("DEVICEID", deviceID);
			riddle.setParameter("ACTION", "registerDevice");
			riddle.setParameter("USERID", username);
			riddle.setParameter("COMPLIST", complist);
			Log.i("RIDLC2S",
					"RiddleDroidUtil - registerDevice: COMPLIST = " + complist);
			Log.i("RIDLC2S",
					"RiddleDroidUtil - registerDevice is being processed");
			Log.i("RIDLC2S", "RiddleDroidUtil - URL: " + riddle.getURL());
			if (passwd == null) {
				websvcResult = riddle.sendGet(accessToken);
				if("2".equals(websvcResult)) {
					websvcResult = riddle.sendGet(refreshTokensFromOauth(username, refreshToken));			
				}
			} else {
				riddle.setParameter("PASSWORD", passwd);
				websvcResult = riddle.sendGet();
			}
			Log.i("RIDLC2S",
					"RiddleDroidUtil - Result of WS CALL:" + websvcResult);
			if("2".equals(websvcResult))
			{
				// trigger retry to register device by AndroidService
				websvcResult = "1";
			}
			else if (websvcResult == null || websvcResult.contains("500")) {
				//AndroidService will retry again to register device.
				//When password is null i.e CorporateUser. Return
				//"1" for websvcResult. 
				//When password is available i.e StandAloneUser. Return
				//CommunicationError - SOCKET_TIMEOUT. 
					if(passwd == null)
						websvcResult = "1";
					else 
						websvcResult = "3";
			}
		} catch (UnknownHostException uhe) {
			Log.e("RIDLC2S", "RiddleDroidUtil: registerDevice", uhe);
			//AndroidService will retry again to register device.
			//When password is null i.e CorporateUser. Return
			//"1" for websvcResult. 
			//When password is available i.e StandAloneUser. Return
			//CommunicationError - SOCKET_TIMEOUT. 			
			if(passwd == null)
				websvcResult = "1";
			else
				websvcResult = "3";
		} 
		catch (Exception e) {
			Log.e("RIDLC2S", "RiddleDroidUtil: registerDevice", e);
			websvcResult = "1";
		}
		return websvcResult;
	}

	/**
	 * Get rule parts
	 * 
	 * @param username
	 *            Riddle User ID
	 * @param deviceID
	 *            Device ID
	 * @return Json rule parts from server
	 */
	public String registerMyRulesFromServer(String username, String deviceID,
			String passwd, String accessToken, String refreshToken ) throws Exception {
		String websvcResult = null;
		RiddleServerRequest riddle = null;
		if (passwd== null) {
			riddle = new RiddleServerRequest(
					"https://auth-gateway.example/RIDL/run",mAndroidService);
		} else {
			riddle = new RiddleServerRequest(
					"https://app-server.example/RIDL/run", mAndroidService);
		}
		try {
			riddle.setParameter("PJMRCLASS",
					"com.qualcomm.riddle.RiddleService");
			riddle.setParameter("ID", "2");
			riddle.setParameter("ACTION", "registerMyRulesFromServer");
			riddle.setParameter("USERID", username);
			riddle.setParameter("DEVICEID", deviceID);
			riddle.setParameter("RULEPARTS", "3");
			Log.i("RIDLC2S",
					"RiddleDroidUtil - registerMyRulesFromServer is being processed");
			Log.i("RIDLC2S", "RiddleDroidUtil - URL: " + riddle.getURL());

			if (passwd== null) {
				websvcResult = riddle.sendGet(accessToken);
				if("2".equals(websvcResult))
				{
					websvcResult = riddle.sendGet(refreshTokensFromOauth(username, refreshToken));		
				}		
			} else {
				riddle.setParameter("PASSWORD", passwd);
				websvcResult = riddle.sendGet();
			}
			// A "2" reply becomes "1"; an exception returns null, so callers must handle both.
			if("2".equals(websvcResult))
			{
				// trigger retry to register rule parts server by AndroidService
				websvcResult = "1";
			}
		} catch (Exception e) {
			Log.e("RIDLC2S", "RiddleDroidUtil: registerMyRulesFromServer", e);
			websvcResult = null;
		}
		return websvcResult;
	}
	
	void getTokensFromOauth(String username, String password)
	{
		RiddleServerRequest riddle = null;
		riddle = new RiddleServerRequest(
			"https://auth-gateway.example/api/ridl/token", mAndroidService);
		String accessToken = null;
		String refreshToken = null;
		String result = null;
		try
		{
			List<NameValuePair> postParams = new ArrayList<NameValuePair>(5);
			postParams.add(new BasicNameValuePair("grant_type", "password"));
			postParams.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			postParams.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
			postParams.add(new BasicNameValuePair("username", username));			
			postParams.add(new BasicNameValuePair("password", password));			
			Log.i("RIDLC2S",
					"RiddleDroidUtil - getTokensFromOauth is being processed");
			result = riddle.sendPost(postParams);
			if(null != result)
			{
				JSONObject jsonRoot = new JSONObject(result);			
				if (null != jsonRoot) {
					accessToken = jsonRoot.getString("access_token");
					refreshToken = jsonRoot.getString("refresh_token");	
				}
			}
			// Stored tokens are replaced only when both were read. getString throws if either key
			// is missing, which keeps the old pair. deleteTokens runs before insertTokens so one
			// pair is held at a time.
			if(null != accessToken && null != refreshToken)
			{
				mDbHelperToken.deleteTokens();
				mDbHelperToken.insertTokens(username, accessToken, refreshToken);		                    		
			}
			else
			{
				Log.i("RIDLC2S",
						"RiddleDroidUtil - getTokensFromOauth failed to acquire tokens");
			}			
		}
		catch(Exception e)
		{
			Log.e("RIDLC2S",
				"RiddleDroidUtil - getTokensFromOauth failed to acquire tokens", e);
		}
		return;
	}
	
	/**
	 * Returns the new access token, or null on any failure. The refreshToken parameter is
	 * overwritten with the refresh token from the reply, so that is the one stored.
	 */
	String refreshTokensFromOauth(String username, String refreshToken)
	{
		String newAccessToken = null;
		RiddleServerRequest riddle = null;
		riddle = new RiddleServerRequest(
			"https://auth-gateway.example/api/ridl/token", mAndroidService);
		String accessToken = null;
		String result = null;
		try
		{
			List<NameValuePair> postParams = new ArrayList<NameValuePair>(4);
			postParams.add(new BasicNameValuePair("grant_type", "refresh_token"));
			postParams.add(new BasicNameValuePair("client_id", "YOUR_CLIENT_ID"));
			postParams.add(new BasicNameValuePair("client_secret", "YOUR_CLIENT_SECRET"));
			postParams.add(new BasicNameValuePair("refresh_token", refreshToken));			
			Log.i("RIDLC2S",
					"RiddleDroidUtil - refreshTokensFromOauth is being processed");
			result = riddle.sendPost(postParams);
			if(null != result)
			{
				JSONObject jsonRoot = new JSONObject(result);			
				if (null != jsonRoot) {
					accessToken = jsonRoot.getString("access_token");
					refreshToken = jsonRoot.getString("refresh_token");	
				}
			}			
			if(null != accessToken && null != refreshToken)
			{
				mDbHelperToken.deleteTokens();
				mDbHelperToken.insertTokens(username, accessToken, refreshToken);		                    		
				newAccessToken = accessToken;
			}
			else
			{
				Log.e("RIDLC2S",
						"RiddleDroidUtil: refreshTokensFromOauth failed to acquire tokens");
			}			
		}
		catch(Exception e)
		{
			Log.e("RIDLC2S",
				"RiddleDroidUtil: refreshTokensFromOauth failed to acquire tokens", e);
		}
		return newAccessToken;
	}
	
	public void SetDefaultStoragePaths()
	{
		// Cleared first so that repeated calls do not duplicate entries. The order matters: on
		// equal free space the earliest path wins, because the pick below uses a strict
		// comparison.
		mFileStorePaths.clear();
		mFileStorePaths.add("/data/SelfHost/QCLogs/");
		//look for any possible storage
		for (int i = 0 ; i < 10 ; i++) {
			// Ten candidates, sdcard0 to sdcard9; absent ones are dropped by GetFreeStorage.
			mFileStorePaths.add("/storage/sdcard" + i + "/QCLogs");
		}
	}
	
	public boolean GetFreeStorage(ArrayList<String> tempFileStorePaths)
	{

		if(tempFileStorePaths == null)
		{
			// A null argument clears the current store so it is not excluded, and works on a copy
			// of mFileStorePaths.
			mC2SLogpath = "";
			tempFileStorePaths = new ArrayList<String>(mFileStorePaths);
		}
		int freeStoreIndx = -1;
		long maxFreeStore = 0;
		for (int indx = 0 ; indx < tempFileStorePaths.size(); ) 
		{
			try 
			{
				String dir = tempFileStorePaths.get(indx);
				File dirFile = new File(dir);
				// The index advances only when a path is kept, because remove shifts later entries
				// down. Missing sdcard paths are dropped without an error log. A path whose check
				// throws is kept.
				if(dirFile.mkdirs() || dirFile.exists())
				{
					++indx;
				}
				else {
					if(false == dir.contains("/storage/sdcard"))
					{
						Log.e("RIDLC2S", "Failed to create storage " + dir);
					}
					tempFileStorePaths.remove(indx);
				}
			}catch(Exception ex)
			{
				++indx;
				Log.i("RIDLC2S", "could not get path exception " + ex);
			}
		}

		boolean bRetry = true;
		String dir = "";
		while(bRetry)
		{
			bRetry = false;
			freeStoreIndx = -1;
			maxFreeStore = 0;
			for (int indx = 0 ; indx < tempFileStorePaths.size(); indx++) 
			{
				String file = tempFileStorePaths.get(indx);
				long free = new File(file).getFreeSpace();
				// The comparison is strict and starts from 0, so a store reporting no free space
				// is never chosen. If every store reports 0, the method returns false.
				if(maxFreeStore < free)
				{
					freeStoreIndx = indx;
					maxFreeStore = free;
				}
				Log.i("RIDLC2S", "file: " + file + " spc: " + free);
			}
			if(freeStoreIndx == -1)
			{
				Log.e("RIDLC2S", "Error: Could not find free storage");
				return false;
			}
			dir = tempFileStorePaths.get(freeStoreIndx);

			int pathIndx = dir.lastIndexOf("/");
			// A trailing slash is added so the comparison below matches mC2SLogpath's form. For
			// example, "/storage/sdcard1/QCLogs" becomes "/storage/sdcard1/QCLogs/".
			if(pathIndx != dir.length() - 1)
			{
				dir = dir + "/";
			}
			// The store already in use is removed and the pick is rerun. A call with a non-null
			// list therefore either moves to a different store or fails.
			if(dir.compareTo(mC2SLogpath) == 0)
			{
				Log.e("RIDLC2S","Error: Already set to this storage\n");
				tempFileStorePaths.remove(freeStoreIndx);
				bRetry = true;
			}
		}

		// mC2SLogpath is set before the link step, and the method returns true whether or not a
		// link is made.
		RiddleDroidUtil.mC2SLogpath = dir;
		
		//before creating symbolic link make sure its not already created
		try
		{
			File folder = new File("/data/SelfHost/storage/");
			// listFiles returns null if the folder is missing. The loop then throws, the outer
			// catch logs it, and a new link is created.
			File[] fileList = folder.listFiles();
			String fileStoreCanPath = new File(mC2SLogpath).getCanonicalPath();
			for(File tempFile : fileList)
			{
				if(tempFile.isDirectory() == false)
				{
					continue;
				}
				try {
					String temp = tempFile.getCanonicalPath();
					// Comparing canonical paths finds an existing link that resolves to this
					// store, so no second link is made.
					if(temp.compareTo(fileStoreCanPath) == 0)
					{
						Log.i("RIDLC2S", "found symbolic link " + temp);
						return true;
					}
				} catch (Exception e ) {
					Log.i("RIDLC2S", "could not get path for " + tempFile.getName() + ": exception " + e);
				}
			}
		}
		catch (Exception ex) 
		{
			Log.i("RIDLC2S", "could not get path exception " + ex);
		}
		//create a symbolic link in folder storage
		DateFormat df = new SimpleDateFormat("MM-dd.HH.mm-ss-SSSSSS", Locale.US);
		// SSSSSS is milliseconds padded to six digits, not microseconds. The timestamp keeps link
		// names distinct between calls.
		String sendTime = df.format(new Date());
		List<String> shellCmd = new ArrayList<String>();
		try 
		{
			shellCmd.add("ln");
			shellCmd.add("-s");
			shellCmd.add(dir);
			//the symbolic link name contains the time stamp
			shellCmd.add("/data/SelfHost/storage/QCLogs-" + sendTime);

			ProcessBuilder builder = new ProcessBuilder();

			// stderr is merged into stdout, and all output is read before waitFor, so the child
			// cannot block on a full pipe. The exit value is only logged.
			Process process = builder.command(shellCmd).redirectErrorStream(true).start();
			InputStream stdout = process.getInputStream();
			InputStreamReader isr = new InputStreamReader(stdout);
			BufferedReader br = new BufferedReader(isr);
			String line;

			while ((line = br.readLine()) != null)
			{
				Log.i("RIDLC2S", "stdOut " + line);
			}

			int exitValue = process.waitFor();
			Log.i("RIDLC2S", "symbolic link created " + shellCmd + " exitValue = " + exitValue);
		} 
		catch (Exception ex) 
		{
			Log.i("RIDLC2S", "could not exec cmd " + shellCmd + ": exception " + ex);
		}
		return true;
	}

	
	private static final Object LOCK_MUTEX = new Object();
	/**
	 * Static, and shared by every instance; the constructor replaces this initial value.
	 */
	public static String mC2SLogpath = "/data/SelfHost/";
	public ArrayList<String> mFileStorePaths = new ArrayList<String>();
	DatabaseHelperToken mDbHelperToken;
	
	static AndroidService mAndroidService;
}
