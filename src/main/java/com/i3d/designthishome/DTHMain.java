/*
 * Extends LoaderActivity with a registry that routes onActivityResult calls to handlers keyed by
 * request code, and keeps getIntent in step with intents delivered to an activity that is already
 * running.
 */
package com.i3d.designthishome;

import android.content.Intent;

import com.cytelor.marmalade.LoaderActivity;

import java.util.HashMap;
import java.util.Map;

public class DTHMain extends LoaderActivity {

    public interface IActivityResultHandler
    {
        public void OnActivityResult(int requestCode, int resultCode, Intent data);
    }


    final Map<Integer, IActivityResultHandler> mActivityResultHandlers = new HashMap<Integer, IActivityResultHandler>();

    public void registerActivityResultHandler(int requestCode, IActivityResultHandler handler)
    {
        // A null handler is ignored rather than clearing an existing entry, and a second handler
        // for the same code replaces the first.
        if (handler != null)
        {
            mActivityResultHandlers.put(requestCode, handler);
        }
    }

    public void unregisterActivityResultHandler(int requestCode)
    {
        mActivityResultHandlers.remove(requestCode);
    }


    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the intent the activity was first
        // started with.
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        IActivityResultHandler handler = mActivityResultHandlers.get(requestCode);
        if (handler != null)
        {
            handler.OnActivityResult(requestCode, resultCode, data);
        }
    }
}
