/*
 * Builds an ACTION_SEND intent from a subject, a body and at most one image attachment, then hands
 * it to the system chooser. AndroidMailSendMail checks the input and decodes the attachment bytes
 * into a Bitmap. SaveImage re-encodes that Bitmap to a file on external storage, and the sender
 * attaches the returned path as a stream extra. Failures are logged and reported as a false return
 * rather than thrown.
 */
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import com.cytelor.marmalade.LoaderActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

class AndroidMail {
    private static final String TAG = "AdnroidMail";

    /**
     * Writes the bitmap under the given file name in a fixed folder on external storage and
     * returns the file's absolute path. Returns null when the mime type is not JPEG or PNG, or
     * when any step throws.
     */
    private String SaveImage(Bitmap in, String filename, String mimeType) {
        String filepath = null;
        FileOutputStream fOut = null;

        try {
            String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
            File parentDir = new File(extStorageDirectory + "/dth_saved_images");
            // Creates the folder on first use; if it already exists this does nothing and the code
            // carries on.
            parentDir.mkdirs();
            File outputImageFile = new File(parentDir, filename);

            // Any earlier image with the same name is removed so the new one takes its place.
            if (outputImageFile.exists()) {
                outputImageFile.delete();
            }

            fOut = new FileOutputStream(outputImageFile);

            // JPEG is written at quality 90; PNG is lossless, so its quality value of 100 has no
            // effect on the output.
            if (mimeType.equalsIgnoreCase("image/jpg") || mimeType.equalsIgnoreCase("image/jpeg")) {
                in.compress(Bitmap.CompressFormat.JPEG, 90, fOut);
            } else if (mimeType.equalsIgnoreCase("image/png")) {
                in.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            } else {
                Log.e(TAG, "Unsupported mime type " + mimeType);
                // Returning here still runs the finally block, which closes the stream.
                return null;
            }

            fOut.flush();
            fOut.close();

            // The path is set only after the write succeeds, so any exception above leaves it null
            // and the caller treats that as failure.
            filepath = outputImageFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e(TAG, "Failed to create image  " + filename);
            e.printStackTrace();
        } finally {
            if (fOut != null) {
                try {
                    fOut.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return filepath;
    }

    /**
     * Always reports true; nothing on the device is checked here.
     */
    public boolean AndroidMailCanSendMail() {
        return true;
    }

    /**
     * Returns true once the chooser has started. Returns false for a null subject or body, more
     * than one attachment, an unsupported or undecodable image, a failed save or any exception. A
     * null attachment array means no attachment.
     */
    public boolean AndroidMailSendMail(String subject, String body, boolean isHTML, AndroidMailAttachment[] pAttachments) {
        try {
            if (body == null || subject == null) {
                Log.e(TAG, "No body or subject specified");
                return false;
            }

            Log.d(TAG, "Subject " + subject + ", body " + body + ", attachments size " + (pAttachments != null ? pAttachments.length : 0) + ", html type" + isHTML);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType(isHTML ? "text/html" : "text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            // For HTML the body is converted to styled text, so the mail app receives formatting
            // rather than raw tags.
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, isHTML ? (CharSequence) Html.fromHtml(body) : (CharSequence) body);

            final int numberOfAttachments = pAttachments != null ? pAttachments.length : 0;

            if (numberOfAttachments > 0) {
                // Only one EXTRA_STREAM is set, so two or more attachments return false before any
                // file is written.
                if (numberOfAttachments > 1) {
                    Log.e(TAG, "We dont' support more than one attachment in this version");
                    return false;
                }

                for (AndroidMailAttachment attachment : pAttachments) {
                    // Only png and jpeg images are supported
                    final String mimeType = attachment.mMimeType;
                    if (!mimeType.equalsIgnoreCase("image/png") && !mimeType.equalsIgnoreCase("image/jpg") && !mimeType.equalsIgnoreCase("image/jpeg")) {
                        Log.e(TAG, "Unsupported mime type " + mimeType);
                        return false;
                    }

                    // The saved file is produced by Android's encoder from the decoded bitmap, not
                    // copied from the raw bytes passed in.
                    final Bitmap tempBitmap = BitmapFactory.decodeByteArray(attachment.mData, 0, attachment.mData.length);
                    if (tempBitmap == null) {
                        Log.e(TAG, "Failed to decode image " + mimeType);
                        return false;
                    }

                    final String tempAbsolutePath = SaveImage(tempBitmap, attachment.mFileName, mimeType);
                    if (tempAbsolutePath == null) {
                        Log.e(TAG, "Failed to save image");
                        return false;
                    }

                    // The file URI is built from the absolute path that SaveImage returned.
                    emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + tempAbsolutePath));
                }
            }

            // The chooser lets the user pick a mail app; a true result only means it was started,
            // not that mail was sent.
            LoaderActivity.m_Activity.startActivity(Intent.createChooser(emailIntent, "Send Email"));
        } catch (Exception e) {
            Log.e(TAG, "Failed to send e-mail");
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
