package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;

import epic.mychart.android.library.messages.Attachment;

/** An image or video file that is picked, cropped or attached: a stored file and its shared uri. */
public class CropSource {
    private final Context context;
    private final StoredFile storedFile;
    private Attachment.AttachmentType attachmentType;

    public CropSource(Context context, StoredFile storedFile) {
        this.context = context.getApplicationContext();
        this.storedFile = storedFile;
    }

    /** Whether the file is an image or a video. */
    public void setAttachmentType(Attachment.AttachmentType attachmentType) {
        this.attachmentType = attachmentType;
    }

    public Attachment.AttachmentType getAttachmentType() {
        return attachmentType;
    }

    public StoredFile getStoredFile() {
        return storedFile;
    }

    /** The path of the local file; null when there is no such file. */
    public String getLocalPath() {
        return storedFile.exists() ? storedFile.getPath() : null;
    }

    /** The size of the file in bytes (0 when there is no such file). */
    public long getFileSize() {
        return storedFile.getFile().length();
    }

    /** The file's extension without the dot (e.g. "jpg"); "" when it has none. */
    public String getFileExtension() {
        String name = storedFile.getFile().getName();
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    public Uri getUri() {
        return getUri(context);
    }

    public Uri getUri(Context context) {
        return storedFile.getUri(context);
    }
}
