/*
 * Zips one log file into the C2S store and posts it, or re-posts every zip whose record is marked
 * failed, and keeps a SQLite record per zip through each step. The full constructor chains to the
 * short one, derives the zip path and inserts the record before the thread starts, so it exists
 * while the zip does not. run() chooses a path by whether mFileName is set. Both paths end in
 * upload(), which deletes the zip and its record on success or sets the record to 0. Last, run()
 * always calls mMainThread.checkUploadStatus().
 */
package com.qualcomm.android.riddle;

import android.content.Context;
import android.util.Log;

import com.qualcomm.android.riddle.sqlite.DatabaseHelperFileUpload;
import com.qualcomm.android.riddle.sqlite.FileUploadEntity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Uploads log files to the server. Built for one new file from the core, it records the file at once
 * (so the caller's status count and aging see it), then zips it into the C2S store and sends it;
 * built without a file, it sends every upload recorded as failed. Records: -1 pending, 0 failed and
 * kept for a retry; a stored upload loses its record.
 */
public class RiddleUploadThread extends Thread implements Runnable {

    RiddleSocketThread       mMainThread;
    Context                  mContext;
    DatabaseHelperFileUpload mDbHelperUpload;
    AndroidService           mAndroidService;
    RiddleDroidUtil          mDroidUtil;

    String  mFileName = null;    // null: retry the failed uploads
    long    mOrigFileSize;
    String  mZippedFileName;
    String  mDeviceID;
    String  mEventID;
    int     mRuleID;
    int     mCompID;
    String  mUserID;
    /**
     * When true, the new file is recorded with status 0 and only zipped, never posted by this
     * thread, so the next failed-upload run is what sends it.
     */
    boolean mSqliteUpdateOnly;

    // New file from the core
    public RiddleUploadThread(RiddleSocketThread mainThread, Context context, String fileName, String deviceID,
            String eventID, int ruleID, int compID, String userID, boolean sqliteUpdateOnly,
            DatabaseHelperFileUpload dbHelperUpload, AndroidService androidService, RiddleDroidUtil droidUtil)
    {
        // Shared collaborators come from the short constructor; only the per-file fields are set
        // here.
        this(mainThread, context, dbHelperUpload, androidService, droidUtil);
        mFileName = fileName;
        mDeviceID = deviceID;
        mEventID = eventID;
        mRuleID = ruleID;
        mCompID = compID;
        mUserID = userID;
        mSqliteUpdateOnly = sqliteUpdateOnly;
        // The size is read now because uploadNewFile deletes the original after zipping. A missing
        // file gives 0, and the exists check below then skips the record.
        File origFile = new File(fileName);
        mOrigFileSize = origFile.length();
        // Only the base name is kept. For example, event "E1", rule 9 and "/data/logs/diag.bin"
        // give mC2SLogpath + "E1-9-diag.bin.zip".
        mZippedFileName = RiddleDroidUtil.mC2SLogpath + eventID + "-" + ruleID + "-" + origFile.getName() + ".zip";
        if (origFile.exists())
        {
            // Status -1 means a post is pending. Update-only files start at 0, so the retry path
            // treats them as failed.
            dbHelperUpload.insertFileUploadRecord(fileName, mOrigFileSize, mZippedFileName, sqliteUpdateOnly ? 0 : -1,
                    deviceID, eventID, ruleID, compID, userID);
        }
    }

    // Failed uploads
    public RiddleUploadThread(RiddleSocketThread mainThread, Context context,
            DatabaseHelperFileUpload dbHelperUpload, AndroidService androidService, RiddleDroidUtil droidUtil)
    {
        mMainThread = mainThread;
        mContext = context;
        mDbHelperUpload = dbHelperUpload;
        mAndroidService = androidService;
        mDroidUtil = droidUtil;
    }

    public void run()
    {
        // Above SDK 9 this thread's StrictMode policy is set to permitAll, so the disk and network
        // calls below raise no StrictMode violations.
        if (android.os.Build.VERSION.SDK_INT > 9) {
            android.os.StrictMode.ThreadPolicy policy =
                    new android.os.StrictMode.ThreadPolicy.Builder().permitAll().build();
            android.os.StrictMode.setThreadPolicy(policy);
        }
        try
        {
            if (mFileName != null)
            {
                uploadNewFile();
            }
            else
            {
                uploadFailedFiles();
            }
        }
        catch (Exception e)
        {
            // Exceptions from zipping or the retry loop end here, are logged and raise an alert.
            // Control still falls through to the status check.
            Log.e("RIDLC2S", "RiddleUploadThread - Error uploading", e);
            RiddleDroidUtil.createRiddleAlert(mDeviceID, mUserID, true, "RiddleUploadThread - Error uploading: ", e);
        }
        // This runs after both paths, whether or not they threw.
        mMainThread.checkUploadStatus();
    }

    void uploadNewFile() throws Exception
    {
        File origFile = new File(mFileName);
        // Aging is given the new zip's path and the original size before that zip is written.
        mDroidUtil.removeAgingLogs(mOrigFileSize, mZippedFileName, mDbHelperUpload, mMainThread);
        zipFile(origFile, mZippedFileName);
        // The original is deleted only after zipFile returns. If zipping throws, the file stays
        // and run() handles the exception.
        origFile.delete();

        if (!mSqliteUpdateOnly)
        {
            upload(mFileName, mOrigFileSize, mZippedFileName, mDeviceID, mEventID, mRuleID, mCompID, mUserID);
        }
    }

    void uploadFailedFiles()
    {
        for (FileUploadEntity record : mDbHelperUpload.getAllFailedFileUpload())
        {
            String zippedFileName = record.getZippedFileName();
            // A record with no zip name, or whose zip is gone, is deleted with its own status, and
            // nothing is sent.
            if (zippedFileName == null || !new File(zippedFileName).exists())
            {
                mDbHelperUpload.deleteFileUploadRecord(record.getOrigFileName(), record.getOrigFileSize(), zippedFileName,
                        record.getUploaded(), record.getDeviceID(), record.getEventID(), record.getRuleID(),
                        record.getCompID(), record.getUserID());
                continue;
            }
            // The status is set to -1 before sending, so upload()'s delete, which passes -1, names
            // the status the record now holds.
            mDbHelperUpload.updateFileUploadRecord(record.getOrigFileName(), record.getOrigFileSize(), zippedFileName, -1,
                    record.getDeviceID(), record.getEventID(), record.getRuleID(), record.getCompID(), record.getUserID());
            upload(record.getOrigFileName(), record.getOrigFileSize(), zippedFileName, record.getDeviceID(),
                    record.getEventID(), record.getRuleID(), record.getCompID(), record.getUserID());
        }
    }

    // Sends one recorded zip: stored ("0") removes the zip and its record, anything else marks it failed
    void upload(String origFileName, long origFileSize, String zippedFileName, String deviceID, String eventID,
            int ruleID, int compID, String userID)
    {
        // The response stays null when the request throws, so the else branch then marks the
        // record failed.
        String response = null;
        try
        {
            RiddleServerRequest riddle = new RiddleServerRequest("https://app-server.example/RIDL/run", mAndroidService);
            response = riddle.uploadLogFile(mContext, new File(zippedFileName), origFileName, origFileSize,
                    deviceID, userID, eventID, ruleID, compID);
        }
        catch (Exception e)
        {
            Log.e("RIDLC2S", "RiddleUploadThread - Error uploading " + zippedFileName, e);
            RiddleDroidUtil.createRiddleAlert(deviceID, userID, false, "RiddleUploadThread - Error uploading " + zippedFileName + ": ", e);
        }
        // Only the exact reply "0" counts as stored. Putting the literal first keeps a null
        // response out of equals.
        if ("0".equals(response))
        {
            Log.i("RIDLC2S", "RiddleUploadThread - Uploaded " + zippedFileName);
            RiddleDroidUtil.deleteFileFromDevice(zippedFileName);
            // The -1 passed here is the status set either at insert or by uploadFailedFiles just
            // before this call.
            mDbHelperUpload.deleteFileUploadRecord(origFileName, origFileSize, zippedFileName, -1,
                    deviceID, eventID, ruleID, compID, userID);
        }
        else
        {
            Log.i("RIDLC2S", "RiddleUploadThread - Upload failed, kept for retry: " + zippedFileName + ", response: " + response);
            // Status 0 puts the zip back in the set that the next uploadFailedFiles run posts
            // again.
            mDbHelperUpload.updateFileUploadRecord(origFileName, origFileSize, zippedFileName, 0,
                    deviceID, eventID, ruleID, compID, userID);
        }
    }

    void zipFile(File origFile, String zippedFileName) throws Exception
    {
        // The file is copied in 2048-byte chunks through a buffer of the same size.
        BufferedInputStream origin = new BufferedInputStream(new FileInputStream(origFile), 2048);
        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zippedFileName)));
        // The archive holds one entry, named with the original's base name.
        out.putNextEntry(new ZipEntry(origFile.getName()));
        int count;
        byte data[] = new byte[2048];
        while ((count = origin.read(data, 0, 2048)) != -1) {
            out.write(data, 0, count);
        }
        origin.close();
        out.close();
        Log.i("RIDLC2S", "RiddleUploadThread - created zip " + zippedFileName);
    }
}
