/*
 * Stand-in for the Marmalade engine's loader activity, which is not served and not rebuilt here.
 * It only publishes the running activity in m_Activity, where every bridge reads it.
 */
package com.cytelor.marmalade;

import android.app.Activity;
import android.os.Bundle;

public class LoaderActivity extends Activity
{
    public static LoaderActivity m_Activity;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_Activity = this;
    }
}
