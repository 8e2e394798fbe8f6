/*
 * Holds a billing statement document that arrives as base64 text in a StatementBlob element. It is
 * kept as raw bytes after decoding so that it can be passed between components in a Parcel.
 */
package epic.mychart.billing;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPUtil;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BillingStatementResponse implements WPParcelable {

    private byte[] blob;
    
    public BillingStatementResponse() {
    }
    
    @Override
    public void parse(XmlPullParser parser, String parent)
            throws XmlPullParserException, IOException {

        int eventType = parser.next();

        // Loops until the parser leaves the parent element; other child elements are read past
        // without effect.
        while (WPXML.checkParseLoop(parser, eventType, parent)) {
            if (eventType == XmlPullParser.START_TAG) {
                String nodeName = WPXML.getElementNameWithoutNamespace(parser);

                // The element name is compared without namespace and ignoring case; if several
                // StatementBlob elements appear, the last one wins.
                if (nodeName.equalsIgnoreCase("StatementBlob")) {
                    String blobStr = parser.nextText();
                    this.setBlob(WPUtil.decodeBase64String(blobStr));
                }
            }
            eventType = parser.next();
        }
    }

    // WPParcelable
    public static final Parcelable.Creator<BillingStatementResponse> CREATOR =
            new Parcelable.Creator<BillingStatementResponse>() {
                @Override
                public BillingStatementResponse createFromParcel(Parcel in) {
                    return new BillingStatementResponse(in);
                }

                @Override
                public BillingStatementResponse[] newArray(int size) {
                    return new BillingStatementResponse[size];
                }
            };

    public int describeContents() {
        return 0;
    }

    /**
     * writeByteArray also carries a null blob, which createByteArray reads back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(this.blob);
    }
    
    public BillingStatementResponse(Parcel in) {
        this.blob = in.createByteArray();
    }

    /**
     * Returns the stored array itself, so changes made by the caller show in this object.
     */
    public byte[] getBlob() {
        return blob;
    }

    public void setBlob(byte[] blob) {
        this.blob = blob;
    }
}
