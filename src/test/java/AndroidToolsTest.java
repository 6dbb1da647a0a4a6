import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.cytelor.marmalade.ShadowAndroidTools;
import com.i3d.designthishome.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidToolsTest {
    /**
     * The launching link carries the query design=42, which GetActivityParams is expected to
     * return.
     */
    private final ActivityController<Main> controller = Robolectric.buildActivity(Main.class, link("dth://open?design=42")).setup();
    private final Main main = controller.get();
    private final AndroidTools tools = new AndroidTools();

    private static Intent link(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    /** The last call that reached the engine's side of the native callbacks. */
    private static String engineCall() {
        List<ShadowLog.LogItem> calls = ShadowLog.getLogsForTag(ShadowAndroidTools.TAG);
        // Only the most recent call counts, so an earlier callback in the same test cannot satisfy
        // an assertion; null means nothing reached the engine.
        return calls.isEmpty() ? null : calls.get(calls.size() - 1).msg;
    }

    /** Plays the contacts app's provider: one row for whatever is asked. */
    public static class Contacts extends ContentProvider {
        /**
         * Robolectric constructs the provider itself, so the row is passed in through this static
         * field and must be set before the query runs.
         */
        static Object[] row;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The query ignores the URI, projection and selection and always returns this single
            // row. The row's three values must therefore be given in this column order: id,
            // display name, alternative display name.
            MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE});
            cursor.addRow(row);
            return cursor;
        }
    }

    /** Plays the contacts app: answers the pick that PickContact started with the given row. */
    private void pick(int resultCode, Object... row) {
        tools.PickContact();
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(AndroidTools.PICK_CONTACT_REQUEST, started.requestCode);
        assertEquals(Intent.ACTION_PICK, started.intent.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, started.intent.getType());
        Contacts.row = row;
        // Registering under ContactsContract.AUTHORITY routes the app's contacts queries to
        // Contacts instead of a real provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // The picked URI ends in id 5, but the provider never matches on ids, so the row's own id
        // value is irrelevant to the outcome.
        Uri picked = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "5");
        // The result comes back with the requested code and the given result code, and a cancelled
        // result carries the same data URI.
        shadowOf(main).receiveResult(started.intent, resultCode, new Intent().setData(picked));
    }

    private static void click(Dialog dialog, String text) {
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(321789).getParent()).getChildAt(1);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            Button button = (Button) buttons.getChildAt(i);
            // Every button with a matching label is clicked. When no label matches, nothing
            // happens, and the following assertion fails.
            if (button.getText().toString().equals(text)) {
                button.performClick();
            }
        }
    }

    @Test
    public void keepScreenOnSetsTheWindowFlag() {
        tools.KeepScreenOn();
        // Idling the main looper runs any work queued on the UI thread before the window flags are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        int flags = main.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void activityParamsGiveTheQueryOfTheLaunchingAndReopeningLink() {
        assertEquals("design=42", tools.GetActivityParams());
        controller.newIntent(link("dth://open?design=7"));
        // After newIntent the params follow the newer link, still without the leading '?'.
        assertEquals("design=7", tools.GetActivityParams());
    }

    @Test
    public void activityParamsAreEmptyForTheSameIntentAgainOrAnotherAction() {
        tools.GetActivityParams();
        // The first call has already taken the query, so asking again for the same intent gives
        // "".
        assertEquals("", tools.GetActivityParams());
        controller.newIntent(new Intent(Intent.ACTION_MAIN));
        // An intent without data, here ACTION_MAIN, also gives "".
        assertEquals("", tools.GetActivityParams());
    }

    @Test
    public void editDialogFirstButtonReportsTheEditedText() {
        // The second and third arguments are the first and second button labels, and the fourth is
        // the field's starting text.
        tools.ShowEditDialog("Room", "OK", "Cancel", "Kitchen");
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText field = dialog.findViewById(321789);
        assertEquals("Kitchen", field.getText().toString());
        field.setText("Bathroom");
        click(dialog, "OK");
        // The first button reports the edited text with true and closes the dialog.
        assertEquals("EditDialogCallback(Bathroom, true)", engineCall());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void editDialogSecondButtonReportsFalse() {
        tools.ShowEditDialog("Room", "OK", "Cancel", "Kitchen");
        click(ShadowDialog.getLatestDialog(), "Cancel");
        // The second button reports the unedited starting text with false.
        assertEquals("EditDialogCallback(Kitchen, false)", engineCall());
    }

    @Test
    public void pickContactReportsThePartAfterTheComma() {
        pick(Activity.RESULT_OK, "5", "John Smith", "Smith, John");
        // The alternative name "Smith, John" becomes "John": the part after the comma, with the
        // following space dropped.
        assertEquals("ChooseContactResultCallback(John)", engineCall());
    }

    @Test
    public void pickContactReportsTheDisplayNameWithoutCommaAndEmptyWhenCancelled() {
        pick(Activity.RESULT_OK, "6", "Madonna", "Madonna");
        assertEquals("ChooseContactResultCallback(Madonna)", engineCall());
        // A cancelled pick still calls back, with an empty name.
        pick(Activity.RESULT_CANCELED, "6", "Madonna", "Madonna");
        assertEquals("ChooseContactResultCallback()", engineCall());
    }
}
