/*
 * Tests of Main's activity-result dispatch and new-intent handling. deliver() starts an activity
 * for result under a request code and has Robolectric answer with RESULT_OK and an empty intent.
 * Each handler that receives the result appends a line to seen, so the assertions show which
 * handlers ran.
 */
package com.i3d.designthishome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.cytelor.marmalade.LoaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DTHMainTest {
    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
    private final Main main = controller.get();
    private final List<String> seen = new ArrayList<String>();

    private void deliver(int requestCode) {
        Intent request = new Intent("request" + requestCode);
        main.startActivityForResult(request, requestCode);
        // RESULT_OK is -1, which is why the second handler records "second 7 -1".
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, new Intent());
    }

    @Test
    public void startMakesMainTheLoaderActivity() {
        assertSame(main, LoaderActivity.m_Activity);
    }

    @Test
    public void resultReachesTheLatestHandlerOfItsRequestCode() {
        main.registerActivityResultHandler(7, (code, result, data) -> seen.add("first"));
        // Registering a second handler for code 7 replaces the first, which then never runs.
        main.registerActivityResultHandler(7, (code, result, data) -> seen.add("second " + code + " " + result));
        deliver(7);
        assertEquals(Arrays.asList("second 7 -1"), seen);
    }

    @Test
    public void resultWithoutHandlerOrAfterUnregisterReachesNone() {
        main.registerActivityResultHandler(7, (code, result, data) -> seen.add("seven"));
        main.unregisterActivityResultHandler(7);
        deliver(7);
        main.registerActivityResultHandler(8, (code, result, data) -> seen.add("eight"));
        // A result for code 9 reaches no handler; the handler registered for 8 is not called
        // either.
        deliver(9);
        assertEquals(new ArrayList<String>(), seen);
    }

    @Test
    public void newIntentBecomesTheIntent() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dth://open?design=7"));
        controller.newIntent(link);
        // assertSame requires Main to keep the very intent object that was delivered, not a copy.
        assertSame(link, main.getIntent());
    }
}
