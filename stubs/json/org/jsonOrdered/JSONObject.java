/*
 * Stand-in for the ordered JSON library (org.jsonOrdered) that the app was built against and that no
 * package registry serves. It hands on to the platform's org.json, which keeps keys in insertion order.
 */
package org.jsonOrdered;

public class JSONObject
{
    /** A call to the platform's org.json. */
    interface Call<T>
    {
        T run() throws org.json.JSONException;
    }

    /** Runs the call, giving its org.json exception as this library's JSONException. */
    static <T> T handOn(Call<T> call) throws JSONException
    {
        try
        {
            return call.run();
        }
        catch (org.json.JSONException e)
        {
            throw new JSONException(e);
        }
    }

    final org.json.JSONObject mObject;

    JSONObject(org.json.JSONObject object)
    {
        mObject = object;
    }

    public JSONObject(String json) throws JSONException
    {
        this(handOn(() -> new org.json.JSONObject(json)));
    }

    public String getString(String name) throws JSONException
    {
        return handOn(() -> mObject.getString(name));
    }

    public boolean getBoolean(String name) throws JSONException
    {
        return handOn(() -> mObject.getBoolean(name));
    }

    public int getInt(String name) throws JSONException
    {
        return handOn(() -> mObject.getInt(name));
    }

    public long getLong(String name) throws JSONException
    {
        return handOn(() -> mObject.getLong(name));
    }

    public JSONObject getJSONObject(String name) throws JSONException
    {
        return new JSONObject(handOn(() -> mObject.getJSONObject(name)));
    }

    public JSONArray getJSONArray(String name) throws JSONException
    {
        return new JSONArray(handOn(() -> mObject.getJSONArray(name)));
    }

    @Override
    public String toString()
    {
        return mObject.toString();
    }
}
