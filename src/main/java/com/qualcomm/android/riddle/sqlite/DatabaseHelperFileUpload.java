package com.qualcomm.android.riddle.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for interactions with the device's sqllite database.
 * Used for main functions like opening, creating and deleting entries
 */
public class DatabaseHelperFileUpload extends SQLiteOpenHelper
{
    /** The name of the master database */
    String             mDatabaseName;

    /** Our sqlite database instance (connection) */
    SQLiteDatabase    mSQLiteDatabase;

    /** Locking/concurrency mutex */
    private static final Object LOCK_MUTEX = new Object();

    /**
     * A convenience method for loading the contents of a text file resource
     * into a String
     *
     * @param resourceName - The resource path/name to be loaded into the String
     * @return String - The loaded String
     */
    public static String getResourceContent(String resourceName) throws IOException
    {
        // The path is resolved by this class's loader from the classpath root, not relative to
        // this package. The bytes are decoded with the platform default charset.
        InputStream stream = DatabaseHelperFileUpload.class.getClassLoader().getResourceAsStream(resourceName);
        // available() is only an estimate, so the stream is read to its end.
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int count;
        try
        {
            while ((count = stream.read(buffer)) != -1)
            {
                content.write(buffer, 0, count);
            }
        }
        finally
        {
            stream.close();
        }
        return new String(content.toByteArray());
    }

    /**
     * Standard constructor.
     *
     * @param context - The encapsulating Android runtime (Context)
     * @param DatabaseName - The name of the database agent sqlite database
     */
    public DatabaseHelperFileUpload(Context context, String DatabaseName)
    {
        // The schema version is fixed at 1. Raising it makes SQLiteOpenHelper call onUpgrade on
        // the next open.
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
     * Removes a file upload record from the database
     *
     * @param origFileName which is used to find the row
     * @param origFileSize - record value
     * @param zippedFileName - record value
     * @param uploaded - record value
     * @param deviceID - record value
     * @param eventID - record value
     * @param ruleID - record value
     * @param compID - record value
     * @param userID - record value
     * @return the number of rows deleted
     */
    public int deleteFileUploadRecord(String origFileName, long origFileSize, String zippedFileName, int uploaded, String deviceID, String eventID, int ruleID, int compID, String userID)
    {
        final FileUploadEntity fileuploadEntity = new FileUploadEntity(origFileName, origFileSize, zippedFileName, uploaded, deviceID, eventID, ruleID, compID, userID);
        final ContentValues cv = new ContentValues();
        fileuploadEntity.populate(cv);

        final int result;
        // The lock is static, so all instances of this class in the process take turns. Opening
        // and closing the connection inside it keeps one thread from closing the connection while
        // another is still using it.
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();
            // Rows are matched by origFileName alone, so every row with that name is removed and
            // the returned count may exceed 1.
            result = mSQLiteDatabase.delete("FileUpload", "origFileName=?", new String[]{origFileName});
            mSQLiteDatabase.close();
        }
        Log.i("RIDLC2S", "DatabaseHelper - Table FileUpload: uploaded - entry deleted for fileName = " + origFileName);
        return result;
    }

