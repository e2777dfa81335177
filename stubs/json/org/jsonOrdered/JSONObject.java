/*
 * Stand-in for the ordered JSON library (org.jsonOrdered) that the app was built against and that no
 * package registry serves. It hands on to the platform's org.json, which keeps keys in insertion order.
 */
package org.jsonOrdered;

public class JSONObject
{
    final org.json.JSONObject mObject;

    JSONObject(org.json.JSONObject object)
    {
        mObject = object;
    }

    public JSONObject(String json) throws JSONException
    {
        try
        {
            mObject = new org.json.JSONObject(json);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    public String getString(String name) throws JSONException
    {
        try
        {
            return mObject.getString(name);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    public boolean getBoolean(String name) throws JSONException
    {
        try
        {
            return mObject.getBoolean(name);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    public int getInt(String name) throws JSONException
    {
        try
        {
            return mObject.getInt(name);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    public long getLong(String name) throws JSONException
    {
        try
        {
            return mObject.getLong(name);
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    public JSONObject getJSONObject(String name) throws JSONException
    {
        try
        {
            return new JSONObject(mObject.getJSONObject(name));
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    public JSONArray getJSONArray(String name) throws JSONException
    {
        try
        {
            return new JSONArray(mObject.getJSONArray(name));
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    @Override
    public String toString()
    {
        return mObject.toString();
    }
}
