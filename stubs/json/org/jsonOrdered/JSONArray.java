/*
 * Stand-in for the ordered JSON library (org.jsonOrdered) that the app was built against and that no
 * package registry serves. It hands on to the platform's org.json, which keeps keys in insertion order.
 */
package org.jsonOrdered;

public class JSONArray
{
    final org.json.JSONArray mArray;

    JSONArray(org.json.JSONArray array)
    {
        mArray = array;
    }

    public JSONArray()
    {
        mArray = new org.json.JSONArray();
    }

    public int length()
    {
        return mArray.length();
    }

    public JSONObject getJSONObject(int index) throws JSONException
    {
        return new JSONObject(JSONObject.handOn(() -> mArray.getJSONObject(index)));
    }

    public JSONArray put(JSONObject value)
    {
        mArray.put(value.mObject);
        return this;
    }
}
