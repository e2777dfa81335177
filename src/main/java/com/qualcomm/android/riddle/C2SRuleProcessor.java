/*
 * Interprets rules, each stored as a list of JSON elements, and carries out their configuration
 * and conditional actions. processRules splits a rule's elements by ELEMENT_TYPE and runs all
 * CONFIG elements before any CONDITION element. Conditions can therefore see flags such as
 * mImageAvailable, which configs like eC2SConfig_QueryImage set in the same pass. A condition that
 * holds calls fireActions, which scans the main thread's mC2SRuleMap, collects the
 * eC2SAction_SendRule payloads of matching rules and hands them to the main thread in one batch.
 * Some settings are static (mC2SWifiOnly, mImageWiFi) and are read elsewhere, for example by
 * AndroidService.isNetworkAvailable. Image downloads and upload retries run on their own threads,
 * which call back into this processor and the main thread.
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.DatabaseHelperToken;
import com.qualcomm.android.riddle.sqlite.RulesEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SRuleProcessor {
	
	boolean mSendRule = false;
	Context mContext = null;
	
	DatabaseHelperFileUpload mDbHelperUpload;
	AndroidService mAndroidService;
	DatabaseHelperToken mDbHelperToken;
	
	
	RiddleSocketThread mMainThread;
	RiddleRetryFailedUploadThread mRiddleRetryFailedUploadThread = null;
	RiddleDroidUtil mDroidUtil;
	
	
	// Rule Uploader Variables
	static boolean mC2SWifiOnly = false;
	
	// Image Download Variables
	boolean mImageAvailable;
	/**
	 * Static, so the mWiFi value from the most recent queryImage or downloadImage call is shared
	 * by all instances.
	 */
	static boolean mImageWiFi;
	String mImageType;
	
	
	/**
	 * Only stores the collaborators; it starts no threads and reads no rules.
	 */
	C2SRuleProcessor(RiddleSocketThread MainThread, Context context, DatabaseHelperFileUpload dbHelperUpload, AndroidService androidService, DatabaseHelperToken dbHelperToken, RiddleDroidUtil droidUtil){
		mMainThread = MainThread;
		mContext = context;
		
		mDbHelperUpload = dbHelperUpload;
		mAndroidService = androidService;
		mDbHelperToken = dbHelperToken;
		mDroidUtil = droidUtil;
	}
	
	// Calls that complete actions
	void downloadImage(JSONObject jsonData, int ruleID, String userID, String deviceID, String password, String accessToken, String refreshToken) throws Exception{
		
		// A missing mWiFi, mImageType, mPath or mRetry throws JSONException before any file is
		// touched.
		boolean wifi = jsonData.getBoolean("mWiFi");
		String imageType = jsonData.getString("mImageType");
		mImageWiFi = wifi;
		mImageType = imageType;
		String path = jsonData.getString("mPath");
		int retry = jsonData.getInt("mRetry");
		
		boolean pathCanWrite = false;
		// If we are overwriting, it will be overwritten
		File filePath = new File(path);
		// An existing regular file at the path is deleted first so the download starts fresh; a
		// directory at that path is left in place.
		if(filePath.isFile()){
			filePath.delete();
		}
		
		String dirPath = filePath.getParent();
		// getParent is null for a bare name with no directory part, such as "img.bin", and in that
		// case no download thread is started.
		if(dirPath == null){
			Log.d("RIDLC2S", "C2SRuleProcessor - Error creating / writing to image directory");
		}
		else{
			// A false result is only logged; the download thread is still started.
			pathCanWrite = createDirectory(dirPath);
			if(pathCanWrite == false){
				Log.d("RIDLC2S", "C2SRuleProcessor - Error chmod image directory");
			}
			
			try {
				// The download thread keeps retrying and removes rule ruleID through the main
				// thread on success, so this method returns right after starting it.
				RiddleDownloadThread riddledownloadThread = new RiddleDownloadThread(ruleID, mContext, imageType, userID, deviceID, retry, path, wifi, mAndroidService, mMainThread, mDbHelperUpload, mDbHelperToken, this, mDroidUtil, password, accessToken, refreshToken);
				Thread RIDLC2S_Download = new Thread(riddledownloadThread, "RIDLC2S_Download");
				RIDLC2S_Download.start();
			} catch (Exception e) {
				Log.e("RIDLC2S", "C2SRuleProcessor - Error Forking Upload Thread", e);
			}
		}
		
	}
	
	/**
	 * Returns true only if the directory already exists or can be created, and this process can
	 * write to it after the chmod command has been launched. A path that already exists as a
	 * regular file makes mkdirs fail, so the result is false.
	 */
	boolean createDirectory(String path)
	{
		boolean writeable = false;
		
		// path is passed as a separate argument so it is never parsed by a shell
		// owner and group only, and only the directory itself
		final String[] cmd = { "/system/bin/chmod", "770", path };
		
		File checkDir = new File(path);
		
		if(checkDir.isDirectory() || checkDir.mkdirs()){
			try {
				Runtime r = Runtime.getRuntime();
				@SuppressWarnings("unused")
				Process pr = r.exec("su");
				pr = r.exec(cmd);
				
				// SUCCESS if you can write to directory
				if(checkDir.canWrite()){
					writeable = true;
				}
			} catch( IOException e ) {
				// An IOException from either exec call is logged and leaves the result false.
				Log.e("RIDLC2S", "C2SRuleProcessor: chmod 770 " + path + " Failed", e);
			}
		}
		
		return writeable;
		
	}
	
	// Conditions which indicate whether or not to fire rule
	boolean imageAvailable(JSONObject jsonData) throws Exception{
		// Set by queryImage while the configs of the same rule are processed
		return mImageAvailable;
	}

	// Has to happen at the end of conditions
	void fireActions(int ruleID, String condition, boolean deleteRule) throws Exception{
		
		// Payloads from every matching rule are collected here and sent together after the loop.
		List<RulesEntity> sendRuleList = new ArrayList<RulesEntity>();
		
		String element_name = null;
		
		try {
			// Loop through Rules
			for(int i = 0; i < mMainThread.mC2SRuleMap.size(); i++){
				RulesEntity rule = mMainThread.mC2SRuleMap.get(i);
				int RuleID = rule.getRuleID();
				
				
				// A ruleID of zero or less matches every rule in mC2SRuleMap; otherwise only rules
				// with exactly that ID match.
				if(ruleID <= 0 || RuleID == ruleID){
					//return array of elements
					JSONArray jArray = getJSONArray(rule.getRuleData());
					
					// Check if your condition is our set.
					boolean fireRule = false;
					// The first pass only checks whether some element's name equals condition,
					// case-sensitively, unlike the case-insensitive action match below.
					for(int j = 0; j < jArray.length(); j++){
						
						// Get the data for each element
						JSONObject c = jArray.getJSONObject(j);
						element_name = c.getString("ELEMENT_NAME");
						
						if(condition.equals(element_name)){
							fireRule = true;
							break;
						}
					}
					
					// If your condition is met, Fire rules.
					// CAVEAT -  Only fire rules which have defined conditions
					if(fireRule){
						// In the second pass, each eC2SAction_SendRule element of the rule adds
						// one RulesEntity built from the rule's ID, -1 and its ELEMENT_DATA text.
						for(int k = 0; k < jArray.length(); k++){
							// Get the data for each element
							JSONObject c = jArray.getJSONObject(k);
							element_name = c.getString("ELEMENT_NAME");
							JSONObject elementData = c.getJSONObject("ELEMENT_DATA");
							
							// Action Calls
							// eC2SAction_SendRule
							if("eC2SAction_SendRule".equalsIgnoreCase(element_name)){
								RulesEntity sendRule = new RulesEntity(RuleID, -1, elementData.toString());
								sendRuleList.add(sendRule);
							}
						}
					}
					
					// Delete the rule once all the actions and conditions have been checked
					if(deleteRule){
						// With deleteRule, a matching rule is removed even when the condition was
						// not found in it. Removing at i shifts later rules down one slot, so i is
						// decremented to visit the rule that moved into slot i.
						mMainThread.mC2SRuleMap.remove(i);
						i--;
					}
				}
			}
		} catch (JSONException je) {
			// A malformed element stops the scan of all remaining rules, but payloads collected
			// before it are still sent below.
			Log.e("RIDLC2S", "C2SRuleProcessor: Rule " + ruleID + " - Malformed JSON for Rule Element: " + element_name, je);
		}
		
		// Only send rules to main thread if there are rules to send
		// This happens if eC2SAction_SendRule exists - We only handle sending rules atm
		// To add more actions, more if structures must be added, but return type is still List<RulesEntity>
		if(sendRuleList != null && sendRuleList.size()>0)
			mMainThread.sendRulesToMainClient(sendRuleList);
	}
	
	// Operates on ELEMENT_TYPE == CONDITION
	// Checks rule really only
	void processRuleConditions(int ruleID, JSONArray rules_array) throws Exception {
		String element_name = null;
		
		try {			
			// Loop for all Rule Sets
			for (int i=0; i<rules_array.length(); i++) {
				// Get the data for each element
				JSONObject c = rules_array.getJSONObject(i);
				element_name = c.getString("ELEMENT_NAME");
				JSONObject elementData = c.getJSONObject("ELEMENT_DATA");
				
				// Condition Calls
				if("eC2SCondition_ImageAvailable".equalsIgnoreCase(element_name)){
					// Passing true asks fireActions to remove the rule from mC2SRuleMap once its
					// actions have been collected.
					if(imageAvailable(elementData)){
						fireActions(ruleID, element_name, true);
					}
				}
				else if("eC2SCondition_DownloadFailure".equalsIgnoreCase(element_name)){
				}
				
				
				
			}
		} catch (JSONException je) {
			Log.e("RIDLC2S", "C2SRuleProcessor: Rule " + ruleID + " - Malformed JSON for Rule Element: " + element_name, je);
		}
		
		
	}
	
	
	// Operates on ELEMENT_TYPE == CONFIG
	void processRuleConfigs(int ruleID, String userID, String deviceID, String password, String accessToken, String refreshToken, JSONArray rules_array) throws Exception {
		String element_name = null;
		
		try {			
			// Loop for all Rule Sets
			for (int i=0; i<rules_array.length(); i++) {
				// Get the data for each element
				JSONObject c = rules_array.getJSONObject(i);
				element_name = c.getString("ELEMENT_NAME");
				JSONObject elementData = c.getJSONObject("ELEMENT_DATA");
				
				// Config Calls
				if("eC2SConfig_WifiOnly".equalsIgnoreCase(element_name)){
					setWiFiRulesConfig(elementData);
				}
				else if("eC2SConfig_LogPath".equalsIgnoreCase(element_name)){
					setLogPathRulesConfig(elementData);
				}
				// Config block
				else if("eC2SConfig_QueryImage".equalsIgnoreCase(element_name)){
					queryImage(elementData, userID, deviceID, password, accessToken, refreshToken);
				}
				else if("eC2SConfig_DownloadImage".equalsIgnoreCase(element_name)){
					downloadImage(elementData, ruleID, userID, deviceID, password, accessToken, refreshToken);
				}
				else if("eC2SConfig_RetryFailedUploads".equalsIgnoreCase(element_name)){
					// A missing mRetry throws JSONException, which ends processing of this rule's
					// remaining configs.
					int retry = elementData.getInt("mRetry");
					
					retryFailedUploads(retry, userID, deviceID);
				}
				else if("eC2SConfig_SetStoragePaths".equalsIgnoreCase(element_name)){
					//parse comma separated list of paths
					String path = elementData.getString("mStoragePaths");
					int index = 0;
					
					// Whitespace-only input counts as empty and leaves the existing store paths
					// untouched.
					path = path.trim();
					if(path.isEmpty())
					{
						Log.e("RIDLC2S", "error empty path");
					}
					else{	
						// Once the value is non-empty, the existing paths are replaced rather than
						// merged.
						mDroidUtil.mFileStorePaths.clear();
						while(path.length() > 0)
						{
							// Each pass takes the text up to the next comma, trims it and drops
							// one trailing slash, so " /a/ , /b" yields "/a" then "/b". An empty
							// entry, as in "/a,,/b", is still added as an empty string, while a
							// trailing comma adds nothing because the remaining text is empty.
							index = path.indexOf(",");
							String targetpath = null;
							if(index != -1)
							{
								targetpath = path.substring(0, index);
							}
							else
							{
								targetpath = path;
							}
							targetpath = targetpath.trim();
							// strip trailing /
							if(!targetpath.isEmpty() && targetpath.charAt(targetpath.length() - 1) == '/')
							{
								targetpath = targetpath.substring(0, targetpath.length() - 1);
							}
							Log.i("RIDLC2S", "extract path " + targetpath);
							mDroidUtil.mFileStorePaths.add(targetpath);
							if(index == -1)
							{
								break;
							}
							path = path.substring(index + 1, path.length());
						}

						// Runs only after the list has been fully rebuilt.
						mDroidUtil.GetFreeStorage(null);
					}
				}
				else if("eC2SConfig_DisableUploads".equalsIgnoreCase(element_name)){
					boolean disable = elementData.getBoolean("mDisable");

					// Stored directly on the main thread's field; this processor does not read it
					// again.
					mMainThread.mIsUploadDisabled = disable;
				}

				
				
			}
		} catch (JSONException je) {
			Log.e("RIDLC2S", "C2SRuleProcessor: Rule " + ruleID + " - Malformed JSON for Rule Element: " + element_name, je);
		}
		
		
	}
	
	
	

	// Sorts and Processes Conditions and Config Rules
	void processRules(int ruleID, long eventID, String ruleData, String userID, String deviceID, String password, String accessToken, String refreshToken) throws Exception {
		
		// Both flags are reset for each rule, so an earlier rule's image query cannot satisfy this
		// rule's ImageAvailable condition.
		mSendRule = false;
		mImageAvailable = false;
		
        try {			
                //return array of elements
                JSONArray jArray = getJSONArray(ruleData);
                
                JSONArray jArrayConfigs = new JSONArray();
                JSONArray jArrayConditions= new JSONArray();

                // Separate Rules by Type
                for (int i=0; i<jArray.length(); i++) {
                        // Elements whose ELEMENT_TYPE is neither CONFIG nor CONDITION are dropped,
                        // and a missing ELEMENT_TYPE throws, which ends processing of this rule.
                        String element_type = jArray.getJSONObject(i).getString("ELEMENT_TYPE");
                        
                        if("CONFIG".equalsIgnoreCase(element_type)){
                                jArrayConfigs.put(jArray.getJSONObject(i));
                        }
                        else if("CONDITION".equalsIgnoreCase(element_type)){
                                jArrayConditions.put(jArray.getJSONObject(i));
                        }
                }

                
                // Process Configs
                processRuleConfigs(ruleID, userID, deviceID, password, accessToken, refreshToken, jArrayConfigs);
                // Runs after all configs so that flags set by those configs are visible to the
                // conditions.
                processRuleConditions(ruleID, jArrayConditions);
                

        } catch (JSONException je) {
        	Log.e("RIDLC2S", "C2SRuleProcessor: Rule " + ruleID + " - Malformed JSON", je);
        }
	}
	
	// Call Rules
	void setWiFiRulesConfig(JSONObject jsonData) throws JSONException{
		boolean wifi = jsonData.getBoolean("mWifiOnly");
		// Static, so it also changes the default used by AndroidService.isNetworkAvailable() for
		// every caller.
		mC2SWifiOnly = wifi;
		Log.i("RIDLC2S", "C2SRuleProcessor: mWifiOnly updated to " + mC2SWifiOnly);
		
	}
	
	void setLogPathRulesConfig(JSONObject jsonData) throws JSONException{
		String subdirectory = jsonData.getString("mLogPath");
		// The path is stored below even if the directory could not be created or made writable.
		if(!createDirectory(subdirectory))
		{
			Log.i("RIDLC2S", "Error creating subdir " + subdirectory);
		}
		
		RiddleDroidUtil.mC2SLogpath = subdirectory;
		
		
		// The log path becomes the only store path, replacing any list set by
		// eC2SConfig_SetStoragePaths.
		mDroidUtil.mFileStorePaths.clear();
		mDroidUtil.mFileStorePaths.add(RiddleDroidUtil.mC2SLogpath);
		Log.i("RIDLC2S", "C2SRuleProcessor: mLogPath updated to " + RiddleDroidUtil.mC2SLogpath);
	}
		
	void queryImage(JSONObject jsonData, String userID, String deviceID, String password, String accessToken, String refreshToken) throws Exception{
		boolean wifi = jsonData.getBoolean("mWiFi");
		String imageType = jsonData.getString("mImageType");
		mImageWiFi = wifi;
		mImageType = imageType;
		
		// A new helper is built for this query instead of using the shared mDroidUtil.
		RiddleDroidUtil droidUtil = new RiddleDroidUtil(mAndroidService, mDbHelperToken);

		// Without a suitable network, mImageAvailable keeps the false value that processRules set.
		if(mAndroidService.isNetworkAvailable(mImageWiFi)){
			String networkresult = droidUtil.queryImage(imageType, userID, deviceID, password, accessToken, refreshToken);
			// The helper's answer is a string: "true" or "false" sets the flag, and any other
			// value also leaves it false and asks the main thread to reauthenticate.
			if("true".equalsIgnoreCase(networkresult)){
				mImageAvailable = true;
			}
			else if("false".equalsIgnoreCase(networkresult)){
				mImageAvailable = false;
			}
			else {
				// request reauthentication
				mMainThread.sendAuthSignal2MainClient(1);
				mImageAvailable = false;
			}
			
		}
	}
	
	void retryFailedUploads(int retry, String userID, String deviceID){
		
		// Retries Failed Uploads
		try {
			Log.d("RIDLC2S", "C2SRuleProcessor: retry failed uploads every " + retry + " seconds");
			// check is between 1 and 1800 (30min)
			if(retry >= 1 && retry <= 1800){
 				// At most one retry thread is started per processor. Later rules only overwrite
 				// its mRetry field; for example, a rule with 60 arriving after one with 300 sets
 				// the existing thread's mRetry to 60.
 				if(mRiddleRetryFailedUploadThread == null){
 					mRiddleRetryFailedUploadThread = new RiddleRetryFailedUploadThread(mMainThread, mContext, mDbHelperUpload, mAndroidService, mDroidUtil, retry);
 					Thread RIDLC2S_RetryFailedUpload = new Thread(mRiddleRetryFailedUploadThread, "RIDLC2S_RetryFailedUpload");
 					RIDLC2S_RetryFailedUpload.start();
 				}
 				else{
 					mRiddleRetryFailedUploadThread.mRetry = retry;
 				}
			}
			else{
				Log.d("RIDLC2S", "C2SRuleProcessor: retry counter must be between 1 and 1800 seconds");
			}
			
		} catch (Exception e1){
			// A failure to start the thread also raises an alert for this user and device.
			Log.e("RIDLC2S", "C2SRuleProcessor - Error Forking Upload Thread", e1);
			// Alert the Customer
			RiddleDroidUtil.createRiddleAlert(deviceID, userID, true, "RiddleSocketThread - Error Forking Upload Thread: ",  e1);
		}
		
	}
	
	
	
	// Used to extract JSON Array from string holding rule data
	JSONArray getJSONArray(String rulesData){
		String jsonStrComplete = null;
		
		JSONArray jArray = null;
		
		if(rulesData == null){
			jArray = null;
		}
		else{
			try{
				// The stored rule data is a comma-separated run of element objects without
				// brackets, so it is wrapped in an object with a RULE_ELEMENTS array before
				// parsing: {"a":1},{"b":2} becomes {"RULE_ELEMENTS": [{"a":1},{"b":2}]}.
				jsonStrComplete = "{\"RULE_ELEMENTS\": [" + rulesData + "]}";
			
				JSONObject json = new JSONObject(jsonStrComplete);
				jArray = json.getJSONArray("RULE_ELEMENTS");
			}
			catch(JSONException e){
				Log.e("RIDLC2S", "C2SRuleProcessor: getJSONArray - Malformed JSON: " + jsonStrComplete, e); 
			}
		}
		// Null for null input, or after logging when the wrapped text is malformed JSON.
		return jArray;
	}
}
