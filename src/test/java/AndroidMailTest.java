/*
 * Robolectric tests that drive AndroidMail.AndroidMailSendMail against a running Main and inspect
 * the chooser intent that each send starts. image() builds an attachment from the app icon's PNG
 * bytes with any MIME type and file name. sent() takes the next started activity, checks that it
 * is a "Send Email" chooser and unwraps the ACTION_SEND inside it. attachedHead() follows that
 * intent's stream URI to the written file and returns its first bytes, so the tests can tell the
 * written format by its magic number. Every test builds its own Main, so the started-activity
 * queue begins empty.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;

import com.i3d.designthishome.Main;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidMailTest {
    /**
     * setup() runs onCreate, which publishes this activity in LoaderActivity.m_Activity; the sends
     * below are expected to start their chooser from it.
     */
    private final Main main = Robolectric.buildActivity(Main.class).setup().get();
    private final AndroidMail mail = new AndroidMail();

    private static AndroidMailAttachment image(String mimeType, String fileName) throws IOException {
        AndroidMailAttachment attachment = new AndroidMailAttachment();
        // The path is relative to the working directory, so the tests must run from the module
        // root. The bytes are always PNG whatever MIME type is given, so only mMimeType decides
        // which format is expected back.
        attachment.mData = Files.readAllBytes(Paths.get("src/main/res/drawable/icon.png"));
        attachment.mMimeType = mimeType;
        attachment.mFileName = fileName;
        return attachment;
    }

    /** The ACTION_SEND inside the chooser that the last send started. */
    private Intent sent() {
        // getNextStartedActivity removes the intent from the queue, so calling sent() twice after
        // one send returns null on the second call and the assertion then throws.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Send Email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        // The chooser carries the real ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The first bytes of the file that the send attached, which must lie under dth_saved_images. */
    private byte[] attachedHead(Intent send, int length) throws IOException {
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        File file = new File(stream.getPath());
        assertEquals("file", stream.getScheme());
        assertEquals("dth_saved_images", file.getParentFile().getName());
        // Arrays.copyOf pads with zeros when the file is shorter than length, so a truncated file
        // fails the comparison instead of throwing.
        return Arrays.copyOf(Files.readAllBytes(file.toPath()), length);
    }

    @Test
    public void canSendMail() {
        assertTrue(mail.AndroidMailCanSendMail());
    }

    @Test
    public void sendMailStartsAChooserWithSubjectBodyAndThePngReEncoded() throws IOException {
        assertTrue(mail.AndroidMailSendMail("Plan", "See the plan", false, new AndroidMailAttachment[] {image("image/png", "plan.png")}));
        Intent send = sent();
        assertEquals("text/plain", send.getType());
        assertEquals("Plan", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("See the plan", send.getCharSequenceExtra(Intent.EXTRA_TEXT));
        // 0x89 'P' 'N' 'G' is the start of the PNG signature, so the attachment was written as
        // PNG.
        assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, attachedHead(send, 4));
    }

    @Test
    public void jpegAttachmentIsWrittenAsJpeg() throws IOException {
        assertTrue(mail.AndroidMailSendMail("Plan", "See the plan", false, new AndroidMailAttachment[] {image("image/jpeg", "plan.jpg")}));
        // FF D8 is the JPEG start-of-image marker: the PNG bytes sent as image/jpeg come back
        // encoded as JPEG.
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, attachedHead(sent(), 2));
    }

    @Test
    public void htmlBodyGoesOutAsStyledText() {
        assertTrue(mail.AndroidMailSendMail("Plan", "<b>See</b> the plan", true, null));
        Intent send = sent();
        assertEquals("text/html", send.getType());
        Spanned text = (Spanned) send.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // The extra is a Spanned whose plain text has the <b> tags removed.
        assertEquals("See the plan", text.toString());
        assertNull(send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sendMailRefusesMissingTextTwoAttachmentsAndOtherTypes() throws IOException {
        assertFalse(mail.AndroidMailSendMail(null, "body", false, null));
        assertFalse(mail.AndroidMailSendMail("subject", null, false, null));
        AndroidMailAttachment png = image("image/png", "a.png");
        // Two attachments are refused even when both are the same valid PNG.
        assertFalse(mail.AndroidMailSendMail("subject", "body", false, new AndroidMailAttachment[] {png, png}));
        assertFalse(mail.AndroidMailSendMail("subject", "body", false, new AndroidMailAttachment[] {image("image/gif", "a.gif")}));
        // All four refused sends together must not have started any activity.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
