package com.qualcomm.android.riddle.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Container POJO for translation between the application and the SQLITE database
 */
public class RulesEntity
{
    /** The compiled set of sqlite columns (or attributes) for this entity */
    public static final String[] ALL_COLUMNS =
    {
        "oid",
        "ruleID",
        "compID",
        "ruleData"
    };
    
    /** The internally-available row index that stores this entity's rule ID */
    private int      mRuleID;  
    /** The internally-available row index that stores this entity's component ID */
    private int      mCompID;  
    /** The internally-available row index that stores this entity's rule data */
    private String   mRuleData;  
    /** The row index that stores the object ID */
    private int      mOid;

    /**
     * Construction of a "existing" result entity (from the database)
     * 
     * @param cursor - The database row ptr
     */
    public RulesEntity(Cursor cursor)
    {
        // Columns are read by position, so these indices must follow the order of ALL_COLUMNS,
        // with oid first.
        mOid = cursor.getInt(0);
        mRuleID = cursor.getInt(1);
        mCompID = cursor.getInt(2);
        mRuleData = cursor.getString(3);
    }

    /**
     * Construction of a "new" result entity (for the database)
     */
    public RulesEntity(int ruleID, int compID, String ruleData)
    {
        // mOid stays 0 for a new entity, because populate leaves oid out and SQLite assigns the
        // row ID.
        mRuleID = ruleID;
        mCompID = compID;
        mRuleData = ruleData;
    }

    /** Returns the component ID associated with this entity */
    public int getCompID()
    {
        return mCompID;
    }

    /** Returns the rule data associated with this entity */
    public String getRuleData()
    {
        return mRuleData;
    }

    /** Returns the rule ID associated with this entity */
    public int getRuleID()
    {
        return mRuleID;
    }

    /**
    * Packages up this suite "rule" entity into a ContentValue
    *
    * @param cv - The ContentValue package ptr to be populated
    */
    public void populate(ContentValues cv)
    {
        // Each key must match a name in ALL_COLUMNS. oid is omitted so that SQLite assigns it.
        cv.put("ruleID", getRuleID());
        cv.put("compID", getCompID());
        cv.put("ruleData", getRuleData());
    }
}
