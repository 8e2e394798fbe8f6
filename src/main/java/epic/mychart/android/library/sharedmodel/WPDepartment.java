/*
 * Models a clinic department read from XML: its ID, names, phones, address, specialty, map
 * position, time zone, wait time and display flags. parse fills the fields from child elements,
 * giving Address to a WPAddress and Center and Specialty to WPCategory objects made by the
 * no-argument constructor. The parcel constructor and writeToParcel move the fields in one fixed
 * shared order. Equality and hashing depend on the department ID alone. Some getters derive
 * values: the scheduling phone falls back to the main phone, and the stored zone ID is turned into
 * a TimeZone.
 */
package epic.mychart.android.library.sharedmodel;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.WPCategory;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.android.gms.maps.model.LatLng;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Department object parsed from XML, with its address, phone numbers and specialty.
 */
public class WPDepartment implements IParcelable
{
    /**
     * Contains address information for the Department.
     */
    private final WPAddress address;

    /**
     * The Department's arrival location.
     */
    private String arrivalLocation;

    /**
     * The Department's center.
     */
    private final WPCategory center;

    /**
     * The id of this department
     */
    private String departmentId;

    /**
     * The department's name
     */
    private String name;

    /**
     * The Department's phone number
     */
    private String phone;

    /**
     * The Department's scheduling phone number
     */
    private String schedulingPhone;

    /**
     * The Department's display address
     */
    private String displayAddress;

    /**
     * The Specialty object for this Department.
     */
    private final WPCategory specialty;

    /**
     * Seconds read from WaitTimeSeconds; 0 when that element is absent or is not a valid integer.
     */
    private int waitTimeSeconds;

    private String timeZone;
    private String displayName;
    private double latitude, longitude;
    /**
     * Defaults used when the XML omits these elements: priority 100 and all three visibility flags
     * true. Latitude and longitude stay 0.
     */
    private int priority = 100;
    private boolean visible = true, addressVisible = true, phoneVisible = true;

    /**
     * Leaves arrivalLocation, timeZone and displayName null. The other strings start empty, and
     * the nested objects are created here so that parse can fill them in place.
     */
    public WPDepartment()
    {
        super();

        departmentId = "";
        name = "";
        phone = "";
        schedulingPhone = "";
        displayAddress = "";

        address = new WPAddress();
        center = new WPCategory();
        specialty = new WPCategory();
    }

    /**
     * Makes a department known only by its ID, which is enough for equals and hashCode to match it
     * against a fully parsed one.
     */
    public WPDepartment(String id)
    {
        this();

        departmentId = id;
    }

