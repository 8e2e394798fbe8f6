/*
 * Holds one visit type's scheduling data, read either from an XML element or from a Parcel. parse
 * walks the children of the root element and passes each recognised tag's text to a setter. The
 * setters turn date text into Date objects and "true"/"false" text into booleans. The Parcel
 * constructor reads fields in exactly the order writeToParcel writes them, so the two must change
 * together.
 */
package epic.mychart.android.library.clinical;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VisitType implements IParcelable {

    /**
     * String fields start as "" so a visit type built by the no-argument constructor and parsed
     * from XML with tags missing returns empty text rather than null.
     */
    private String id = "";
    private String name = "";
    /**
     * Both dates stay null until parse or a setter assigns them, and null is carried through the
     * Parcel as -1.
     */
    private Date allowedEndDate;
    private Date allowedStartDate;
    private boolean canSchedule;
    private String externalID = "";
    private boolean isAdvanced;
    private String myChartInstructions = "";
    private String preVisitForm = "";
    private String preVisitLQF = "";

    public static final Parcelable.Creator<VisitType> CREATOR = new Parcelable.Creator<VisitType>() {
        @Override
        public VisitType createFromParcel(Parcel in) {
            return new VisitType(in);
        }

        @Override
        public VisitType[] newArray(int size) {
            return new VisitType[size];
        }
    };

    public VisitType() {
    }

    /**
     * Reads fields in the same order writeToParcel writes them; reordering either side shifts
     * every later read onto the wrong field.
     */
    private VisitType(Parcel in) {
        id = in.readString();
        name = in.readString();
        long end = in.readLong();
        // The value -1 marks a null date, mirroring writeToParcel; any other value is epoch
        // milliseconds.
        allowedEndDate = end == -1 ? null : new Date(end);
        long start = in.readLong();
        allowedStartDate = start == -1 ? null : new Date(start);
        // Booleans are stored as ints, 1 for true and 0 for false, so any nonzero value reads back
        // as true.
        canSchedule = in.readInt() != 0;
        externalID = in.readString();
        isAdvanced = in.readInt() != 0;
        myChartInstructions = in.readString();
        preVisitForm = in.readString();
        preVisitLQF = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // writeLong cannot carry null, so a missing date is written as -1 and decoded back to null
        // by the Parcel constructor.
        dest.writeLong(allowedEndDate == null ? -1 : allowedEndDate.getTime());
        dest.writeLong(allowedStartDate == null ? -1 : allowedStartDate.getTime());
        dest.writeInt(canSchedule ? 1 : 0);
        dest.writeString(externalID);
        dest.writeInt(isAdvanced ? 1 : 0);
        dest.writeString(myChartInstructions);
        dest.writeString(preVisitForm);
        dest.writeString(preVisitLQF);
    }

    @Override
    public void parse(XmlPullParser xpp, String rootNode) throws XmlPullParserException, IOException {
        // Expects the parser positioned on the root start tag; next() moves to its first child,
        // and the loop ends once XmlUtils reports the root element has closed.
        int event = xpp.next();
        while (XmlUtils.isInsideElement(xpp, event, rootNode)) {
            if (event == XmlPullParser.START_TAG) {
                // Names are matched exactly and case-sensitively; unrecognised tags are skipped,
                // and the next iterations step through their contents.
                String name = XmlUtils.getLocalName(xpp);
                if (name.equals("ID")) {
                    setId(xpp.nextText());
                } else if (name.equals("Name")) {
                    setName(xpp.nextText());
                } else if (name.equals("AllowedEndDate")) {
                    setAllowedEndDate(xpp.nextText());
                } else if (name.equals("AllowedStartDate")) {
                    setAllowedStartDate(xpp.nextText());
                } else if(name.equals("CanSchedule")) {
                    setCanSchedule(xpp.nextText());
                } else if(name.equals("ExternalID")) {
                    setExternalID(xpp.nextText());
                } else if(name.equals("IsAdvanced")) {
                    setAdvanced(xpp.nextText());
                } else if(name.equals("MyChartInstructions")) {
                    setMyChartInstructions(xpp.nextText());
                } else if(name.equals("PreVisitForm")) {
                    setPreVisitForm(xpp.nextText());
                } else if(name.equals("PreVisitLQF")) {
                    setPreVisitLQF(xpp.nextText());
                }
            }
            // nextText leaves the parser on the element's end tag, so this step moves to the
            // following sibling.
            event = xpp.next();
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getAllowedEndDate() {
        return allowedEndDate;
    }

    public void setAllowedEndDate(String allowedEndDate) {
        // The text must be in the server date format; what an unparsable string yields is decided
        // by DateUtil.
        this.allowedEndDate = DateUtil.parseDate(allowedEndDate, DateUtil.DateFormatType.SERVER_DATE);
    }

    public Date getAllowedStartDate() {
        return allowedStartDate;
    }

    public void setAllowedStartDate(String allowedStartDate) {
        // Same server-date parsing as the end date, so a malformed start date is handled the same
        // way.
        this.allowedStartDate = DateUtil.parseDate(allowedStartDate, DateUtil.DateFormatType.SERVER_DATE);
    }

    public boolean canSchedule() {
        return canSchedule;
    }

    public void setCanSchedule(String canSchedule) {
        // Boolean.parseBoolean yields true only for "true" in any letter case; "1", "yes", "" and
        // null all give false.
        this.canSchedule = Boolean.parseBoolean(canSchedule);
    }

    public String getExternalID() {
        return externalID;
    }

    public void setExternalID(String externalID) {
        this.externalID = externalID;
    }

    public boolean isAdvanced() {
        return isAdvanced;
    }

    public void setAdvanced(String isAdvanced) {
        // Any text other than a case-insensitive "true" leaves the flag false.
        this.isAdvanced = Boolean.parseBoolean(isAdvanced);
    }

    public String getMyChartInstructions() {
        return myChartInstructions;
    }

    public void setMyChartInstructions(String myChartInstructions) {
        this.myChartInstructions = myChartInstructions;
    }

    public String getPreVisitForm() {
        return preVisitForm;
    }

    public void setPreVisitForm(String preVisitForm) {
        this.preVisitForm = preVisitForm;
    }

    public String getPreVisitLQF() {
        return preVisitLQF;
    }

    public void setPreVisitLQF(String preVisitLQF) {
        this.preVisitLQF = preVisitLQF;
    }
}
