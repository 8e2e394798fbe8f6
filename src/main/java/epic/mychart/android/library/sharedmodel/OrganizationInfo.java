/*
 * Describes the organization a record belongs to. It can be built in four ways: from an
 * "id|name|status" entry of the community link header, by copying the getters of another
 * IOrganizationInfo, from a Parcel, or by the XML parser, which fills only id, name, logo URL,
 * link status, external flag and link type. The Parcel constructor and writeToParcel must read and
 * write the fields in the same order. The id, name and logo URL default to empty strings, but the
 * link header constructor sets the name to null when it is left out.
 */
package epic.mychart.android.library.sharedmodel;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

/**
 * The organization a record (appointment, message, test result...) belongs to: the user's own
 * organization, or an external (linked) one. It is read from an "OrganizationInfo" XML element or
 * copied from any {@link IOrganizationInfo}, and can be passed in intents.
 */
public class OrganizationInfo implements IOrganizationInfo, IImageDataSource, XmlDeserializable, Parcelable, Serializable {

    /**
     * Android uses this to rebuild instances that were passed through an Intent or Bundle.
     */
    public static final Creator<OrganizationInfo> CREATOR = new Creator<OrganizationInfo>() {
        @Override
        public OrganizationInfo createFromParcel(Parcel in) {
            return new OrganizationInfo(in);
        }

        @Override
        public OrganizationInfo[] newArray(int size) {
            return new OrganizationInfo[size];
        }
    };

    private String organizationId = "";
    private String organizationName = "";
    private String logoUrl = "";
    private int linkStatus;
    private boolean isExternal;
    private int organizationLinkType;
    /**
     * The refresh date, payer name and payer logo are set only by the copy and Parcel
     * constructors; the XML parser never sets them.
     */
    private Date lastRefreshDate;
    private String payerName;
    private byte[] payerLogoData;

    public OrganizationInfo() {
    }

    public OrganizationInfo(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public OrganizationInfo(String organizationId, String organizationName, boolean isExternal) {
        this.organizationId = organizationId;
        this.organizationName = organizationName;
        this.isExternal = isExternal;
    }

    /**
     * One organization of the community link header: "id|name|link status" (name and status may be left out).
     */
    public OrganizationInfo(String linkHeaderEntry) {
        // "7|Clinic|2" gives id "7", name "Clinic" and status 2. "7" alone gives name null and
        // status 0. The status is trimmed, so " 2 " also reads as 2, but text that is not a number
        // throws NumberFormatException. Every header entry counts as external.
        String[] fields = linkHeaderEntry.split("\\|");
        this.organizationId = fields[0];
        this.organizationName = fields.length > 1 ? fields[1] : null;
        this.linkStatus = fields.length > 2 ? Integer.parseInt(fields[2].trim()) : 0;
        this.isExternal = true;
    }

    /**
     * Takes every field from the other object's getters, so the new object matches the source on
     * all of them.
     */
    public OrganizationInfo(IOrganizationInfo info) {
        this.organizationId = info.getOrganizationID();
        this.organizationName = info.getOrganizationName();
        this.logoUrl = info.getLogoUrl();
        this.linkStatus = info.getLinkStatus();
        this.isExternal = info.isExternal();
        this.organizationLinkType = info.getOrganizationLinkType();
        this.lastRefreshDate = info.getLastRefreshDate();
        this.payerName = info.getPayerName();
        this.payerLogoData = info.getPayerLogoData();
    }

    protected OrganizationInfo(Parcel in) {
        organizationId = in.readString();
        organizationName = in.readString();
        logoUrl = in.readString();
        linkStatus = in.readInt();
        isExternal = in.readInt() == 1;
        organizationLinkType = in.readInt();
        long refresh = in.readLong();
        // -1 stands for "no date", the same marker writeToParcel writes.
        lastRefreshDate = refresh == -1 ? null : new Date(refresh);
        payerName = in.readString();
        payerLogoData = in.createByteArray();
    }

    /**
     * Reads the organization's child elements up to the end tag; unknown elements are skipped.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // Starts at the current event rather than calling next(), so the start tag the caller is
        // on is checked too. The loop ends on the matching end tag or at the end of the document,
        // and leaves the parser on that end tag. Child elements are matched by name at any depth.
        int eventType = parser.getEventType();
        while (!(eventType == XmlPullParser.END_TAG && endTag.equalsIgnoreCase(XmlUtils.getLocalName(parser)))
                && eventType != XmlPullParser.END_DOCUMENT) {
            if (eventType == XmlPullParser.START_TAG) {
                String name = XmlUtils.getLocalName(parser);
                if ("OrganizationID".equalsIgnoreCase(name)) {
                    organizationId = parser.nextText();
                } else if ("OrganizationName".equalsIgnoreCase(name)) {
                    organizationName = parser.nextText();
                } else if ("LogoUrl".equalsIgnoreCase(name)) {
                    logoUrl = parser.nextText();
                } else if ("LinkStatus".equalsIgnoreCase(name)) {
                    linkStatus = parseInt(parser.nextText());
                } else if ("IsExternal".equalsIgnoreCase(name)) {
                    isExternal = Boolean.parseBoolean(parser.nextText().trim());
                } else if ("OrganizationLinkType".equalsIgnoreCase(name)) {
                    organizationLinkType = parseInt(parser.nextText());
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Blank or non-numeric text gives 0 and does not throw. Leading and trailing spaces are
     * removed first.
     */
    private static int parseInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public String getOrganizationID() {
        return organizationId;
    }

    public void setOrganizationID(String organizationId) {
        this.organizationId = organizationId;
    }

    /**
     * Another name for setOrganizationID, so either spelling sets the same field.
     */
    public void setOrganizationId(String organizationId) {
        setOrganizationID(organizationId);
    }

    @Override
    public String getOrganizationName() {
        return organizationName;
    }

    @Override
    public boolean isExternal() {
        return isExternal;
    }

    public void setExternal(boolean isExternal) {
        this.isExternal = isExternal;
    }

    public void setIsExternal(boolean isExternal) {
        setExternal(isExternal);
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any case; null or any other text clears the
     * flag.
     */
    public void setIsExternal(String isExternal) {
        setExternal(Boolean.parseBoolean(isExternal));
    }

    @Override
    public String getLogoUrl() {
        return logoUrl;
    }

    public String getImageURL() {
        return logoUrl;
    }

    @Override
    public String getPayerName() {
        return payerName;
    }

    @Override
    public byte[] getPayerLogoData() {
        return payerLogoData;
    }

    @Override
    public int getOrganizationLinkType() {
        return organizationLinkType;
    }

    @Override
    public int getLinkStatus() {
        return linkStatus;
    }

    @Override
    public Date getLastRefreshDate() {
        return lastRefreshDate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(organizationId);
        dest.writeString(organizationName);
        dest.writeString(logoUrl);
        dest.writeInt(linkStatus);
        dest.writeInt(isExternal ? 1 : 0);
        dest.writeInt(organizationLinkType);
        // A null date is written as -1, which the Parcel constructor turns back into null.
        dest.writeLong(lastRefreshDate == null ? -1 : lastRefreshDate.getTime());
        dest.writeString(payerName);
        dest.writeByteArray(payerLogoData);
    }
}
