package epic.mychart.android.library.prelogin;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Model for the terms and conditions and proxy disclaimer policy text.
 */
public class TermsConditions implements IParcelable {
    /**
     * This reads the single string written by writeToParcel. Any field added later must be written
     * and read in the same order.
     */
    public TermsConditions(Parcel in) {
        text = in.readString();
    }

    private String text;

    /**
     * Getter for the text of the Terms & Conditions policy.
     *
     * @return Terms & Conditions policy text.
     */
    public String getText() {
        return text;
    }

    /**
     * Setter for the text of the Terms & Conditions policy.
     *
     * @param text Text to use to populate the Terms & Conditions policy.
     */
    public void setText(String text) {
        this.text = text;
    }


    @Override
    public void parse(XmlPullParser parser, String namespace) throws IOException, XmlPullParserException {
        // This expects the parser to sit on the start tag, so the next event carries the text. For
        // an empty element, the next event is the end tag, getText returns null, and that null is
        // passed to normalizeText.
        parser.next();
        setText(TextUtil.normalizeText(parser.getText()));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String toString() {
        // This can return null when no text was set or parsed.
        return getText();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
    }

    /**
     * Android requires this static field to recreate the object from a Parcel.
     */
    public static final Parcelable.Creator<TermsConditions> CREATOR = new Parcelable.Creator<TermsConditions>() {
        @Override
        public TermsConditions createFromParcel(Parcel in) {
            return new TermsConditions(in);
        }

        @Override
        public TermsConditions[] newArray(int size) {
            return new TermsConditions[size];
        }
    };

    /**
     * Default constructor.
     */
    public TermsConditions() {}

}
