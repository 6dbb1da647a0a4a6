/**
 * Holds one attachment's encoded image bytes, mime type and file name.
 */
class AndroidMailAttachment {
    public byte[] mData;
    public String mMimeType;
    public String mFileName;
}
