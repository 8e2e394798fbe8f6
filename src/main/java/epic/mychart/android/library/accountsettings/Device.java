package epic.mychart.android.library.accountsettings;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.prelogin.WebServer;
import epic.mychart.android.library.utilities.PreferenceStore;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;
import com.brivitra.patientengagement.core.webservice.UserAgentProvider;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Object for holding the information related to a registered device for push-notifications
 */
public class Device implements IParcelable
{
    private String appId;
    private String id;
    private Date lastLoginTime;
    private Date linkedTime;
    private String model;
    private String name;
    private DeviceStatus status;
    private String osVersion;
    /**
     * Defaults to OFF, and parse keeps it when the pnstatus tag is missing or empty.
     */
    private PnStatus pnStatus = PnStatus.OFF;
    private String pnToken;
    private String pnOperatingSystem;
    private String senderId;
    private DetailedPnStatus detailedPnStatus = DetailedPnStatus.OFF;
    private String publicKey;

    /**
     * Default constructor
     */
    public Device() {}

    /**
     * Constructor for a device with the given information
     *
     * @param id The ID of the device.
     * @param name The name of the device.
     * @param model The model description of the device.
     */
    public Device(String id, String name, String model)
    {
        this.id = id;
        this.name = name;
        this.model = model;
        appId = BaseApplication.getAppId();
        // Linked and last-login times start as the same instant.
        linkedTime = lastLoginTime = Calendar.getInstance().getTime();
        status = DeviceStatus.ACTIVE;
        osVersion = Build.VERSION.RELEASE;
        pnStatus = PnStatus.OFF;
        pnToken = "";
        senderId = "";
    }
    
    /**
     * Parcel-ing constructor
     * 
     * @param source The source parcel.
     */
    public Device(Parcel source)
    {
        // Read order must match writeToParcel exactly. Dates travel as milliseconds, with -1
        // meaning null.
        appId = source.readString();
        id = source.readString();
        lastLoginTime = toDate(source.readLong());
        linkedTime = toDate(source.readLong());
        model = source.readString();
        name = source.readString();
        status = DeviceStatus.fromCode(source.readInt());
        osVersion = source.readString();
        pnStatus = PnStatus.toPnStatus(source.readInt());
        pnToken = source.readString();
        senderId = source.readString();
        pnOperatingSystem = source.readString();
        detailedPnStatus = DetailedPnStatus.toDetailedPnStatus(source.readInt());
        publicKey = source.readString();
    }

    public static PnStatus getSavedPnStatus()
    {
        // A missing entry yields UNKNOWN's code, -1, which toPnStatus maps back to UNKNOWN rather
        // than OFF.
        int statusCode = PreferenceStore.getInt(pnStatusKey(), PnStatus.UNKNOWN.getBackingInt());
        return PnStatus.toPnStatus(statusCode);
    }

    public static void savePnStatus(PnStatus pnStatus)
    {
        PreferenceStore.putInt(pnStatusKey(), pnStatus.getBackingInt());
    }

    private static String pnStatusKey()
    {
        // Form: userId^accountId^appVersion^organizationId^pnstatus. A new app version, user,
        // account or organization reads a different key, so nothing saved earlier is seen.
        return WPUser.getCurrentUserOrNew().username + "^" + WPUser.getCurrentUserOrNew().accountId + "^" + UserAgentProvider.getInstance().getAppVersion() + "^" + (WebServer.currentServer == null ? "" : WebServer.currentServer.getOrganizationId()) + "^pnstatus";
    }

    public static boolean isSaved()
    {
        return PreferenceStore.getBoolean(devicesSavedKey());
    }

    public static void setSaved(boolean value)
    {
        PreferenceStore.putBoolean(devicesSavedKey(), value);
    }

