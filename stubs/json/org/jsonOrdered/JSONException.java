/*
 * Stand-in for the ordered JSON library (org.jsonOrdered) that the app was built against and that no
 * package registry serves. It hands on to the platform's org.json, which keeps keys in insertion order.
 */
package org.jsonOrdered;

public class JSONException extends Exception
{
    public JSONException(Throwable cause)
    {
        super(cause.getMessage(), cause);
    }
}
