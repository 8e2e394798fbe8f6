package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.XmlUtils;
import epic.mychart.android.library.utilities.AuditLogger;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

/**
 * A class representing a document containing after visit summary information.
 */
public class AvsPdf implements IParcelable {
    /**
     * Holds an after-visit-summary document. Its name, document ID and bytes are carried through a Parcel.
     */
    private byte[] fileBlob;
    private String blobResourceTicket, documentId, fileName;
    private boolean viewed = false;

    @Override
    public void parse(XmlPullParser xpp, String endTag) {
        // Any exception ends parsing quietly. Fields set before the failure keep their values, and
        // the rest stay null.
        try {
            int eventType = xpp.next();
            while (XmlUtils.isInsideElement(xpp, eventType, endTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    String xppName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);
                    switch (xppName) {
                        case "fileblob":
                            // The element holds Base64 text, which is decoded to the raw document
                            // bytes.
                            setFileBlob(AuditLogger.decode(xpp.nextText()));
                            break;
                        case "documentid":
                            setDocumentId(xpp.nextText());
                            break;
                        case "blobresourceticket":
                            setBlobResourceTicket(xpp.nextText());
                            break;
                        case "filename":
                            setFileName(xpp.nextText());
                            break;
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            // Should this fail parsing, grab what we can and leave the rest.
        }
    }

    /**
     * Sets the blob resource ticket for this PDF
     *
     * @param ticket the blob ticket
     */
    public void setBlobResourceTicket(String ticket) {
        blobResourceTicket = ticket;
    }

    public void setFileBlob(byte[] blobs) {
        fileBlob = blobs;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return The byte array representation of this PDF
     */
    public byte[] getFileBlob() {
        return fileBlob;
    }

    /**
     * Retrieves the blob resource ticket for this PDF
     * @return A String representing the ticket for this PDF
     */
    public String getBlobResourceTicket() {
        return blobResourceTicket;
    }

    public void setDocumentId(String documentId) { this.documentId = documentId; }
    /**
     * @return The document ID.
     */
    public String getDocumentId() {
        return documentId;
    }

    /**
     * Sets this AvsPdf's name
     * @param name The String fileName of this AvsPdf
     */
    public void setFileName(String name) {
        this.fileName = name;
    }

    /**
     * @return This AvsPdf's fileName
     */
    public String getFileName() {
        return fileName;
    }
    /**
     * viewed starts false and is not parceled, so a copy recreated from a Parcel always reports
     * unviewed.
     */
    public boolean isViewed() {
        return viewed;
    }

    public void markViewed() {
        viewed = true;
    }

    @Override
    public String toString() {
        // Returns the file name, which is null until it has been set.
        return this.fileName;
    }

    public AvsPdf() {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The name, document ID and PDF bytes (AppointmentAvsPdfActivity's intent carries them); the ticket and
        // viewed flag are absent after recreation. The Parcel constructor reads them in this order.
        dest.writeString(fileName);
        dest.writeString(documentId);
        dest.writeByteArray(fileBlob);
    }

    public static final Creator<AvsPdf> CREATOR = new Creator<AvsPdf>() {
        @Override
        public AvsPdf createFromParcel(Parcel source) {
            return new AvsPdf(source);
        }

        @Override
        public AvsPdf[] newArray(int size) {
            return new AvsPdf[size];
        }
    };

    public AvsPdf(Parcel source) {
        fileName = source.readString();
        documentId = source.readString();
        fileBlob = source.createByteArray();
    }
}
