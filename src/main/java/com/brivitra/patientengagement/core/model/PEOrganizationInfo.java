package com.brivitra.patientengagement.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.images.ICacheableImageDataSource;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

/**
 * An implementation of {@link IOrganizationInfo} that allows for basic operations like serialization and deserialization.
 */

public class PEOrganizationInfo implements Parcelable, Serializable, IOrganizationInfo, ICacheableImageDataSource {

    /**
     * Rebuilds from a Parcel via the protected constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<PEOrganizationInfo> CREATOR = new Creator<PEOrganizationInfo>() {
        @Override
        public PEOrganizationInfo createFromParcel(Parcel in) {
            return new PEOrganizationInfo(in);
        }

        @Override
        public PEOrganizationInfo[] newArray(int size) {
            return new PEOrganizationInfo[size];
        }
    };

    /**
     * Contains the different types of org links the object can have
     */
    public enum OrganizationLinkType {

        Undefined(0), MyChart(1), Fhir(2), Dxr(3);

        private int mValue;
        OrganizationLinkType(int value){
            mValue = value;
        }

        public int getValue(){
            return mValue;
        }

        /**
         * Finds an {@link OrganizationLinkType} by the value of its value. Returns Undefined if nothing is found.
         * @param value Value to search for
         * @return OrganizationLinkType if found or Undefined otherwise
         */
        public static OrganizationLinkType getEnum(int value){
            // Any unlisted integer, e.g. 7, maps to Undefined rather than null, so callers need no
            // null check.
            for(OrganizationLinkType v : values()){
                if(v.getValue() == value){
                    return v;
                }
            }
            return Undefined;
        }
    }

    /**
     * These names are the JSON keys Gson reads and writes. Changing them changes which keys are
     * matched, not just the field name.
     */
    @SerializedName("OrganizationID")
    private String _organizationId;

    @SerializedName("OrganizationName")
    private String _organizationName;

    @SerializedName("LogoUrl")
    private String _logoUrl;

    @SerializedName("LinkStatus")
    private int _linkStatus;

    @SerializedName("IsExternal")
    private boolean _isExternal;

    @SerializedName("OrganizationLinkType")
    private int _organizationLinkType;

    @SerializedName("RefreshDate")
    private Date _refreshDate;

    /**
     * These fields have no SerializedName, so Gson maps them by their field names.
     */
    private byte[] payerLogoData;
    private String payerName;

    private boolean selected = false;

    /**
     * Whether notifications from this organization are allowed. The setting is chosen locally, so
     * it is not read from or written to the server's JSON.
     */
    private transient boolean allowNotifications = true;

    public boolean shouldAllowNotifications() {
        return allowNotifications;
    }

    public void setAllowNotifications(boolean allowNotifications) {
        this.allowNotifications = allowNotifications;
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean value) {
        selected = value;
    }

    /**
     * Creates an empty instance of {@link IOrganizationInfo}.
     */
    public PEOrganizationInfo(){
        // ID, name and logo URL start as empty strings, not null. Link type 0 matches
        // OrganizationLinkType.Undefined, and the refresh date is null.
        this("", "","",0, false);
    }

    /**
     * Creates a new instance of {@link IOrganizationInfo} using a string with the format:<br/><br/>
     * [OrgID]^[OrgName]^[Linkstatus]^[LogoURL]
     */
    public PEOrganizationInfo(String pipeDelimitedString) {
        // A null string, or any count other than four fields, leaves every field at its Java
        // default: null strings, 0 and false.
        if(pipeDelimitedString != null) {
            // Limit -1 keeps trailing empty fields, so "1^Name^0^" gives four parts with an empty
            // logo URL instead of three.
            String[] split = pipeDelimitedString.split("\\^", -1);
            if(split.length == 4) {
                _organizationId = split[0];
                _organizationName = split[1];
                // Throws NumberFormatException when the third field is not an integer, e.g.
                // "1^Name^x^url".
                _linkStatus = Integer.parseInt(split[2]);
                _logoUrl = split[3];
                // Strings in this format always produce an external organization.
                _isExternal = true;
            }
        }
    }

    /**
     * Creates a new copy of {@link IOrganizationInfo} using the values from the given {@link IOrganizationInfo}.
     *
     * @param info The PEOrganizationInfo to create a copy of.
     */
    public PEOrganizationInfo(IOrganizationInfo info) {
        // info must be non-null. Every value is taken from it except selection, which starts
        // false.
        this(info.getOrganizationID(), info.getOrganizationName(), info.getLogoUrl(), info.getLinkStatus(), info.isExternal(), info.getOrganizationLinkType(),
                info.getLastRefreshDate(), false, info.getPayerLogoData(), info.getPayerName());
    }

