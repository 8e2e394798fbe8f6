/*
 * Holds a test result transcription's document ID and text, filled either by parsing an XML
 * element or by restoring from a Parcel. parse reads the child elements of the given element and
 * keeps only DocumentID and Text. writeToParcel and the Parcel constructor must read and write the
 * two strings in the same order.
 */
package epic.mychart.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object that represents a transcription of a test result.
 */
public class TestTranscription implements WPParcelable {
    public TestTranscription() { }
    /** Deserialize a TestTranscription from a Parcel. */
    public TestTranscription(Parcel in) {
        // Reads in the order writeToParcel writes (document ID, then text); changing one side
        // without the other would swap the fields.
        mDocumentID = in.readString();
        mText = in.readString();
    }


    private String mDocumentID;
    /** Sets the DocumentID of the transcription. */
    public void setDocumentID(String documentID) {
        mDocumentID = documentID;
    }
    /** Gets the DocumentID of the transcription. */
    public String getDocumentID() {
        return mDocumentID;
    }


    private String mText;
    /** Sets the text of the transcription. */
    public void setText(String text) {
        mText = text;
    }
    /** Gets the text of the transcription. */
    public String getText() {
        return mText;
    }


    @Override
    public void parse(XmlPullParser xpp, String elementName) throws XmlPullParserException, IOException {
        int eventType = xpp.next();
        while (WPXML.checkParseLoop(xpp, eventType, elementName)) {
            if (eventType == XmlPullParser.START_TAG) {
                String nodeName = WPXML.getElementNameWithoutNamespace(xpp);

                // Tag names are matched case-insensitively after the namespace prefix is stripped,
                // so "documentid" also matches; any other child tags are passed over.
                if (nodeName.equalsIgnoreCase("DocumentID")) {
                    setDocumentID(xpp.nextText());
                }
                else if (nodeName.equalsIgnoreCase("Text")) {
                    // Only the Text value goes through WPString.fixNewLines; DocumentID is stored
                    // exactly as read.
                    setText(WPString.fixNewLines(xpp.nextText()));
                }
            }
            // nextText leaves the parser on the child's end tag, so this call moves past it before
            // the loop check.
            eventType = xpp.next();
        }
    }


    // region Parcelable
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mDocumentID);
        out.writeString(mText);
    }


    /**
     * Android uses this to rebuild instances through the Parcel constructor.
     */
    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator<TestTranscription>() {
        @Override
        public TestTranscription createFromParcel(Parcel in) {
            return new TestTranscription(in);
        }

        @Override
        public TestTranscription[] newArray(int size) {
            return new TestTranscription[size];
        }
    };
    // endregion
}
