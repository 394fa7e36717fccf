/*
 * Maps activities to stations through the class-name array R.array.activity_000_classes, where a
 * station's index is its position. It turns class names into manifest labels through
 * PackageManager. When no label can be found, it falls back to the app's name or to the raw class
 * name.
 */
package com.ixlevan.usanewyork;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Tells which station an activity is and what it is called.
 */
final class AppInfo
{
    private AppInfo()
    {
    }

    /**
     * Returns the station's index in R.array.activity_000_classes, or -1 when context is no station.
     */
    static int getStationId(Context context)
    {
        String[] stations = context.getResources().getStringArray(R.array.activity_000_classes);
        // Matches on the runtime class of context, so context must be the station activity itself;
        // an application context gives -1.
        return Arrays.asList(stations).indexOf(context.getClass().getName());
    }

    /**
     * Returns the title of the station with index stationId, or the app's name for any other index.
     */
    static String getStationName(Context context, int stationId)
    {
        String[] stations = context.getResources().getStringArray(R.array.activity_000_classes);
        // Example: with three stations, ids 0 to 2 give their labels, while -1 from getStationId,
        // or 3, gives the app label.
        if (stationId >= 0 && stationId < stations.length)
        {
            return getActivityLabel(context, stations[stationId]);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * Returns the manifest label of the activity named className, or className if it is not declared.
     */
    static String getActivityLabel(Context context, String className)
    {
        PackageManager packageManager = context.getPackageManager();
        try
        {
            return packageManager.getActivityInfo(new ComponentName(context, className), 0).loadLabel(packageManager).toString();
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // An undeclared class still yields a non-null string, so callers never need a null
            // check.
            return className;
        }
    }
}
