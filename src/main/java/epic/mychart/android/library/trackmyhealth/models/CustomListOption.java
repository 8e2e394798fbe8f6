/*
 * Holds one option's display name and submitted value, filled either by parse from an XML element
 * or from a Parcel, and shown in lists through toString, which returns the name. parse reads child
 * elements until its own element closes, and writeToParcel and the Parcel constructor must keep
 * the same field order.
 */
package epic.mychart.android.library.trackmyhealth.models;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One option of a custom-list flowsheet row: the name shown to the user and the value sent to the
 * server.
 */
public class CustomListOption implements IParcelable, java.io.Serializable {
    /**
     * Either field stays null when its XML child is missing.
     */
    private String name;
    private String value;

    public CustomListOption() {
    }

    public CustomListOption(String name, String value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Reads name then value, the order writeToParcel writes them in; swapping either side would
     * exchange the two fields.
     */
    public CustomListOption(Parcel data) {
        name = data.readString();
        value = data.readString();
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    @Override
    public void parse(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {
        int level;
        do {
            level = parser.next();
            if (level == XmlPullParser.START_TAG) {
                // Tag names are lowercased, so matching ignores case; children other than name and
                // value are skipped, and nextText consumes each matched element's text.
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "name":
                        name = XmlUtils.convertXmlEntities(parser.nextText(), true);
                        break;
                    case "value":
                        value = XmlUtils.convertXmlEntities(parser.nextText(), true);
                        break;
                }
            }
        } while (XmlUtils.isInsideElement(parser, level, tagName));
    }

    /**
     * The list dialog's adapter shows this text.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(value);
    }

    public static final Parcelable.Creator<CustomListOption> CREATOR = new Parcelable.Creator<CustomListOption>() {
        @Override
        public CustomListOption createFromParcel(Parcel in) {
            return new CustomListOption(in);
        }

        @Override
        public CustomListOption[] newArray(int size) {
            return new CustomListOption[size];
        }
    };
}
