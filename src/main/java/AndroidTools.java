/*
 * Connects native code to Android UI services: keeping the screen on, reading a query string from
 * the launching VIEW intent, showing a text-entry dialog and picking a phone contact. Work that
 * touches views is posted to the UI thread of the shared activity in LoaderActivity.m_Activity.
 * Results go back to native code through two native callbacks. The dialog buttons call
 * EditDialogCallback. A contact pick completes later, when the activity forwards its result to
 * OnActivityResult, which calls ChooseContactResultCallback. The constructor registers this object
 * with the activity under PICK_CONTACT_REQUEST.
 */
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.i3d.designthishome.DTHMain;
import com.cytelor.marmalade.LoaderActivity;

class AndroidTools implements DTHMain.IActivityResultHandler {
    private static final String TAG = "AndroidTools";
    /**
     * Passed to startActivityForResult, used as the registration key in the constructor, and
     * checked in OnActivityResult.
     */
    static final int PICK_CONTACT_REQUEST = 1;  // The request code

    /**
     * Implemented in native code; receives the edited text, with true for the first button and
     * false for the second.
     */
    public native void EditDialogCallback(String Value, boolean btn1);

    /**
     * Implemented in native code; receives the picked contact's name, or an empty string when the
     * pick was cancelled.
     */
    public native void ChooseContactResultCallback(String Name);

    AndroidTools() {
        // Register to receive onActivityResult() calls
        DTHMain main = (DTHMain)LoaderActivity.m_Activity;
        main.registerActivityResultHandler(PICK_CONTACT_REQUEST, this);
    }

    public void KeepScreenOn() {
        // Window flags must be changed on the UI thread, so the change is posted there rather than
        // run on the calling thread.
        LoaderActivity.m_Activity.runOnUiThread(m_KeepScreenOn);
    }

    public String GetActivityParams() {
        Intent intent = LoaderActivity.m_Activity.getIntent();
        String startupParam = "";

        // The hash code of the last handled intent is kept so the same VIEW intent yields its
        // query only once. For example, the first call returns the query, and a second call with
        // the same intent returns an empty string until a different intent arrives.
        if (intent != null && intent.hashCode() != m_IntentHashCode && Intent.ACTION_VIEW.equals(intent.getAction())) {
            m_IntentHashCode = intent.hashCode();
            Uri uri = intent.getData();
            // Uri.getQuery returns null when the URI has no query, so the result can be null as
            // well as empty.
            startupParam = uri.getQuery();
        }

        return startupParam;
    }

    private void KeepScreenOnReal() {
        LoaderActivity.m_Activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private final Runnable m_KeepScreenOn = new Runnable() {
        @Override
        public void run() {
            KeepScreenOnReal();
        }
    };

    /**
     * Zero until the first VIEW intent is handled.
     */
    private int m_IntentHashCode = 0;

    /**
     * Builds the dialog on the UI thread: an EditText prefilled with value, above a row holding
     * the two buttons. btn1 labels the confirming button and btn2 the cancelling one. Both buttons
     * pass the current text to EditDialogCallback and then close the dialog.
     */
    public void ShowEditDialog(final String title, final String btn1, final String btn2, final String value) {
        LoaderActivity.m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final LoaderActivity activity = LoaderActivity.m_Activity;
                final Dialog dialog = new Dialog(activity);
                dialog.setTitle(title);

                final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Equal weight with FILL_PARENT width makes the two buttons share the row evenly.
                params.weight = 1.0f;

                final Button cancelButton = new Button(activity);
                cancelButton.setText(btn2);
                cancelButton.setLayoutParams(params);
                cancelButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The field is found by the id set on it below, so both listeners and
                        // setId must use the same value.
                        EditText textView = (EditText) dialog.findViewById(321789);
                        EditDialogCallback(textView.getText().toString(), false);
                        dialog.cancel();
                    }
                });

                final Button okButton = new Button(activity);
                okButton.setText(btn1);
                okButton.setLayoutParams(params);
                okButton.setOnClickListener(new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EditText textView = (EditText) dialog.findViewById(321789);
                        EditDialogCallback(textView.getText().toString(), true);
                        dialog.cancel();
                    }
                });

                final EditText textView = new EditText(activity);
                textView.setText(value);
                textView.setId(321789);

                final LinearLayout buttonLayout = new LinearLayout(activity);
                // Cancel is added first, so it sits left of OK in the default horizontal row.
                buttonLayout.addView(cancelButton);
                buttonLayout.addView(okButton);

                final LinearLayout layout = new LinearLayout(activity);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(textView);
                layout.addView(buttonLayout);

                dialog.setContentView(layout);
                dialog.show();
            }
        });
    }

    /**
     * Opens the contact picker for phone entries; the result arrives later through
     * OnActivityResult, not from this call. If the launch fails it is only logged, and no callback
     * fires.
     */
    public void PickContact() {
        try {
            // Create an intent to "pick" a contact
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE);
            LoaderActivity.m_Activity.startActivityForResult(intent, PICK_CONTACT_REQUEST);
        } catch (Exception e) {
            Log.e(TAG, "Failed to invoke get contact intent");
            e.printStackTrace();
        }
    }

    @Override
    public void OnActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes are ignored, and the native callback is not called for
        // them.
        if (requestCode == PICK_CONTACT_REQUEST) {
            String name = "";
            if (resultCode == Activity.RESULT_OK) {
                try {
                    String[] projection = {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.DISPLAY_NAME_ALTERNATIVE};
                    Uri contactUri = data.getData();
                    // The query asks for every column, and projection supplies only the column
                    // names looked up below.
                    Cursor cursor = LoaderActivity.m_Activity.getContentResolver().query(contactUri, null, null, null, null);
                    if (!cursor.moveToFirst()) {
                        Log.e(TAG, "Not contact at given URI");
                    } else {
                        String contactId = cursor.getString(cursor.getColumnIndex(projection[0]));
                        Log.d(TAG, "Contact ID is " + contactId);

                        // The alternative display name has the form "Last, First"; take the part after the comma
                        final String displayNameAlternative = cursor.getString(cursor.getColumnIndex(projection[2]));
                        if (displayNameAlternative != null) {
                            // Example: in "Smith, Anna" the comma is at index 5, so the name
                            // becomes "Anna". With no comma, or a comma at index 0, name stays
                            // empty.
                            final int comma = displayNameAlternative.indexOf(',');
                            if (comma > 0) {
                                name = displayNameAlternative.substring(comma + 1).trim();
                            }
                        }
                        // Falls back to the plain display name when nothing usable follows a
                        // comma. For example, "Smith," gives an empty string here.
                        if (name == null || name.isEmpty()) {
                            name = cursor.getString(cursor.getColumnIndex(projection[1]));
                        }
                    }
                    cursor.close();
                } catch (Exception e) {
                    Log.e(TAG, "Failed to get contact information");
                    e.printStackTrace();
                }
            }

            // Runs for both success and cancellation, so native code gets an answer even when the
            // user cancels, with an empty name in that case.
            ChooseContactResultCallback(name);
        }
    }
}
