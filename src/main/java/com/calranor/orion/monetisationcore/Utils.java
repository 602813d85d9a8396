/*
 * Writes debug and warning lines to the Android log, always under the one tag MonetisationCore.
 */
package com.calranor.orion.monetisationcore;

public class Utils
{
    private static final String TAG = "MonetisationCore";

    public static void Log(String message)
    {
        android.util.Log.d(TAG, message);
    }

    public static void LogWarning(String message)
    {
        android.util.Log.w(TAG, message);
    }
}