    /**
     * Must read in the exact order writeToParcel writes. The three visibility flags travel as one
     * boolean array in the order visible, addressVisible, phoneVisible.
     */
    public WPDepartment(Parcel in)
    {
        address = in.readParcelable(WPAddress.class.getClassLoader());
        arrivalLocation = in.readString();
        center = in.readParcelable(WPCategory.class.getClassLoader());
        departmentId = in.readString();
        name = in.readString();
        phone = in.readString();
        schedulingPhone = in.readString();
        specialty = in.readParcelable(WPCategory.class.getClassLoader());
        displayAddress = in.readString();
        timeZone = in.readString();
        waitTimeSeconds = in.readInt();
        displayName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        priority = in.readInt();
        // The array length must equal the number of flags written, which is three here.
        boolean[] flags = new boolean[3];
        in.readBooleanArray(flags);
        visible = flags[0];
        addressVisible = flags[1];
        phoneVisible = flags[2];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeParcelable(address, flags);
        dest.writeString(arrivalLocation);
        dest.writeParcelable(center, flags);
        dest.writeString(departmentId);
        dest.writeString(name);
        dest.writeString(phone);
        dest.writeString(schedulingPhone);
        dest.writeParcelable(specialty, flags);
        dest.writeString(displayAddress);
        dest.writeString(timeZone);
        dest.writeInt(waitTimeSeconds);
        dest.writeString(displayName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(priority);
        dest.writeBooleanArray(new boolean[]{visible, addressVisible, phoneVisible});
    }

    /**
     * Loops until the XmlUtils helper reports that the parser has left endTag, acting only on
     * start tags whose local name is known. Both ID and ObjectID set the department ID, so
     * whichever appears later wins.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        int type = parser.next();
        while (XmlUtils.isInsideElement(parser, type, endTag))
        {
            if (type == XmlPullParser.START_TAG)
            {
                String name = XmlUtils.getLocalName(parser);

                if (name.equals("Address"))
                {
                    address.parse(parser, "Address");
                }
                else if (name.equals("ArrivalLocation"))
                {
                    setArrivalLocation(parser.nextText());
                }
                else if (name.equals("Center"))
                {
                    center.parse(parser, "Center");
                }
                else if (name.equals("DisplayAddress"))
                {
                    setDisplayAddress(parser.nextText());
                }
                else if (name.equals("ID") || name.equals("ObjectID"))
                {
                    setDepartmentId(parser.nextText());
                }
                else if (name.equals("Name"))
                {
                    setName(parser.nextText());
                }
                else if (name.equals("Phone"))
                {
                    setPhone(parser.nextText());
                }
                else if (name.equals("SchedulingPhone"))
                {
                    setSchedulingPhone(parser.nextText());
                }
                else if (name.equals("Specialty"))
                {
                    specialty.parse(parser, "Specialty");
                }
                else if (name.equals("TimeZone"))
                {
                    setTimeZone(parser.nextText());
                }
                else if (name.equals("DisplayName"))
                {
                    displayName = parser.nextText();
                }
                else if (name.equals("Latitude"))
                {
                    // Text that is not a number here, in Longitude or in Priority, throws
                    // NumberFormatException out of parse; WaitTimeSeconds below is the only
                    // numeric element that falls back instead.
                    latitude = Double.parseDouble(parser.nextText());
                }
                else if (name.equals("Longitude"))
                {
                    longitude = Double.parseDouble(parser.nextText());
                }
                else if (name.equals("Priority"))
                {
                    priority = Integer.parseInt(parser.nextText());
                }
                else if (name.equals("IsVisible"))
                {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so any
                    // other text, including an empty element, sets the flag false.
                    visible = Boolean.parseBoolean(parser.nextText());
                }
                else if (name.equals("IsAddressVisible"))
                {
                    addressVisible = Boolean.parseBoolean(parser.nextText());
                }
                else if (name.equals("IsPhoneVisible"))
                {
                    phoneVisible = Boolean.parseBoolean(parser.nextText());
                }
                else if (name.equals("WaitTimeSeconds"))
                {
                    // Empty or non-numeric text sets the wait time to 0 instead of failing the
                    // whole department.
                    try
                    {
                        setWaitTimeSeconds(Integer.parseInt(parser.nextText()));
                    }
                    catch (Exception e)
                    {
                        waitTimeSeconds = 0;
                    }
                }
            }
            type = parser.next();
        }
    }

    private void setWaitTimeSeconds(int waitTimeSeconds)
    {
        this.waitTimeSeconds = waitTimeSeconds;
    }

    private void setTimeZone(String timeZone)
    {
        this.timeZone = timeZone;
    }

    private void setDisplayAddress(String displayAddress)
    {
        this.displayAddress = displayAddress;
    }

    /**
     * Hashes only departmentId so it stays consistent with equals; a null ID gives 31 * 1 + 0 =
     * 31.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (departmentId == null ? 0 : departmentId.hashCode());
        return result;
    }

    /**
     * Two departments are equal when they have the same class and equal IDs, with two null IDs
     * counted as equal. Names, phones and every other field are ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        if (getClass() != obj.getClass())
        {
            return false;
        }
        WPDepartment other = (WPDepartment) obj;
        if (departmentId == null)
        {
            if (other.departmentId != null)
            {
                return false;
            }
        }
        else if (!departmentId.equals(other.departmentId))
        {
            return false;
        }
        return true;
    }

    public WPAddress getAddress()
    {
        return address;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Builds a new LatLng on each call; without Latitude and Longitude elements it is (0, 0).
     */
    public LatLng getLatLng()
    {
        return new LatLng(latitude, longitude);
    }

    public int getPriority()
    {
        return priority;
    }

    public boolean isVisible()
    {
        return visible;
    }

    public boolean isAddressVisible()
    {
        return addressVisible;
    }

    public boolean isPhoneVisible()
    {
        return phoneVisible;
    }

    public String getArrivalLocation()
    {
        return arrivalLocation;
    }

    private void setArrivalLocation(String arrivalLocation)
    {
        this.arrivalLocation = arrivalLocation;
    }

    public WPCategory getCenter()
    {
        return center;
    }

    public String getDepartmentId()
    {
        return departmentId;
    }

    private void setDepartmentId(String departmentId)
    {
        this.departmentId = departmentId;
    }

    public String getName()
    {
        return name;
    }

    /**
     * Package-private so that WPProvider can set the department name of a provider built from
     * component data.
     */
    void setName(String name)
    {
        this.name = name;
    }

    public String getPhone()
    {
        return phone;
    }

    private void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * Falls back to the main phone when the scheduling phone is null or empty. For example, a
     * scheduling phone of "" and a phone of "555-0100" returns "555-0100".
     */
    public String getSchedulingPhone()
    {
        return !StringUtils.isNullOrEmpty(schedulingPhone) ? schedulingPhone : phone;
    }

    private void setSchedulingPhone(String schedulingPhone)
    {
        this.schedulingPhone = schedulingPhone;
    }

    public WPCategory getSpecialty()
    {
        return specialty;
    }

    public static final Creator<WPDepartment> CREATOR = new Creator<WPDepartment>()
    {
        @Override
        public WPDepartment createFromParcel(Parcel in)
        {
            return new WPDepartment(in);
        }

        @Override
        public WPDepartment[] newArray(int size)
        {
            return new WPDepartment[size];
        }
    };

    public String getDisplayAddress()
    {
        return displayAddress;
    }

    /**
     * Returns null for a missing or empty zone ID. Otherwise it uses TimeZone.getTimeZone, which
     * returns GMT for an ID it does not recognize.
     */
    public TimeZone getTimeZone()
    {
        if (StringUtils.isNullOrEmpty(timeZone))
        {
            return null;
        }

        return TimeZone.getTimeZone(timeZone);
    }
}
