package com.qualcomm.android.riddle.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Helper class for interactions with the device's sqllite database.
 *  Used for main functions like opening, creating and deleting entries
 */
public class DatabaseHelperRules extends SQLiteOpenHelper
{
    /** Locking/concurrency mutex */
    private static final Object  LOCK_MUTEX = new Object();

    /** The name of the master database */
    String                mDatabaseName;

    /** Our sqlite database instance (connection) */
    SQLiteDatabase         mSQLiteDatabase;

    /**
     * A convenience method for loading the contents of a text file resource
     * into a String
     * 
     * @param resourceName - The resource path/name to be loaded into the String
     * @return String - The loaded String
     */
    public static String getResourceContent(String resourceName) throws IOException
    {
        // The path is resolved from the classpath root, and the bytes are decoded with the
        // platform default charset.
        return DatabaseHelperFileUpload.getResourceContent(resourceName);
    }

    /**
    * Standard constructor.
    * 
    * @param context - The encapsulating Android runtime (Context)
    * @param DatabaseName - The name of the database agent sqlite database
    */ 
    public DatabaseHelperRules(Context context, String DatabaseName)
    {
        super(context, DatabaseName, null, 1);
        mDatabaseName = DatabaseName;
    }

    /**
    * Closes this connection to the database
    */
    @Override
    public void close()
    {
        super.close();
    }

    /**
    * Deletes all rules records
    */
    public void deleteRulesRecords()
    {
        // The static lock serializes all instances of this class. The connection is opened and
        // closed inside it, so no thread closes it while another is using it.
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();

            // This removes every row but keeps the table, so later inserts need no onCreate.
            final String sql = "DELETE FROM Rules;";
            mSQLiteDatabase.execSQL(sql);
            mSQLiteDatabase.close();
        }
        Log.i("RIDLC2S", "DatabaseHelper - Table Rules is wiped");
    }

    /**
    * Retrieves all (if any) saved rules from the database
    *
    * @return a list of our entities
    */
    public List<RulesEntity> getPersistedRules()
    {
        final List<RulesEntity> result = new ArrayList<RulesEntity>();

        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getReadableDatabase();

            // There is no ORDER BY, so the list order is whatever SQLite returns.
            final Cursor cursor = mSQLiteDatabase.query("Rules",
                    RulesEntity.ALL_COLUMNS,
                    null, null, null, null, null);

            // On an empty table the loop is skipped, and an empty list is returned.
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++)
            {
                result.add(new RulesEntity(cursor));
                cursor.moveToNext();
            }

            cursor.close();
            mSQLiteDatabase.close();
        }

        return result;
    }

    /**
    * Persists all relevant rule data to the database
    *
    * @param ruleID - entity
    * @param compID - entity
    * @param ruleData - entity
    * @return the row ID of the new row, or -1 on error
    */
    public int insertRulesRecord(int ruleID, int compID, String ruleData)
    {
        final RulesEntity rulesEntity = new RulesEntity(ruleID, compID, ruleData);
        final ContentValues cv = new ContentValues();
        rulesEntity.populate(cv);

        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();
            // Each call adds a row, so replacing the stored rules means calling deleteRulesRecords
            // first. The long row ID is narrowed to int, and -1 means failure.
            final int result = (int) mSQLiteDatabase.insert("Rules", null, cv);
            mSQLiteDatabase.close();
            return result;
        }
    }

    /**
     * (Required override). Called when the database file itself doesn't exist
     */
    @Override
    public void onCreate(SQLiteDatabase db)
    {
        try
        {
            // execSQL runs a single statement, so the resource must hold exactly one CREATE
            // statement.
            String sql = DatabaseHelperRules.getResourceContent("com/qualcomm/android/riddle/sqlite/CreateRulesTable.sql");
 
            db.execSQL(sql);
            Log.i("RIDLC2S", "DatabaseHelper - Table Created: Rules");
        }
        catch (IOException e)
        {
            Log.e("RIDLC2S", "DatabaseHelper - Error Creating Table: Rules", e);
            // Thrown on, so the database is not marked created without the table
            throw new SQLException("DatabaseHelper - Error Creating Table: Rules", e);
        }
    }
    
    /**
    * (Required override) Called to perform an upgrade of the database
    */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any stored rules are lost when the schema version changes.
        final String sql = "DROP TABLE IF EXISTS Rules;";

        db.execSQL(sql);
        Log.i("RIDLC2S", "DatabaseHelper - Tables Dropped: Rules");
    }
}
