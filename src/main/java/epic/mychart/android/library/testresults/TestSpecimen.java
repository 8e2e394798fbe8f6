/*
 * Holds one specimen's ID, type, source and collection instant, filled either by parse from an XML
 * element or by the Parcel constructor. writeToParcel and that constructor must keep the same
 * field order, id, type, source, then the instant as a long in milliseconds, with -1 meaning no
 * instant. The formatter's describeSpecimen reads the type, source and instant getters.
 */
package epic.mychart.android.library.testresults;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A test specimen: its ID, type, source and collection instant.
 */
public class TestSpecimen implements IParcelable {
    /**
     * The text fields start as empty strings, so a specimen made with the no-argument constructor
     * and no matching XML elements returns "" from its getters rather than null.
     */
    private String id = "";
    private String type = "";
    private String source = "";
    /**
     * Stays null when no CollectionInstantISO element was read or the parcel held -1.
     */
    private Date collectionInstant;

    public TestSpecimen() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them; changing one side without the
     * other mismatches every later field.
     */
    public TestSpecimen(Parcel in) {
        id = in.readString();
        type = in.readString();
        source = in.readString();

        // -1 marks a missing collection instant
        long collectionInstantMillis = in.readLong();
        // Only a value other than -1 becomes a Date; otherwise the instant stays null.
        if(collectionInstantMillis != -1) {
            collectionInstant = new Date(collectionInstantMillis);
        }
    }

    public Date getCollectionInstant() {
        return collectionInstant;
    }

    public String getSource() {
        return source;
    }

    public String getType() {
        return type;
    }

    @Override
    public void parse(XmlPullParser header, String namespace) throws IOException, XmlPullParserException {
        // Only the ID, Type, Source and CollectionInstantISO elements are read; others are skipped.
        int event = header.next();
        // The loop advances one parser event per pass and stops once isInsideElement reports that
        // the parser has left the specimen element.
        while (XmlUtils.isInsideElement(header, event, namespace)) {
            if (event == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(header);
                if(name.equalsIgnoreCase("ID")) {
                    // nextText consumes the element's text and leaves the parser on its end tag,
                    // so the next call to next moves past it.
                    id = header.nextText();
                }
                else if(name.equalsIgnoreCase("Type")) {
                    type = header.nextText();
                }
                else if(name.equalsIgnoreCase("Source")) {
                    source = header.nextText();
                }
                else if(name.equalsIgnoreCase("CollectionInstantISO")) {
                    String dateStr = header.nextText();
                    // The ISO parse uses the core DateUtil, while the library DateUtil imported
                    // above is used only for display formatting.
                    collectionInstant = com.brivitra.patientengagement.core.utilities.DateUtil.parseIsoDate(dateStr);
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
        dest.writeString(id);
        dest.writeString(type);
        dest.writeString(source);

        // -1 is written when there is no instant, matching the check in the Parcel constructor.
        long collectionInstantMillis = -1;
        if(collectionInstant != null) {
            collectionInstantMillis = collectionInstant.getTime();
        }
        dest.writeLong(collectionInstantMillis);
    }

    /**
     * Android uses this creator to rebuild specimens, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<TestSpecimen> CREATOR = new Parcelable.Creator() {
        @Override
        public TestSpecimen createFromParcel(Parcel source) {
            return new TestSpecimen(source);
        }

        @Override
        public TestSpecimen[] newArray(int size) {
            return new TestSpecimen[size];
        }
    };
}
