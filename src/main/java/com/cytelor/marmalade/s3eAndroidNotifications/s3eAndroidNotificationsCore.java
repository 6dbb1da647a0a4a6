/*
 * Persists the main activity's class name and the id of its drawable "icon" in default
 * SharedPreferences, so that code running with only a Context can find them later.
 * refreshStoredValues must have run with LoaderActivity.m_Activity set before getMainClass or
 * getIcon return useful values.
 */
package com.cytelor.marmalade.s3eAndroidNotifications;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class s3eAndroidNotificationsCore
{
    private static final String MAIN_CLASS_NAME_FIELD = "MainClassName";
    private static final String MAIN_ICON_ID_FIELD = "MainIconId";

    static void refreshStoredValues()
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(com.cytelor.marmalade.LoaderActivity.m_Activity);
        SharedPreferences.Editor editor = preferences.edit();

        String mainClassName = com.cytelor.marmalade.LoaderActivity.m_Activity.getClass().getCanonicalName();
        // getIdentifier returns 0 when no drawable named icon exists, and that 0 is then stored.
        int iconId = com.cytelor.marmalade.LoaderActivity.m_Activity.getResources().getIdentifier("icon", "drawable", com.cytelor.marmalade.LoaderActivity.m_Activity.getPackageName());

        editor.putString(MAIN_CLASS_NAME_FIELD, mainClassName);
        editor.putInt(MAIN_ICON_ID_FIELD, iconId);
        editor.commit();
    }

    static Class getMainClass(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String mainClassName = preferences.getString(MAIN_CLASS_NAME_FIELD, null);

        Class mainClass = null;

        try
        {
            // A stored name that no longer loads leaves mainClass null, and the click receiver
            // then falls back to the package's launch intent.
            mainClass = Class.forName(mainClassName);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }

        return mainClass;
    }

    static int getIcon(Context context)
    {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 is returned when nothing has been stored yet.
        return preferences.getInt(MAIN_ICON_ID_FIELD, 0);
    }
}
