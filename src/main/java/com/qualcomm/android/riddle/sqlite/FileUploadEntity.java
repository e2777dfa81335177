package com.qualcomm.android.riddle.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Container POJO for translation between the application and the SQLITE database
 */
public class FileUploadEntity
{
    /** The compiled set of sqlite columns (or attributes) for this entity */
    public static final String[] ALL_COLUMNS =
    {
            "oid",
            "origFileName",
            "origFileSize",
            "zippedFileName",
            "uploaded",
            "deviceID",
            "eventID",
            "ruleID",
            "compID",
            "userID",
            "timeCreated"
    };

    /** The row's object ID */
    private int mOid;
    /** The original file name */
    private String mOrigFileName;
    /** The original file size */
    private long mOrigFileSize;
    /** The name of the zipped file */
    private String mZippedFileName;
    /** The upload status */
    private int mUploaded;
    /** The device ID */
    private String mDeviceID;
    /** The event ID */
    private String mEventID;
    /** The rule ID */
    private int mRuleID;
    /** The component ID */
    private int mCompID;
    /** The user ID */
    private String mUserID;
    /** The creation time-stamp */
    private long mTimecreated;

    /**
     * Construction of an "existing" result entity (from the database)
     * 
     * @param cursor - The database row ptr
     */
    public FileUploadEntity(Cursor cursor)
    {
        // Columns are read by position, so these indices must follow the order of ALL_COLUMNS. The
        // helper always queries with ALL_COLUMNS, and "oid" is SQLite's alias for the row ID.
        mOid = cursor.getInt(0);
        mOrigFileName = cursor.getString(1);
        mOrigFileSize = cursor.getLong(2);
        mZippedFileName = cursor.getString(3);
        mUploaded = cursor.getInt(4);
        mDeviceID = cursor.getString(5);
        mEventID = cursor.getString(6);
        mRuleID = cursor.getInt(7);
        mCompID = cursor.getInt(8);
        mUserID = cursor.getString(9);
        mTimecreated = cursor.getLong(10);
    }

    /**
     * Construction of a "new" result entity (for the database)
     */
    public FileUploadEntity(String origFileName, long origFileSize, String zippedFileName, int uploaded, String deviceID, String eventID, int ruleID, int compID, String userID)
    {
        // mOid stays 0 for a new entity, and SQLite assigns the row ID on insert.
        mOrigFileName = origFileName;
        mOrigFileSize = origFileSize;
        mZippedFileName = zippedFileName;
        mUploaded = uploaded;
        mDeviceID = deviceID;
        mEventID = eventID;
        mRuleID = ruleID;
        mCompID = compID;
        mUserID = userID;
        // The timestamp is taken when the entity is built, in milliseconds since the epoch. An
        // update built from a new entity therefore replaces the stored creation time.
        mTimecreated = System.currentTimeMillis();
    }

    /** Returns the component ID associated with this entity */
    public int getCompID()
    {
        return mCompID;
    }

    public String getDeviceID()
    {
        return mDeviceID;
    }

    /** Returns the event ID associated with this entity */
    public String getEventID()
    {
        return mEventID;
    }

    public String getOrigFileName()
    {
        return mOrigFileName;
    }

    public long getOrigFileSize()
    {
        return mOrigFileSize;
    }

    /** Returns the rule ID associated with this entity */
    public int getRuleID()
    {
        return mRuleID;
    }

    /** Returns the time-stamp associated with this entity */
    public long getTimeCreated()
    {
        return mTimecreated;
    }

    /**
     * The helper treats -1 as pending and 0 as failed.
     */
    public int getUploaded()
    {
        return mUploaded;
    }

    public String getUserID()
    {
        return mUserID;
    }

    public String getZippedFileName()
    {
        return mZippedFileName;
    }

    /**
     * Packages up this file upload entity into a ContentValue
     *
     * @param cv - The ContentValue package ptr to be populated
     */
    public void populate(ContentValues cv)
    {
        // oid is left out so that SQLite assigns it. Each key must match a name in ALL_COLUMNS.
        cv.put("origFileName", getOrigFileName());
        cv.put("origFileSize", getOrigFileSize());
        cv.put("zippedFileName", getZippedFileName());
        cv.put("uploaded", getUploaded());
        cv.put("deviceID", getDeviceID());
        cv.put("eventID", getEventID());
        cv.put("ruleID", getRuleID());
        cv.put("compID", getCompID());
        cv.put("userID", getUserID());
        cv.put("timeCreated", getTimeCreated());
    }
}