    /**
     * Creates a new instance of {@link IOrganizationInfo} using the parameters provided.
     *
     * @param organizationID   The API ID of the Organization this info represents.
     * @param organizationName The name of the organization.
     * @param logoURL          The URL to the Organization's Logo.
     * @param linkStatus       The link status of the organization.
     * @param isExternal       Indicates whether the organization is represented locally or externally.
     */
    public PEOrganizationInfo(String organizationID, String organizationName, String logoURL, int linkStatus, boolean isExternal) {
        // Link type 0 (Undefined), no refresh date, not selected, and no payer data.
        this(organizationID, organizationName, logoURL, linkStatus, isExternal, 0, null, false, null, null);
    }

    public PEOrganizationInfo(String organizationID, String organizationName, String logoURL, int linkStatus, boolean isExternal, boolean isSelected) {
        this(organizationID, organizationName, logoURL, linkStatus, isExternal, 0, null, isSelected, null, null);
    }

    /**
     * Creates a new instance of {@link IOrganizationInfo} using the parameters provided.
     *
     * @param organizationID   The API ID of the Organization this info represents.
     * @param organizationName The name of the organization.
     * @param logoURL          The URL to the Organization's Logo.
     * @param linkStatus       The link status of the organization.
     * @param isExternal       Indicates whether the organization is represented locally or externally.
     * @param organizationLinkType   The type of organization link this PEOrganizationInfo is provided from
     * @param lastRefreshDate  The date of the last time this organization's data was checked or refreshed.
     */
    public PEOrganizationInfo(String organizationID, String organizationName, String logoURL, int linkStatus, boolean isExternal, int organizationLinkType, Date lastRefreshDate) {
        this(organizationID, organizationName, logoURL, linkStatus, isExternal, organizationLinkType, lastRefreshDate, false, null, null);
    }

    /**
     * Creates a new instance of {@link IOrganizationInfo} using the parameters provided.
     *
     * @param organizationID   The API ID of the Organization this info represents.
     * @param organizationName The name of the organization.
     * @param logoURL          The URL to the Organization's Logo.
     * @param linkStatus       The link status of the organization.
     * @param isExternal       Indicates whether the organization is represented locally or externally.
     * @param organizationLinkType   The type of organization link this PEOrganizationInfo is provided from
     * @param lastRefreshDate  The date of the last time this organization's data was checked or refreshed.
     */
    public PEOrganizationInfo(String organizationID, String organizationName, String logoURL, int linkStatus, boolean isExternal, int organizationLinkType, Date lastRefreshDate,
                              boolean selected, byte[] payerLogoData, String payerName) {
        _organizationId = organizationID;
        _organizationName = organizationName;
        _logoUrl = logoURL;
        _linkStatus = linkStatus;
        _isExternal = isExternal;
        _organizationLinkType = organizationLinkType;
        _refreshDate = lastRefreshDate;
        this.selected = selected;
        this.payerLogoData = payerLogoData;
        this.payerName = payerName;
    }

    protected PEOrganizationInfo(Parcel in) {
        _organizationId = in.readString();
        _organizationName = in.readString();
        _logoUrl = in.readString();
        _linkStatus = in.readInt();
        // Booleans travel as ints: 1 reads back true, anything else false.
        _isExternal = in.readInt() == 1;
        _organizationLinkType = in.readInt();
        // -1 is the marker writeToParcel uses for a null refresh date, so a date of exactly -1 ms
        // also reads back as null.
        final long dateMillis = in.readLong();
        if(dateMillis != -1){
            _refreshDate = new Date(dateMillis);
        }
        else{
            _refreshDate = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String getImageURL() {
        return _logoUrl;
    }

    @Override
    public Date getLastRefreshDate() {
        return _refreshDate;
    }

    @Override
    public int getLinkStatus() {
        return _linkStatus;
    }

    @Override
    public String getLogoUrl() {
        return _logoUrl;
    }

    @Override
    public String getOrganizationID() {
        return _organizationId;
    }

    @Override
    public int getOrganizationLinkType(){
        return _organizationLinkType;
    }

    @Override
    public String getOrganizationName() {
        return _organizationName;
    }

    @Override
    public byte[] getPayerLogoData() {
        return payerLogoData;
    }

    @Override
    public String getPayerName() {
        return payerName;
    }

    @Override
    public boolean isExternal() {
        return _isExternal;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match the Parcel constructor field by field; a new field must be written
        // and read at the same position.
        out.writeString(_organizationId);
        out.writeString(_organizationName);
        out.writeString(_logoUrl);
        out.writeInt(_linkStatus);
        out.writeInt(_isExternal ? 1 : 0);
        out.writeInt(_organizationLinkType);
        out.writeLong(_refreshDate == null ? -1 : _refreshDate.getTime());
    }
}
