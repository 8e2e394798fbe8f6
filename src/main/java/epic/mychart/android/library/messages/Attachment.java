package epic.mychart.android.library.messages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.CropSource;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A file attached to a message: where its content is, its file and extension, and its kind.
 */
public class Attachment implements IParcelable {

    /**
     * The kind of file attached.
     */
    public enum AttachmentType {
        IMAGE, VIDEO, PDF
    }

    private Uri uri;
    private String filePath;
    @SerializedName("FileExtension")
    private String extension;
    private AttachmentType attachmentType;
    @SerializedName("Label")
    private String label;
    @SerializedName("DcsId")
    private String id;
    /** The file's bytes, base64-encoded, as a document download sends them. */
    @SerializedName("Data")
    private String encodedData;
    /** The ticket of the file's bytes when the download sends them apart (Utilities/getBlobResource). */
    @SerializedName("BlobResourceTicket")
    private String generatedBlobId;
    private transient byte[] fileData;
    private String fileName;
    private transient String mimeType;

    public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
        public Attachment createFromParcel(Parcel in) {
            return new Attachment(in);
        }

        @Override
        public Attachment[] newArray(int size) {
            return new Attachment[size];
        }
    };

    public Attachment() {
    }

    /**
     * An attachment of the picked (and possibly cropped) file.
     */
    public Attachment(Context context, CropSource source) {
        uri = source.getUri(context);
        filePath = source.getLocalPath();
        extension = source.getFileExtension();
        attachmentType = source.getAttachmentType();
    }

    /** The document's id (its DCS id). */
    public String getId() {
        return id;
    }

    public byte[] getFileData() {
        return fileData;
    }

    public void setFileData(byte[] fileData) {
        this.fileData = fileData;
    }

    /** The file's bytes once downloaded; the same as {@link #getFileData()}. */
    public byte[] getData() {
        return fileData;
    }

    /** The file's bytes base64-encoded, as an upload sends them, or null when there are none. */
    public String getEncodedFileData() {
        return fileData == null ? null : Base64.encodeToString(fileData, Base64.NO_WRAP);
    }

    /** Reads the file's bytes out of the base64 data a download sent (none: the bytes stay unset). */
    public void decodeFileData() {
        if (!TextUtil.isNullOrEmpty(encodedData)) {
            fileData = Base64.decode(encodedData, Base64.DEFAULT);
        }
    }

    public String getGeneratedBlobId() {
        return generatedBlobId;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /** The file's extension without the dot; the same as {@link #getExtension()}. */
    public String getFileExtension() {
        return extension;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /** The name shown for the file: its file name, else its label. */
    public String getDisplayName() {
        return !TextUtil.isNullOrEmpty(fileName) ? fileName : label;
    }

    /** The file's MIME type, from its extension (set by {@link #prepare(Context)}). */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Readies a downloaded file to be opened: its MIME type from its extension, and a file name (its label, else
     * its id) when it has none.
     */
    public void prepare(Context context) {
        String ext = extension == null ? "" : extension.replace(".", "").toLowerCase(java.util.Locale.US);
        extension = ext;
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        if ("pdf".equals(ext)) {
            mimeType = "application/pdf";
            attachmentType = AttachmentType.PDF;
        }
        if (TextUtil.isNullOrEmpty(fileName)) {
            fileName = !TextUtil.isNullOrEmpty(label) ? label : id;
        }
    }

    private Attachment(Parcel in) {
        uri = in.readParcelable(Uri.class.getClassLoader());
        filePath = in.readString();
        extension = in.readString();
        String type = in.readString();
        attachmentType = type == null ? null : AttachmentType.valueOf(type);
        label = in.readString();
        id = in.readString();
        fileName = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "label": label = parser.nextText(); break;
                    case "filetype": extension = parser.nextText(); break;
                }
            }
            eventType = parser.next();
        }
    }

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

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * A small preview of the file, or null when none can be made (no local file, or not a
     * picture or video).
     */
    public Bitmap getThumbnail(Context context) {
        if (TextUtil.isNullOrEmpty(filePath)) {
            return null;
        }
        if (attachmentType == AttachmentType.VIDEO) {
            return ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
        }
        if (attachmentType == AttachmentType.IMAGE) {
            int side = Math.round(context.getResources().getDimension(epic.mychart.android.library.R.dimen.wp_compose_attachmentside));
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, bounds);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = Math.max(1, Math.min(bounds.outWidth, bounds.outHeight) / Math.max(1, side));
            return BitmapFactory.decodeFile(filePath, options);
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(uri, flags);
        dest.writeString(filePath);
        dest.writeString(extension);
        dest.writeString(attachmentType == null ? null : attachmentType.name());
        dest.writeString(label);
        dest.writeString(id);
        dest.writeString(fileName);
    }
}
