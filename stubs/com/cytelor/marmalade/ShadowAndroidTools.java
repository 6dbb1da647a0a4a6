/*
 * Stand-in for the Marmalade engine's native side of AndroidTools' two callbacks: a Robolectric
 * shadow, registered in robolectric.properties, that logs each call with its arguments.
 */
package com.cytelor.marmalade;

import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "AndroidTools")
public class ShadowAndroidTools
{
    public static final String TAG = "MarmaladeEngine";

    @Implementation
    protected void EditDialogCallback(String Value, boolean btn1)
    {
        Log.i(TAG, "EditDialogCallback(" + Value + ", " + btn1 + ")");
    }

    @Implementation
    protected void ChooseContactResultCallback(String Name)
    {
        Log.i(TAG, "ChooseContactResultCallback(" + Name + ")");
    }
}
