/*
 * Builds request URLs from a base URL plus URL-encoded parameters and sends them to the server.
 * GET and form POST return the body on status 200, "2" on 401 and "1" otherwise. The HTTPS
 * download writes the response to a local file and returns "true", "false" or "1". A multipart
 * upload sends a zipped log file with device, rule, network and location fields. Parameters stored
 * by setParameter are read by getURL, so they must be set before the send or download call.
 * uploadLogFile replaces the base URL of the object.
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class RiddleServerRequest {
	/**
	 * Base URL that getURL and getUploadURL append query strings to.
	 */
	String mStrURL = null;
	/**
	 * Maps a parameter name to a value that is already URL-encoded; names are not encoded, and the
	 * Hashtable enumeration, not insertion order, decides the query order.
	 */
	private Hashtable<String, String> params;
	AndroidService mAndroidService;

	public RiddleServerRequest(String strURL,AndroidService androidService){
		mStrURL = strURL;
		params = new Hashtable<String, String>();
		// Sets the policy of the thread that builds the request, so later network calls on that
		// same thread pass StrictMode.
		if (android.os.Build.VERSION.SDK_INT > 9) {
			android.os.StrictMode.ThreadPolicy policy = 
					new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
			android.os.StrictMode.setThreadPolicy(policy);
		}
		mAndroidService = androidService;
	}

	public String downloadImageFile(String filename, String sessionid, String accessToken) throws IOException {

		URL url = new URL(getURL());
		HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
		// The bearer token is sent only when no session ID is given; the session ID itself is not
		// otherwise used here.
		if (sessionid == null && accessToken != null)
		    con.setRequestProperty("Authorization", "Bearer " + accessToken);
		
		FileOutputStream fos = null;
		File targetFile = null;
		try {
			InputStream in = new BufferedInputStream(con.getInputStream());
			targetFile = new File(filename);
			byte[] buffer = new byte[1024]; 
			fos = new FileOutputStream(targetFile);
			int byteCount = 0; 
			// Copies in 1 KB chunks until read returns -1 at end of stream.
			while((byteCount = in.read(buffer,0,buffer.length)) != -1) { 
				fos.write(buffer, 0, byteCount);
			}
		} catch (Exception e) {
			Log.e("RIDLC2S","RiddleServiceRequest: Exceptions during DownloadFile",e);
			// The finally block still runs before this value is returned.
			return "false";
		} finally {
			try {
				fos.close();
				con.disconnect();
			} catch (Exception e) {
				Log.e("RIDLC2S","RiddleServiceRequest: Exceptions during DownloadFile",e);
				return "false";
			}			
		}
		// After a clean copy the file is expected to exist, giving "true"; "1" only if it is
		// missing.
		if(targetFile != null && targetFile.exists()) {
			return "true";
		} else {
			return "1";
		}
	}

	public String getUploadURL(String strClass, String strMethod){
		StringBuffer tempBuff = new StringBuffer(mStrURL);
		tempBuff.append("?");
		tempBuff.append("PJMRCLASS").append("=").append(strClass);
		tempBuff.append("&");
		tempBuff.append("ACTION").append("=").append(strMethod);
		return tempBuff.toString();

	}

	/**
	 * Adds "?" only when at least one parameter is set and joins pairs with "&". Params {a=1, b=2}
	 * give base?a=1&b=2 or base?b=2&a=1, and with none the base is returned unchanged.
	 */
	public String getURL(){

		Enumeration<String> keys = params.keys();
		StringBuffer tempBuff = new StringBuffer(mStrURL);

		if(keys.hasMoreElements()){
			tempBuff.append("?");
		}

		while(keys.hasMoreElements()){
			String key = keys.nextElement();
			String value = params.get(key);
			tempBuff.append(key).append("=").append(value);
			if(keys.hasMoreElements()){
				tempBuff.append("&");
			}
		}
		return tempBuff.toString();
	}

	public String sendGet() throws IOException, URISyntaxException{
		return sendGet(null);
	}
	
	public String sendGet(String accessToken) throws IOException, URISyntaxException{
		HttpClient httpclient = new DefaultHttpClient();
		HttpGet httpget = new HttpGet();
		httpget.setURI(new URI(getURL()));
		// The Authorization header is added only for a non-null token; the no-argument overload
		// passes null.
		if (accessToken != null)
	        httpget.addHeader("Authorization", "Bearer " + accessToken);

		HttpResponse response = httpclient.execute(httpget);
		HttpEntity entity = response.getEntity();
		StatusLine statusLine = response.getStatusLine();
		String returnStr;
		// Callers tell a 401 ("2") from other failures ("1"); a 200 returns the whole body decoded
		// as UTF-8.
		switch (statusLine.getStatusCode()) {
		case 200:
			returnStr = EntityUtils.toString(entity,"UTF-8");
			break;
		case 401:
			returnStr = "2";
			break;
		default:
			returnStr = "1";
			break;
		}
		return returnStr;
	}

	public String sendPost(List<NameValuePair> payload ) throws IOException, URISyntaxException{
		HttpClient httpclient = new DefaultHttpClient();
		HttpPost httppost = new HttpPost();
		// Parameters from setParameter still go in the query string, while the payload becomes the
		// form body.
		httppost.setURI(new URI(getURL()));
		httppost.addHeader("content-type", "application/x-www-form-urlencoded; charset=UTF-8");
		if(payload != null) {
			httppost.setEntity(new UrlEncodedFormEntity(payload));
		}
		HttpResponse response = httpclient.execute(httppost);
		HttpEntity entity = response.getEntity();
		StatusLine statusLine = response.getStatusLine();
		String returnStr;
		switch (statusLine.getStatusCode()) {
		case 200:
			returnStr = EntityUtils.toString(entity,"UTF-8");
			break;
		case 401:
			returnStr = "2";
			break;
		default:
			returnStr = "1";
			break;
		}
		return returnStr;
	}

	/**
	 * A null name or value is ignored without notice. The value is encoded as UTF-8 form data, so
	 * "a b&c" is stored as "a+b%26c", and a repeated name replaces the earlier value.
	 */
	public void setParameter(String itemName, String itemVal){

		if(itemName != null && itemVal != null){
			try {
				String encodedVal = URLEncoder.encode(itemVal,"UTF8");
				params.put(itemName, encodedVal);
			} catch (UnsupportedEncodingException e) {
				Log.e("RIDLC2S","RiddleServiceRequest: UnsupportedEncodingException: ", e);
			}
		}
	}
	
	/**
	 * Returns null when no network is available; otherwise it returns the response body whatever
	 * the status code, and I/O errors propagate to the caller.
	 */
	String uploadLogFile(
			Context    con,
            File       zippedLogFile,
            String     origFileName,
            long       origFileSize,
            String     deviceID,
            String     userID,
            String     eventID,
            int        ruleID,
            int        compID)
			throws java.io.IOException {

		// Overwrites mStrURL with the class/action URL built from its current value, so later
		// getURL or upload calls on this object start from that URL.
		this.mStrURL = this.getUploadURL("com.qualcomm.riddle.RiddleService", "uploadLogfile");
	    HttpClient             httpClient    = new DefaultHttpClient();
	    HttpPost               postRequest   = new HttpPost(this.mStrURL);
	    HttpEntity             resEntity     = null;
		String                 strResponse   = null;

		// Uses the availability check with no argument, unlike the retry thread, which passes the
		// Wi-Fi setting.
		if (mAndroidService.isNetworkAvailable()) {
		     long zipFileSize = zippedLogFile.length();
	         String networkType = mAndroidService.getNetworkType();
		     MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

		     ContentBody cbFile = new FileBody(zippedLogFile);
		     reqEntity.addPart("log-file", cbFile);             //Add the data to the multipart entity
		      // device_id and last_logged are sent only when non-empty; the event, rule and
		      // component fields are always added.
		      if ((deviceID != null) && (deviceID.length() > 0)) {
		          reqEntity.addPart("device_id", new StringBody(deviceID));
		      }

		      reqEntity.addPart("event_id", new StringBody(eventID));
		      reqEntity.addPart("rule_id", new StringBody(String.valueOf(ruleID)));
		      reqEntity.addPart("comp_id", new StringBody(String.valueOf(compID)));
		      if ((userID != null) && (userID.length() > 0)) {
		          reqEntity.addPart("last_logged", new StringBody(userID));
		      }

		      reqEntity.addPart("origFileName",new StringBody(origFileName));
		      reqEntity.addPart("origFileSize", new StringBody(String.valueOf(origFileSize)));
		      reqEntity.addPart("zipFileSize", new StringBody(String.valueOf(zipFileSize)));
		      reqEntity.addPart("networkType", new StringBody(networkType));

		      // Position parts are added only if a location is already held once updates have been
		      // requested.
		      mAndroidService.getLocationUpdates();
		      if (mAndroidService.mLocation != null) {
		          double longitude =  mAndroidService.mLocation.getLongitude();
		          double latitude =  mAndroidService.mLocation.getLatitude();
		          double altitude =  mAndroidService.mLocation.getAltitude();
		          reqEntity.addPart("longitude", new StringBody(String.valueOf(longitude)));
		          reqEntity.addPart("latitude", new StringBody(String.valueOf(latitude)));
		          reqEntity.addPart("altitude", new StringBody(String.valueOf(altitude)));
		      }

		      postRequest.setEntity(reqEntity);              //adding data to http request
		      // 30000 ms to connect; the socket timeout is 180*60*1000 = 10,800,000 ms, three
		      // hours, to cover long uploads.
		      httpClient.getParams().setParameter("http.connection.timeout", 30000); //30 Second Timeout
		      httpClient.getParams().setParameter("http.socket.timeout", 180*60*1000); //180 Minutes Uploads
		      long startTime = System.currentTimeMillis();
		      // Added after setEntity, yet it is still sent, because the request holds this same
		      // entity object.
		      reqEntity.addPart("startTime",new StringBody(String.valueOf(startTime)));
		      Log.i("RIDLC2S","Starting upload of: " + origFileName + ", File Size:" + zipFileSize + ", Start Time (ms): " + startTime);
		      HttpResponse response = httpClient.execute(postRequest); //get response from server
		      long finishTime = System.currentTimeMillis();
		      Log.i("RIDLC2S","End of upload: " + origFileName + ", Time to upload (ms):" + (finishTime - startTime));
		      resEntity = response.getEntity();
		      // The body is read without checking the status code.
		      strResponse = EntityUtils.toString(resEntity,"UTF-8");
		}
	     return strResponse;
	}
	
	
	

}