    private static String devicesSavedKey()
    {
        // Same scheme as pnStatusKey, ending in ^devicesaved. A missing entry reads as whatever
        // getBoolean returns by default.
        return WPUser.getCurrentUserOrNew().username + "^" + WPUser.getCurrentUserOrNew().accountId + "^" + UserAgentProvider.getInstance().getAppVersion() + "^" + (WebServer.currentServer == null ? "" : WebServer.currentServer.getOrganizationId()) + "^devicesaved";
    }

    /**
     * Copies every field except appId and id, so this object keeps its identity.
     */
    public void copyFrom(Device device)
    {
        lastLoginTime = device.getLastLoginTime();
        linkedTime = device.getLinkedTime();
        model = device.getModel();
        name = device.getName();
        status = device.getStatus();
        osVersion = device.getOsVersion();
        pnStatus = device.getPnStatus();
        pnToken = device.getPnToken();
        pnOperatingSystem = device.getPnOperatingSystem();
        senderId = device.getSenderId();
        detailedPnStatus = device.getDetailedPnStatus();
        publicKey = device.getPublicKey();
    }

    @Override
    public void parse(XmlPullParser xpp, String endTag) throws XmlPullParserException, IOException
    {
        String currentNode;
        int eventType = xpp.next();
        while (ResponseParser.hasMoreContent(xpp, eventType, endTag))
        {
            if (eventType == XmlPullParser.START_TAG)
            {
                currentNode = StringUtil.toLowerCase(ResponseParser.getTagName(xpp));
                // Either tag name is accepted for the application ID.
                if (currentNode.equals("app") || currentNode.equals("appid"))
                {
                    String rawAppId = xpp.nextText().trim();

                    // An empty value falls back to this app's ID and "2" maps to "EpicMyChart-Android";
                    // any other value is kept as it is.
                    if(rawAppId.isEmpty())
                    {
                        setAppId(BaseApplication.getAppId());
                    } else if(rawAppId.equals("2"))
                    {
                        setAppId("EpicMyChart-Android");
                    } else {
                        setAppId(rawAppId);
                    }
                }
                else if (currentNode.equals("id"))
                {
                    setId(xpp.nextText().trim());
                }
                else if (currentNode.equals("lastlogininstantutc"))
                {
                    String lastLogin = xpp.nextText().trim();
                    // An empty timestamp gives a null date, which writeToParcel stores as -1.
                    setLastLoginTime(StringUtil.isNullOrEmpty(lastLogin) ? null : DateUtil.parseDate(lastLogin));
                }
                else if (currentNode.equals("linkedinstantutc"))
                {
                    String linked = xpp.nextText().trim();
                    setLinkedTime(StringUtil.isNullOrEmpty(linked) ? null : DateUtil.parseDate(linked));
                }
                else if (currentNode.equals("model"))
                {
                    setModel(xpp.nextText().trim());
                }
                else if (currentNode.equals("name"))
                {
                    setName(xpp.nextText().trim());
                }
                else if (currentNode.equals("status"))
                {
                    String codeStr = xpp.nextText().trim();
                    // An empty value becomes -1, which maps to UNKNOWN, as does any unlisted code.
                    // Non-numeric text throws NumberFormatException out of parse.
                    int code = StringUtil.isNullOrEmpty(codeStr) ? -1 : Integer.valueOf(codeStr);
                    setStatus(DeviceStatus.fromCode(code));
                }
                else if (currentNode.equals("osversion"))
                {
                    osVersion = xpp.nextText().trim();
                }
                else if (currentNode.equals("pnstatus"))
                {
                    String pnStatusStr = xpp.nextText().trim();
                    // An empty value leaves the current status. Non-numeric text throws
                    // NumberFormatException.
                    if (!pnStatusStr.isEmpty())
                    {
                        pnStatus = PnStatus.toPnStatus(Integer.valueOf(pnStatusStr));
                    }
                }
                else if (currentNode.equals("pntoken"))
                {
                    pnToken = xpp.nextText().trim();
                }
                else if (currentNode.equals("pnoperatingsystem"))
                {
                    pnOperatingSystem = xpp.nextText().trim();
                }
                else if (currentNode.equals("senderid"))
                {
                    senderId = xpp.nextText().trim();
                }
                else if (currentNode.equals("detailedpnstatus"))
                {
                    String detailedPnStatusStr = xpp.nextText().trim();
                    if (!detailedPnStatusStr.isEmpty())
                    {
                        detailedPnStatus = DetailedPnStatus.toDetailedPnStatus(Integer.valueOf(detailedPnStatusStr));
                    }
                }
                else if (currentNode.equals("publickey"))
                {
                    publicKey = xpp.nextText().trim();
                }
            }
            eventType = xpp.next();
        }
    }