    /**
     * Retrieves all (if any) failed uploads from the database, newest first
     *
     * @return a list of our entities
     */
    public List<FileUploadEntity> getAllFailedFileUpload()
    {
        final List<FileUploadEntity> result = new ArrayList<FileUploadEntity>();

        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getReadableDatabase();
            // Only rows with uploaded = 0 are returned, newest first. updateFileUploadRecord
            // resets timeCreated, so an updated row sorts as if it were new.
            final Cursor cursor = mSQLiteDatabase.query("FileUpload",
                    FileUploadEntity.ALL_COLUMNS,
                    "uploaded = (?) ",
                    new String[]{String.valueOf(0)},
                    null,
                    null,
                    "timeCreated DESC");

            // On an empty result the loop below never runs, and an empty list is returned.
            cursor.moveToFirst();

            for (int i = 0; i < cursor.getCount(); i++)
            {
                result.add(new FileUploadEntity(cursor));
                cursor.moveToNext();
            }

            cursor.close();
            mSQLiteDatabase.close();

            return result;
        }
    }

    /**
     * Retrieves count of all saved results from the database
     *
     * @return the number of rows in the table
     */
    public int getCountofPendingFileUploads()
    {

        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getReadableDatabase();
            // This counts every row in the table, whatever its uploaded value.
            final Cursor cursor = mSQLiteDatabase.query("FileUpload",
                    FileUploadEntity.ALL_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            int count = cursor.getCount();
            cursor.close();
            mSQLiteDatabase.close();

            return count;
        }
    }

    /**
     * Persists a file upload record to the database
     *
     * @param origFileName - new value
     * @param origFileSize - new value
     * @param zippedFileName - new value
     * @param uploaded - new value
     * @param deviceID - new value
     * @param eventID - new value
     * @param ruleID - new value
     * @param compID - new value
     * @param userID - new value
     * @return the row ID of the new row, or -1 on error
     */
    public int insertFileUploadRecord(String origFileName, long origFileSize, String zippedFileName, int uploaded, String deviceID, String eventID, int ruleID, int compID, String userID)
    {
        final FileUploadEntity traceResultsEntity = new FileUploadEntity(origFileName, origFileSize, zippedFileName, uploaded, deviceID, eventID, ruleID, compID, userID);
        final ContentValues cv = new ContentValues();

        traceResultsEntity.populate(cv);

        final int result;
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();
            // SQLiteDatabase.insert returns a long row ID, which is narrowed to int here. A value
            // of -1 means the insert failed.
            result = (int) mSQLiteDatabase.insert("FileUpload", null, cv);
            mSQLiteDatabase.close();
        }

        // A result of 0 or -1 is logged as not updated.
        if (result > 0)
        {
            Log.i("RIDLC2S", "DatabaseHelper - Table FileUpload: new entry for fileName = " + origFileName);
        }
        else
        {
            Log.i("RIDLC2S", "DatabaseHelper - Table FileUpload: entry not updated for fileName = " + origFileName);
        }

        return result;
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
            final String sql = DatabaseHelperFileUpload.getResourceContent("com/qualcomm/android/riddle/sqlite/CreateFileUploadTable.sql");
            db.execSQL(sql);
            Log.i("RIDLC2S", "DatabaseHelper - Table Created: FileUpload");

        }
        catch (IOException e)
        {
            Log.e("RIDLC2S", "DatabaseHelper - Error Creating Table: FileUpload", e);
            // Thrown on, so the database is not marked created without the table
            throw new SQLException("DatabaseHelper - Error Creating Table: FileUpload", e);
        }
    }

    /**
     * (Required override) Called to perform an upgrade of the database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any stored upload rows are lost when the schema version changes.
        final String sql = "DROP TABLE IF EXISTS FileUpload;";
        db.execSQL(sql);
        Log.i("RIDLC2S", "DatabaseHelper - Table Dropped: FileUpload");
    }

    /**
     * Updates all rows from uploaded = -1 (pending) to uploaded = 0 (failed)
     */
    public void setAllPendingFileUploadToFailed()
    {
        // Rows in any other state are left alone, so a second run changes nothing.
        final String sql = "UPDATE FileUpload SET uploaded = 0 WHERE uploaded = -1;";
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();
            mSQLiteDatabase.execSQL(sql);
            mSQLiteDatabase.close();
        }

        Log.i("RIDLC2S", "DatabaseHelperFileUpload: Updated all uploadStatus from Pending to Failed");
    }

    /**
     * Updates a file upload record in the database
     *
     * @param origFileName which is used to find the row
     * @param origFileSize - update value
     * @param zippedFileName - update value
     * @param uploaded - update value
     * @param deviceID - update value
     * @param eventID - update value
     * @param ruleID - update value
     * @param compID - update value
     * @param userID - update value
     * @return the number of rows updated
     */
    public int updateFileUploadRecord(String origFileName, long origFileSize, String zippedFileName, int uploaded, String deviceID, String eventID, int ruleID, int compID, String userID)
    {
        final FileUploadEntity fileuploadEntity = new FileUploadEntity(origFileName, origFileSize, zippedFileName, uploaded, deviceID, eventID, ruleID, compID, userID);
        final ContentValues cv = new ContentValues();
        fileuploadEntity.populate(cv);

        final int result;
        synchronized (LOCK_MUTEX)
        {
            mSQLiteDatabase = getWritableDatabase();
            // Every column is overwritten from a freshly built entity, including timeCreated. Rows
            // are matched by origFileName only, so all rows with that name receive the same
            // values.
            result = mSQLiteDatabase.update("FileUpload", cv, "origFileName=?", new String[]{origFileName});
            mSQLiteDatabase.close();
        }
        Log.i("RIDLC2S", "DatabaseHelper - Table FileUpload: uploaded - entry updated for fileName = " + origFileName);
        return result;
    }
}
