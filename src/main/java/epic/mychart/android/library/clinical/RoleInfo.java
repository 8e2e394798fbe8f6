/*
 * Holds one provider role, read from XML or restored from a Parcel: a role category, its RoleType
 * and a specialty category. parse walks the element's children and hands each Role, RoleType or
 * Specialty element to a new object, which parses up to its own end tag; RoleType in turn reads
 * the Value and Title text. writeToParcel and the private Parcel constructor must write and read
 * the three fields in the same order (role, roleType, specialty), or a round trip mixes them up.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * One role a provider has for the patient (a provider's "ProviderRoles" entry): the named role,
 * its type (value "1" is the primary care provider) and the specialty it is held in.
 */
public class RoleInfo implements IParcelable {

    private WPCategory role;
    private RoleType roleType;
    private WPCategory specialty;

    /**
     * Android finds this field by name to rebuild RoleInfo objects from a Parcel, so it must stay
     * public, static and named CREATOR.
     */
    public static final Parcelable.Creator<RoleInfo> CREATOR = new Parcelable.Creator<RoleInfo>() {
        @Override
        public RoleInfo createFromParcel(Parcel in) {
            return new RoleInfo(in);
        }

        @Override
        public RoleInfo[] newArray(int size) {
            return new RoleInfo[size];
        }
    };

    public RoleInfo() {
    }

    private RoleInfo(Parcel in) {
        // Reads the fields in the order writeToParcel wrote them, rebuilding each nested object
        // with its own class's loader; a field that was null when written comes back null.
        role = in.readParcelable(WPCategory.class.getClassLoader());
        roleType = in.readParcelable(RoleType.class.getClassLoader());
        specialty = in.readParcelable(WPCategory.class.getClassLoader());
    }

    public WPCategory getRole() {
        return role;
    }

    public RoleType getRoleType() {
        return roleType;
    }

    public WPCategory getSpecialty() {
        return specialty;
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Parsing starts just after the element's start tag and runs until endTag. A start tag
        // with any other name gets no action, and a repeated Role, RoleType or Specialty replaces
        // the earlier value. Fields whose child element is absent stay null, or keep earlier
        // values if parse is called again.
        int eventType = parser.next();
        while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                if (name.equals("Role")) {
                    // Each child parser is given its own tag, so it reads through its own element
                    // before this loop moves on.
                    role = new WPCategory();
                    role.parse(parser, "Role");
                } else if (name.equals("RoleType")) {
                    roleType = new RoleType();
                    roleType.parse(parser, "RoleType");
                } else if (name.equals("Specialty")) {
                    specialty = new WPCategory();
                    specialty.parse(parser, "Specialty");
                }
            }
            eventType = parser.next();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(role, flags);
        dest.writeParcelable(roleType, flags);
        dest.writeParcelable(specialty, flags);
    }

    /**
     * The kind of role: its code (Value) and display text (Title).
     */
    public static class RoleType implements IParcelable {
        private String value;
        private String title;

        public static final Parcelable.Creator<RoleType> CREATOR = new Parcelable.Creator<RoleType>() {
            @Override
            public RoleType createFromParcel(Parcel in) {
                return new RoleType(in);
            }

            @Override
            public RoleType[] newArray(int size) {
                return new RoleType[size];
            }
        };

        public RoleType() {
        }

        private RoleType(Parcel in) {
            value = in.readString();
            title = in.readString();
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        @Override
        public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
            int eventType = parser.next();
            while (XmlUtils.isInsideElement(parser, eventType, endTag)) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = XmlUtils.getLocalName(parser);
                    if (name.equals("Value")) {
                        // nextText moves the parser to the element's end tag, so the following
                        // next() continues with the next sibling.
                        value = parser.nextText();
                    } else if (name.equals("Title")) {
                        title = parser.nextText();
                    }
                }
                eventType = parser.next();
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes value then title, the order in which the private constructor reads them back.
            dest.writeString(value);
            dest.writeString(title);
        }
    }
}