    private Date toDate(long millis)
    {
        // -1 is the null marker, so a date exactly one millisecond before the epoch also reads
        // back as null.
        return (millis == -1L) ? null : new Date(millis);
    }

    /**
     * Convert a date object into milliseconds since the Unix epoch, returning -1 if the date is null
     *
     * @param date The date to convert into milliseconds
     *
     * @return Milliseconds since the Unix epoch or -1 if the date is null
     */
    private long toMillis(Date date)
    {
        return (date == null) ? -1L : date.getTime();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Write order must match the Parcel constructor field for field.
        dest.writeString(appId);
        dest.writeString(id);
        dest.writeLong(toMillis(lastLoginTime));
        dest.writeLong(toMillis(linkedTime));
        dest.writeString(model);
        dest.writeString(name);
        dest.writeInt(status == null ? DeviceStatus.UNKNOWN.getCode() : status.getCode());
        dest.writeString(osVersion);
        dest.writeInt(pnStatus.getBackingInt());
        dest.writeString(pnToken);
        dest.writeString(senderId);
        dest.writeString(pnOperatingSystem);
        dest.writeInt(detailedPnStatus.getBackingInt());
        dest.writeString(publicKey);
    }
    
    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>()
    {
        @Override
        public Device createFromParcel(Parcel source)
        {
            return new Device(source);
        }

        @Override
        public Device[] newArray(int size)
        {
            return new Device[size];
        }
    };

    @Override
    public boolean equals(Object o)
    {
        boolean equals;

        // Equality depends only on the device ID. Name, model and the other fields are ignored.
        if (this == o)
        {
            equals = true;
        }
        else if (!(o instanceof Device))
        {
            equals = false;
        }
        else
        {
            Device other = (Device) o;
            equals = StringUtil.areEqual(getId(), other.getId());
        }

        return equals;
    }

    @Override
    public int hashCode()
    {
        // Standard 17/31 combination of the ID hash, matching equals.
        int result = 17;
        result = 31 * result + (getId() == null ? 0 : getId().hashCode());
        return result;
    }

    /**
     * Get the application ID set up for this device.
     *
     * @return The application ID set up for this device.
     */
    public String getAppId()
    {
        return appId;
    }

    private void setAppId(String value)
    {
        appId = value;
    }

    /**
     * Get the ID for this device.
     *
     * @return The ID for this device.
     */
    public String getId()
    {
        return id;
    }

    private void setId(String value)
    {
        id = value;
    }

    /**
     * Get the time of the last login from this device
     *
     * @return The time of the last login from this device
     */
    public Date getLastLoginTime()
    {
        return lastLoginTime;
    }

    private void setLastLoginTime(Date value)
    {
        lastLoginTime = value;
    }

    /**
     * Get the time when this device was linked
     *
     * @return The time when this device was linked
     */
    public Date getLinkedTime()
    {
        return linkedTime;
    }

    private void setLinkedTime(Date value)
    {
        linkedTime = value;
    }

    /**
     * Get the model of this device
     *
     * @return The model of this device
     */
    public String getModel()
    {
        return model;
    }

    private void setModel(String value)
    {
        model = value;
    }

    /**
     * Get the reported name of this device.
     *
     * @return The reported name of this device.
     */
    public String getName()
    {
        return name;
    }

    private void setName(String value)
    {
        name = value;
    }

    /**
     * Get the status of this device, e.g. Active, Password change, etc.
     *
     * @return The status of this device.
     */
    public DeviceStatus getStatus()
    {
        return status;
    }

