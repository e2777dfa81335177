package com.qualcomm.android.riddle.sqlite;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Container POJO for translation between the application and the SQLITE database
 */
public class TokenEntity
{
    /** The compiled set of sqlite columns (or attributes) for this entity */
    public static final String[] ALL_COLUMNS =
    { 
        "username",
        "access_token",
        "refresh_token"
    };
   
    /** The internally-available row index that stores this entity's username */
    private String     mUsername;
    /** The internally-available row index that stores this entity's access token */
    private String     mAccessToken;
    /** The internally-available row index that stores this entity's refresh token */
    private String     mRefreshToken;

    /**
     * Construction of a "existing" result entity (from the database)
     * 
     * @param cursor - The database row ptr
     */
    public TokenEntity(Cursor cursor)
    {
        // Columns are read by position in ALL_COLUMNS order. This table list has no oid, so
        // username is at index 0.
        mUsername = cursor.getString(0);
        mAccessToken = cursor.getString(1);
        mRefreshToken = cursor.getString(2);
    }

    /**
     * Construction of a "new" result entity (for the database)
     */
    public TokenEntity(String username, String accessToken, String refreshToken)
    {
        mUsername = username;
        mAccessToken = accessToken;
        mRefreshToken = refreshToken;
    }

    /** Returns the username associated with this entity */
    public String getUserName()
    {
        return mUsername;
    }

    /** Returns the access token associated with this entity */
    public String getAccessToken()
    {
        return mAccessToken;
    }

    /** Returns the refresh token associated with this entity */
    public String getRefreshToken()
    {
        return mRefreshToken;
    }

    /**
    * Packages up this token entity into a ContentValue
    *
    * @param cv - The ContentValue package ptr to be populated
    */
    public void populate(ContentValues cv)
    {
        // Each key must match a name in ALL_COLUMNS. This entity keeps no row ID, so rows are told
        // apart only by their values.
        cv.put("username", getUserName());
        cv.put("access_token", getAccessToken());
        cv.put("refresh_token", getRefreshToken());
    }
}
