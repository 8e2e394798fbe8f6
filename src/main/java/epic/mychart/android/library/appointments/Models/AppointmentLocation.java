package epic.mychart.android.library.appointments.Models;

import android.os.Parcel;
import android.text.TextUtils;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.sharedmodel.WPAddress;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents an appointment location in MyChart
 */
public class AppointmentLocation implements IParcelable {
    private String m_locationId = "";
    private String m_name = "";
    private String m_timeZoneId = "";
    private WPAddress m_address = new WPAddress();
    private final ArrayList<String> m_instructions = new ArrayList<>();

    /**
     * Constructs a new empty version of this class
     */
    public AppointmentLocation() {
    }

    /**
     * @return The name of this location
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return The location's instructions for an admission, one per line, or null when there are none
     */
    public String getAdmissionNote() {
        return m_instructions.isEmpty() ? null : TextUtils.join("\n", m_instructions);
    }

    /**
     * Method reads in xml for this object.
     *
     * @param xpp XmlpullParser
     * @param endTag The xml tag this object is contained under.
     */
  @Override
  public void parse(XmlPullParser xpp, String endTag) throws IOException, XmlPullParserException {
    final String INSTRUCTIONS_TAG = "Instructions";

    for (int type = xpp.next(); XmlUtils.isInsideElement(xpp, type, endTag); type = xpp.next()) {
      if (type == XmlPullParser.START_TAG) {
        // Tags are lower-cased with Locale.US so that matching does not change with the device
        // language.
        String localName = XmlUtils.getLocalName(xpp).toLowerCase(Locale.US);;
        switch (localName) {
          case "id":
            m_locationId = xpp.nextText();
            break;
          case "timezone":
              m_timeZoneId = xpp.nextText();
              break;
            case "name":
            m_name = xpp.nextText();
            break;
          case "address":
            // A fresh Address replaces any earlier one, so if the Address element repeats, only
            // the last is kept.
            m_address = new WPAddress();
            m_address.parse(xpp, "Address");
            break;
          case "instructions":
            // Instructions are appended to the existing list, which is never cleared, so repeated
            // elements accumulate.
            XmlUtils.readStrings(xpp, type, m_instructions, INSTRUCTIONS_TAG);
        }
      }
    }
  }

    @Override
    public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The write order is id, name, instructions, time zone, address. The Parcel constructor must
    // read in exactly this order.
    dest.writeString(m_locationId);
    dest.writeString(m_name);
    dest.writeStringList(m_instructions);
    dest.writeString(m_timeZoneId);
    dest.writeParcelable(m_address, flags);
  }

  public static final Creator<AppointmentLocation> CREATOR = new Creator<AppointmentLocation>() {
    @Override
    public AppointmentLocation createFromParcel(Parcel source) {
      return new AppointmentLocation(source);
    }

    @Override
    public AppointmentLocation[] newArray(int size) {
      return new AppointmentLocation[size];
    }
  };

    public String getTimeZoneId() {
        return m_timeZoneId;
    }

    public AppointmentLocation(Parcel source) {
        m_locationId = source.readString();
        m_name = source.readString();
        source.readStringList(m_instructions);
        m_timeZoneId = source.readString();
        // The field initializer has already set m_address before this line runs, so getClass()
        // works here. The value read back may still be null.
        m_address = source.readParcelable(m_address.getClass().getClassLoader());
    }

    /**
     * @return The text of the address for this location
     */
    public String getAddressText() {
        // A null address gives an empty string. Otherwise the lines are joined with newlines, so
        // two lines become "line1\nline2".
        return m_address == null ? "" : String.join("\n", m_address.getAddressLines());
    }
}