    private void setStatus(DeviceStatus value)
    {
        status = value;
    }

    /**
     * Get the operating system version of this device
     *
     * @return The operating system version of this device
     */
    public String getOsVersion()
    {
        return osVersion;
    }

    /**
     * Get the operating system the device's push-notification token is registered for.
     */
    public String getPnOperatingSystem()
    {
        return pnOperatingSystem;
    }

    /**
     * Get the current push-notification status for this device, e.g. On or Off.
     *
     * @return The current push-notification status for this device.
     */
    public PnStatus getPnStatus()
    {
        return pnStatus;
    }

    /**
     * Sets the current push-notification status for this device.
     *
     * @param value The current push-notification status for this device.
     */
    public void setPnStatus(PnStatus value)
    {
        pnStatus = value;
    }

    /**
     * Get the push-notification token for this device.
     *
     * @return The push-notification token for this device.
     */
    public String getPnToken()
    {
        return pnToken;
    }

    public void setPnToken(String value)
    {
        pnToken = value;
    }

    /**
     * The sender ID that is associated with this device and application.
     *
     * @return The sender ID.
     */
    public String getSenderId()
    {
        return senderId;
    }

    public void setSenderId(String value)
    {
        senderId = value;
    }

    /**
     * Whether push notifications for this device show their details.
     */
    public DetailedPnStatus getDetailedPnStatus()
    {
        return detailedPnStatus;
    }

    public void setDetailedPnStatus(DetailedPnStatus value)
    {
        detailedPnStatus = value;
    }

    /**
     * The public key the server holds for this device, if any.
     */
    public String getPublicKey()
    {
        return publicKey;
    }

    /**
     * Enumeration of the codes/statuses for detailed push notifications.
     */
    public enum DetailedPnStatus
    {
        OFF(0),
        ON(1);

        private final int code;

        DetailedPnStatus(int code)
        {
            this.code = code;
        }

        public int getBackingInt()
        {
            return code;
        }

        /**
         * An unlisted code maps to OFF.
         */
        public static DetailedPnStatus toDetailedPnStatus(int code)
        {
            for (DetailedPnStatus status : DetailedPnStatus.values())
            {
                if (status.getBackingInt() == code)
                {
                    return status;
                }
            }

            return OFF;
        }
    }

    /**
     * Enumeration of the codes/statuses for push notifications.
     */
    public enum PnStatus
    {
        UNKNOWN(-1),
        OFF(0),
        ON(1);

        private final int code;

        PnStatus(int code)
        {
            this.code = code;
        }

        public int getBackingInt()
        {
            return code;
        }

        /**
         * An unlisted code maps to OFF, while -1 maps to UNKNOWN.
         */
        public static PnStatus toPnStatus(int code)
        {
            for (PnStatus status : PnStatus.values())
            {
                if (status.getBackingInt() == code)
                {
                    return status;
                }
            }

            return OFF;
        }
    }

    /**
     * Enumeration of the codes/statuses for devices.
     */
    public enum DeviceStatus
    {
        UNKNOWN(-1),
        ACTIVE(0),
        PASSWORD_CHANGE(1),
        MULTIPLE_LINKS(2),
        DEVICE_LOGIN_FAIL(3),
        SECONDARY_VALIDATION_ONLY(4);

        private final int code;

        DeviceStatus(int code)
        {
            this.code = code;
        }

        /**
         * Get the code for this status.
         *
         * @return The code for this status.
         */
        public int getCode()
        {
            return code;
        }

        /**
         * Get the enumerator with the given code.
         *
         * @param code The code we're looking for.
         *
         * @return The enumerator for the code.
         */
        public static DeviceStatus fromCode(int code)
        {
            // An unlisted code maps to UNKNOWN.
            for (DeviceStatus status : DeviceStatus.values())
            {
                if (status.getCode() == code)
                {
                    return status;
                }
            }

            return UNKNOWN;
        }
    }
}
