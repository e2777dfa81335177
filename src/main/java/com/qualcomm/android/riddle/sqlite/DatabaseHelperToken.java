package com.qualcomm.android.riddle.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.IOException;

/**
 * Helper for storing the cloud tokens.
 * Represents a special table presence inside of the sqlite database.
 */
public class DatabaseHelperToken extends SQLiteOpenHelper
{
    /** Locking/concurrency mutex */
    private static final Object LOCK_MUTEX = new Object();

    /** The name of the master database */
    String             mDatabaseName;

    /** Our sqlite database instance (connection) */
    SQLiteDatabase    mSQLiteDatabase;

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
    public DatabaseHelperToken(Context context, String DatabaseName)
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
    * Retrieves token data, if any, from the database
    *
    * @return the entity, or null unless exactly one row exists
    */
    public TokenEntity getTokenData()
    {
        TokenEntity tokenEntity = null;

        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getReadableDatabase();

            Cursor cursor = mSQLiteDatabase.query("Token",
                    TokenEntity.ALL_COLUMNS,
                    null, null, null, null, null);

            // Reading needs the cursor on a row. On an empty table moveToFirst returns false and
            // the count check below skips the read.
            cursor.moveToFirst();

            // Zero rows and more than one row both give null. A second insertTokens without
            // deleteTokens in between therefore makes this return null.
            if(cursor.getCount() == 1)
            {
                tokenEntity = new TokenEntity(cursor);
            }

            cursor.close();

            mSQLiteDatabase.close();
        }

        return tokenEntity;
    }

    /**
    * Persists all relevant cloud token data to the database
    *
    * @param username - entity
    * @param accessToken - entity
    * @param refreshToken - entity
    * @return the row ID of the new row, or -1 on error
    */
    public int insertTokens(String username, String accessToken, String refreshToken)
    {
        // The static lock serializes all instances of this class, and the connection is opened and
        // closed inside it.
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();

            TokenEntity tokenEntity = new TokenEntity(username, accessToken, refreshToken);
            final ContentValues cv = new ContentValues();
            tokenEntity.populate(cv);

            // This adds a row rather than replacing one. Call deleteTokens first to keep exactly
            // one row.
            final int result = (int) mSQLiteDatabase.insert("Token", null, cv);

            // A result of 0 or -1 is logged as a failed save.
            if(result > 0)
            {
                Log.i("RIDLC2S", "DatabaseHelper: Token saved in SQLite");
            }
            else
            {
                Log.i("RIDLC2S", "DatabaseHelper: Token failed to save");
            }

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
            final String sql = DatabaseHelperToken.getResourceContent("com/qualcomm/android/riddle/sqlite/CreateTokenTable.sql");

            db.execSQL(sql);
            Log.i("RIDLC2S", "DatabaseHelper - Table Created: Token");
        }
        catch (IOException e)
        {
            Log.e("RIDLC2S", "DatabaseHelper - Error Creating Table: Token", e);
            // Thrown on, so the database is not marked created without the table
            throw new SQLException("DatabaseHelper - Error Creating Table: Token", e);
        }
    }

    /**
     * (Required override) Called to perform an upgrade of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        final String sql = "DROP TABLE IF EXISTS Token;";

        db.execSQL(sql);
        Log.i("RIDLC2S", "DatabaseHelper - Table Dropped: Token");
    }

    /**
     * Deletes all token records
     */
    public void deleteTokens()
    {
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();

            // The table is left empty, so getTokenData returns null until the next insertTokens.
            final String sql = "DELETE FROM Token;";
            mSQLiteDatabase.execSQL(sql);
            mSQLiteDatabase.close();
        }
        Log.i("RIDLC2S", "DatabaseHelper - Table Token is wiped");
    }
}
