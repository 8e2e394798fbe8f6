/*
 * Holds a transcription's document ID and its text, filled by parse from an XML element or by the
 * Parcel constructor. The text is passed through TextUtil.normalizeText when parsed, while the
 * document ID is stored as read. Both Parcel paths use the order documentId, then text.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A test transcription: a document ID and its text.
 */
public class TestTranscription implements IParcelable {

    /**
     * Both fields stay null until parse, a setter or the Parcel constructor sets them.
     */
    private String documentId;
    private String text;

    public TestTranscription() {
    }

    /**
     * Must read in the order writeToParcel writes: documentId first, then text.
     */
    public TestTranscription(Parcel in) {
        documentId = in.readString();
        text = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public void setText(String text) {
        this.text = text;
    }

    @Override
    public void parse(XmlPullParser header, String namespace) throws IOException, XmlPullParserException {
        // Only the DocumentID and Text elements are read; others are skipped.
        int event = header.next();
        // One parser event per pass; the loop ends when isInsideElement reports the parser has
        // left the transcription element.
        while (XmlUtils.isInsideElement(header, event, namespace)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(header);
                if (name.equalsIgnoreCase("DocumentID")) {
                    setDocumentId(header.nextText());
                }
                else if (name.equalsIgnoreCase("Text")) {
                    // Only the text is normalized before storing; DocumentID is stored as read.
                    String transcriptionText = TextUtil.normalizeText(header.nextText());
                    setText(transcriptionText);
                }
            }
            event = header.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is what the Parcel constructor expects.
        dest.writeString(documentId);
        dest.writeString(text);
    }

    /**
     * Android uses this creator to rebuild transcriptions, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<TestTranscription> CREATOR = new Parcelable.Creator() {
        @Override
        public TestTranscription createFromParcel(Parcel source) {
            return new TestTranscription(source);
        }

        @Override
        public TestTranscription[] newArray(int size) {
            return new TestTranscription[size];
        }
    };

}
