/*
 * Holds one topic's id and name, filled either by parse from its XML element or from a Parcel
 * through CREATOR. A Parcel is read back by position, so writeToParcel and the private Parcel
 * constructor must keep the same field order, id then name. toString returns the name, so a
 * selector that shows objects through toString displays the topic's name.
 */
package epic.mychart.android.library.messages;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A topic a customer service message can be about.
 */
public class CustomerServiceTopic implements IParcelable {
    private String id;
    private String name;

    public static final Parcelable.Creator<CustomerServiceTopic> CREATOR = new Parcelable.Creator<CustomerServiceTopic>() {
        @Override
        public CustomerServiceTopic createFromParcel(Parcel in) {
            return new CustomerServiceTopic(in);
        }

        @Override
        public CustomerServiceTopic[] newArray(int size) {
            return new CustomerServiceTopic[size];
        }
    };

    public CustomerServiceTopic() {
    }

    /**
     * Reads in the order writeToParcel wrote, and swapping either side would give each field the
     * other's value.
     */
    private CustomerServiceTopic(Parcel in) {
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                // Child names other than these fall through and are passed over as the loop goes
                // on. A repeated id or name element overwrites the earlier value.
                switch (TextUtil.toLowerCase(XmlUtils.getLocalName(parser))) {
                    case "id": id = parser.nextText(); break;
                    case "name": name = parser.nextText(); break;
                }
            }
            eventType = parser.next();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The selector shows the topic's name.
     */
    @Override
    public String toString() {
        // Null when no name element was parsed.
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }
}
