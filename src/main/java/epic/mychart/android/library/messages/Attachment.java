package epic.mychart.android.library.messages;

import android.net.Uri;

/**
 * A file attached to a message: where its content is, its file and extension, and its kind.
 */
public class Attachment {

    /**
     * The kind of file attached.
     */
    public enum AttachmentType {
        IMAGE, VIDEO
    }

    private Uri uri;
    private String filePath;
    private String extension;
    private AttachmentType attachmentType;

    /**
     * The content uri the attachment's bytes are read from.
     */
    public Uri getUri() {
        return uri;
    }

    /**
     * The path of the attachment's file on the device.
     */
    public String getFilePath() {
        return filePath;
    }

    /**
     * The file's extension without the dot, such as "jpg".
     */
    public String getExtension() {
        return extension;
    }

    public AttachmentType getAttachmentType() {
        return attachmentType;
    }
}
