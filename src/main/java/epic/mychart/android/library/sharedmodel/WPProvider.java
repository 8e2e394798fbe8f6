/*
 * Models a care provider for display and selection: ID, name, photo, specialties, languages,
 * department, roles, and scheduling and messaging permissions. Instances come from three paths:
 * parse reads server XML, the long constructor builds one from values a component supplies and
 * also sets an organization, and the parcel constructor restores one that writeToParcel wrote in a
 * fixed shared field order. Several getters prefer data from the nested department over the
 * provider's own fields and fall back when that data is empty. equals and hashCode use the
 * provider ID, and sorting puts primary care providers first and then orders by display name.
 */
package epic.mychart.android.library.sharedmodel;

import com.brivitra.patientengagement.core.images.IProviderImageDataSource;
import com.brivitra.patientengagement.core.model.IOrganizationInfo;
import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Parcel;
import androidx.annotation.NonNull;

import epic.mychart.android.library.R;
import epic.mychart.android.library.api.IWPProvider;
import epic.mychart.android.library.clinical.RoleInfo;
import epic.mychart.android.library.clinical.VisitType;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.custominterfaces.Nameable;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.general.BitmapUtil;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.LocaleUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a provider's profile info.
 */
public class WPProvider implements IWPProvider, IParcelable, Nameable, Comparable, IProviderImageDataSource
{
    /**
     * Created by each constructor except the parcel one, which takes whatever the parcel holds;
     * the getters below still check it for null.
     */
    private final WPDepartment department;
    /** The organization of a provider that a component describes; null for one parsed from the server. */
    private IOrganizationInfo organization;

    /**
     * IDs read from DepartmentIDs. parse appends to this list, so a second DepartmentIDs element
     * adds to the first.
     */
    private final ArrayList<String> departmentIds = new ArrayList<>();
    /**
     * When true, getName passes the stored name through StringUtils.formatName on each call; the
     * raw name itself is kept unchanged.
     */
    private boolean formatName = false;
    private boolean pcp;
    private String id = "";
    private final ArrayList<WPCategory> languages = new ArrayList<>(1);
    private String name = "";
    private String photoUrl = "";
    private final WPCategory sex;
    private final ArrayList<WPCategory> specialties = new ArrayList<>(1);
    /**
     * primaryName comes from DepartmentName and secondaryName from Phone. Their getters use them
     * only when the department lacks the matching value.
     */
    private String primaryName = "";
    private String secondaryName = "";

    private String pcpType = "";

    private String outOfContactEndDate = "";
    private String address = "";
    private boolean canDirectSchedule = false;
    private boolean canRequestAppointment = false;
    private boolean canMessage = false;
    private boolean canRequestCustomAppt = false;
    private boolean hasNoProviderRecord = false;
    private List<RoleInfo> roles = new ArrayList<>();
    private List<VisitType> schedulableVisitTypes = new ArrayList<>();
    /**
     * The provider's list of departments, separate from the single department field;
     * getRoleDescription checks it last.
     */
    private List<WPDepartment> departments = new ArrayList<>();
    /**
     * When non-empty, getPhotoUrl returns this instead of photoUrl.
     */
    private String overridePhotoUrl;

    /**
     * The path of the provider's photo saved on the device, or null when none was saved.
     */
    private String localPhotoPath;
    private String infoBlurbUrl = "";
    private String webPageUrl = "";

    private int waitTimeSeconds;

    /**
     * Stays null until setType runs, which happens only when a Type element is parsed or the
     * component constructor is used.
     */
    private ProviderType providerType;

    private enum ProviderType
    {
        ERROR(-1),
        UNKNOWN(0),
        PROVIDER(1),
        RESOURCE(2),
        CLASS(3);

        private int code;

        ProviderType(int i)
        {
            code = i;
        }

        public int getCode()
        {
            return code;
        }

        /**
         * Scans the constants for an equal code and returns ERROR when none matches; for example,
         * 2 gives RESOURCE and 7 gives ERROR.
         */
        public static ProviderType fromCode(int code)
        {
            ProviderType result = ERROR;
            for (ProviderType type : ProviderType.values())
            {
                if (type.getCode() == code)
                {
                    result = type;
                    break;
                }
            }
            return result;
        }
    }

    public WPProvider()
    {
        super();

        sex = new WPCategory();
        department = new WPDepartment();
    }

    public WPProvider(boolean formatName)
    {
        this();
        this.formatName = formatName;
    }

    /**
     * A provider that a component describes (e.g. for a provider card) instead of one parsed from
     * the server.
     */
    public WPProvider(String providerId, String name, String photoUrl, String specialty, String departmentName,
                      boolean isPcp, boolean canMessage, boolean canSchedule, boolean canRequestAppointment,
                      String providerType, boolean isExternal, String organizationId, String organizationName,
                      boolean formatName)
    {
        this.formatName = formatName;
        sex = new WPCategory();
        department = new WPDepartment();
        // The department name goes on a fresh WPDepartment, and the specialty becomes the only
        // entry in specialties, so getPrimaryName, getLocationName and getRoleDescription find
        // them the same way as parsed data.
        department.setName(departmentName);
        WPCategory specialtyCategory = new WPCategory();
        specialtyCategory.setName(specialty);
        specialties.add(specialtyCategory);
        setId(providerId);
        setName(name);
        setPhotoUrl(photoUrl);
        pcp = isPcp;
        this.canMessage = canMessage;
        canDirectSchedule = canSchedule;
        this.canRequestAppointment = canRequestAppointment;
        // The type arrives as a numeric string; non-numeric text gives ERROR.
        setType(providerType);
        organization = new PEOrganizationInfo(organizationId, organizationName, "", 0, isExternal);
    }

    /**
     * Must read in exactly the order writeToParcel writes. The list fields are filled in place,
     * into the lists created by the field initializers.
     */
    public WPProvider(Parcel in)
    {
        in.readStringList(departmentIds);
        id = in.readString();
        // The length must match the seven flags written, in the order pcp, canDirectSchedule,
        // canRequestAppointment, canMessage, canRequestCustomAppt, hasNoProviderRecord,
        // formatName.
        boolean[] boolArray = new boolean[7];
        in.readBooleanArray(boolArray);
        pcp = boolArray[0];
        canDirectSchedule = boolArray[1];
        canRequestAppointment = boolArray[2];
        canMessage = boolArray[3];
        canRequestCustomAppt = boolArray[4];
        hasNoProviderRecord = boolArray[5];
        formatName = boolArray[6];
        name = in.readString();
        photoUrl = in.readString();
        sex = in.readParcelable(WPCategory.class.getClassLoader());
        primaryName = in.readString();
        secondaryName = in.readString();
        pcpType = in.readString();
        outOfContactEndDate = in.readString();
        address = in.readString();
        // Typed lists are read with WPCategory.CREATOR to match writeTypedList. Roles, visit types
        // and departments use readList with their own class loaders to match writeList.
        in.readTypedList(languages, WPCategory.CREATOR);
        in.readTypedList(specialties, WPCategory.CREATOR);
        department = in.readParcelable(WPDepartment.class.getClassLoader());
        overridePhotoUrl = in.readString();
        in.readList(roles, RoleInfo.class.getClassLoader());
        in.readList(schedulableVisitTypes, VisitType.class.getClassLoader());
        in.readList(departments, WPDepartment.class.getClassLoader());
        infoBlurbUrl = in.readString();
        webPageUrl = in.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeStringList(departmentIds);
        dest.writeString(id);
        dest.writeBooleanArray(new boolean[]{pcp, canDirectSchedule, canRequestAppointment, canMessage, canRequestCustomAppt, hasNoProviderRecord, formatName});
        dest.writeString(name);
        dest.writeString(photoUrl);
        dest.writeParcelable(sex, flags);
        dest.writeString(primaryName);
        dest.writeString(secondaryName);
        dest.writeString(pcpType);
        dest.writeString(outOfContactEndDate);
        dest.writeString(address);
        dest.writeTypedList(languages);
        dest.writeTypedList(specialties);
        dest.writeParcelable(department, flags);
        dest.writeString(overridePhotoUrl);
        dest.writeList(roles);
        dest.writeList(schedulableVisitTypes);
        dest.writeList(departments);
        dest.writeString(infoBlurbUrl);
        dest.writeString(webPageUrl);
    }

    /**
     * Loops until the XmlUtils helper reports that the parser has left endTag. Tag names are
     * lower-cased with Locale.US, so matching ignores case and does not depend on the device
     * locale; unknown tags are passed over.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException
    {
        String name;
        int type = parser.next();
        while (XmlUtils.isInsideElement(parser, type, endTag))
        {
            if (type == XmlPullParser.START_TAG)
            {
                name = XmlUtils.getLocalName(parser);
                switch(name.toLowerCase(Locale.US))
                {
                    case "departmentids":
                        // The helper is given the tag as sent, "DepartmentIDs", as its end tag.
                        XmlUtils.readStrings(parser, type, departmentIds, "DepartmentIDs");
                        break;
                    case "id":
                        setId(parser.nextText());
                        break;
                    // ObjectID is handled the same as ID, so whichever appears later wins.
                    case "objectid":
                        setId(parser.nextText());
                        break;
                    case "ispcp":
                        setPcp(parser.nextText());
                        break;
                    case "languages":
                        // readObject collects each Language child up to the Languages end tag, and
                        // those items are appended to the list.
                        ArrayList<WPCategory> categories = XmlUtils.readObject(parser, "Language", "Languages", WPCategory.class).getItems();
                        languages.addAll(categories);
                        break;
                    case "name":
                        setName(parser.nextText());
                        break;
                    case "photourl":
                        setPhotoUrl(parser.nextText());
                        break;
                    case "sex":
                        sex.parse(parser, "Sex");
                        break;
                    case "specialties":
                        ArrayList<WPCategory> specialtyArrayList = XmlUtils.readObject(parser, "Specialty", "Specialties", WPCategory.class).getItems();
                        specialties.addAll(specialtyArrayList);
                        break;
                    case "type":
                        setType(parser.nextText());
                        break;
                    // parse the provider's department
                    case "department":
                        department.parse(parser, "Department");
                        break;
                    case "oocenddate":
                        setOutOfContactEndDate(parser.nextText());
                        break;
                    case "departmentname":
                        // The department name is formatted once, here. The provider's own name is
                        // formatted only when it is read, and only if formatName is set.
                        setPrimaryName(StringUtils.formatName(parser.nextText()));
                        break;
                    case "phone":
                        // A Phone element is kept as secondaryName, which getSecondaryName and
                        // getTertiaryName fall back to.
                        setSecondaryName(parser.nextText());
                        break;
                    case "pcptype":
                        setPcpType(parser.nextText());
                        break;
                    case "address":
                        setAddress(parser.nextText());
                        break;
                    case "candirectschedule":
                        // parseBoolean gives true only for "true" in any letter case; other text,
                        // or a missing element, leaves the flag false.
                        canDirectSchedule = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "canrequestappointment":
                        canRequestAppointment = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "canmessage":
                        canMessage = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "canrequestcustomappt":
                        canRequestCustomAppt = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "hasnoproviderrecord":
                        hasNoProviderRecord = Boolean.parseBoolean(parser.nextText());
                        break;
                    case "providerroles":
                        roles.addAll(XmlUtils.readObject(parser, "RoleInfo", "ProviderRoles", RoleInfo.class).getItems());
                        break;
                    case "schedulablevisittypes":
                        schedulableVisitTypes.addAll(XmlUtils.readObject(parser, "VisitType", "SchedulableVisitTypes", VisitType.class).getItems());
                        break;
                    case "departments":
                        this.departments.addAll(XmlUtils.readObject(parser, "Department", "Departments", WPDepartment.class).getItems());
                        break;
                    case "infoblurburl":
                        infoBlurbUrl = parser.nextText();
                        break;
                    case "webpageurl":
                        webPageUrl = parser.nextText();
                        break;
                    case "waittimeseconds":
                        setWaitTimeSeconds(parser.nextText());
                        break;
                }
            }
            type = parser.next();
        }
    }

    /**
     * Any parse failure, including null or empty text, sets 0 instead of aborting the whole parse.
     */
    private void setWaitTimeSeconds(String waitTimeSeconds)
    {
        try
        {
            this.waitTimeSeconds = Integer.parseInt(waitTimeSeconds);
        }
        catch (Exception e)
        {
            this.waitTimeSeconds = 0;
        }
    }

    /**
     * Non-numeric text gives ERROR, and so does a number with no matching code.
     */
    private void setType(String type)
    {
        try
        {
            providerType = ProviderType.fromCode(Integer.parseInt(type));
        }
        catch (Exception e)
        {
            providerType = ProviderType.ERROR;
        }
    }

    private void setPrimaryName(String primaryName)
    {
        this.primaryName = primaryName;
    }

    /**
     * The department's name wins when it is non-empty; otherwise the DepartmentName value stored
     * during parse is returned.
     */
    public String getPrimaryName()
    {
        if (this.department != null && !StringUtils.isNullOrEmpty(this.department.getName()))
        {
            return this.department.getName();
        }

        return primaryName;
    }

    public void setSecondaryName(String secondaryName)
    {
        this.secondaryName = secondaryName;
    }

    /**
     * Prefers the department's phone and falls back to the provider's own Phone value.
     */
    public String getSecondaryName()
    {
        if ((this.department != null) && !StringUtils.isNullOrEmpty(this.department.getPhone()))
        {
            return this.department.getPhone();
        }

        return secondaryName;
    }

    /**
     * Uses the department's scheduling phone, which already falls back to the department's main
     * phone. For example, a scheduling phone of "" and a phone of "555-0100" gives "555-0100".
     * Only when both are empty is secondaryName returned.
     */
    public String getTertiaryName()
    {
        if ((this.department != null) && !StringUtils.isNullOrEmpty(this.department.getSchedulingPhone()))
        {
            return this.department.getSchedulingPhone();
        }

        return secondaryName;
    }

    private void setPcpType(String pcpType)
    {
        this.pcpType = pcpType;
    }

    @Override
    public String getPcpType()
    {
        return pcpType;
    }

    private void setOutOfContactEndDate(String date)
    {
        outOfContactEndDate = date;
    }

    @Override
    public Date getOutOfContactEndDate()
    {
        return DateUtil.parseDate(outOfContactEndDate, DateUtil.DateFormatType.SERVER_DATE);
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    /**
     * Tries three sources in turn: the department's display address, then the department's
     * WPAddress as formatted by its toString, then the provider's own Address text.
     */
    public String getAddress()
    {
        if (this.department != null)
        {
            if (!StringUtils.isNullOrEmpty(this.department.getDisplayAddress()))
            {
                return this.department.getDisplayAddress();
            }
            if (this.department.getAddress() != null && !StringUtils.isNullOrEmpty(this.department.getAddress().toString()))
            {
                return this.department.getAddress().toString();
            }

        }

        return address;
    }

    private void setPcp(String value)
    {
        pcp = Boolean.parseBoolean(value);
    }

    @Override
    public boolean isPcp()
    {
        return pcp;
    }

    public ArrayList<String> getDepartmentIds()
    {
        return departmentIds;
    }

    @Override
    public String getId()
    {
        return id;
    }

    private void setId(String pID)
    {
        id = pID;
    }

    @Override
    public String getName()
    {
        return formatName ? StringUtils.formatName(name) : name;
    }

    private void setName(String pName)
    {
        name = pName;
    }

    /**
     * The override wins only when it is non-null and non-empty; an override of "" returns
     * photoUrl.
     */
    @Override
    public String getPhotoUrl()
    {
        return !StringUtils.isNullOrEmpty(overridePhotoUrl) ? overridePhotoUrl : photoUrl;
    }

    private void setPhotoUrl(String pPhotoUrl)
    {
        photoUrl = pPhotoUrl;
    }

    private ArrayList<WPCategory> getSpecialties()
    {
        return specialties;
    }

    public WPDepartment getDepartment()
    {
        return department;
    }

    /**
     * @return the name of the department where this provider sees patients
     */
    public String getLocationName()
    {
        // Null only when the department itself is null; an unnamed department gives its empty or
        // null name.
        return department == null ? null : department.getName();
    }

    public static final Creator<WPProvider> CREATOR = new Creator()
    {
        @Override
        public WPProvider createFromParcel(Parcel in)
        {
            return new WPProvider(in);
        }

        @Override
        public WPProvider[] newArray(int size)
        {
            return new WPProvider[size];
        }
    };

    /**
     * Compares this object to the specified object to determine their relative order.
     *
     * @param another the object to compare to this instance.
     * @return a negative integer if this instance is less than {@code another};
     * a positive integer if this instance is greater than
     * {@code another}; 0 if this instance has the same order as
     * {@code another}.
     * @throws ClassCastException if {@code another} cannot be converted into something
     *                            comparable to {@code this} instance.
     */
    @Override
    public int compareTo(@NonNull Object another)
    {
        return compareProviders((WPProvider) another);
    }

    /**
     * Primary care providers sort before all others. Within the same group, names are compared by
     * a collator for the current locale, so two providers with different IDs whose names differ
     * only in letter case compare as 0.
     */
    public int compareProviders(@NonNull WPProvider other)
    {
        // Equal IDs return 0 before the primary care check is reached.
        if (this.equals(other))
        {
            return 0;
        }
        else if (pcp && !other.isPcp())
        {
            return -1;
        }
        else if (other.isPcp() && !pcp)
        {
            return 1;
        }

        // A new collator is built on each call, so a locale change takes effect at the next
        // comparison.
        Collator collator = Collator.getInstance(LocaleUtil.getCurrentLocale());
        collator.setDecomposition(Collator.CANONICAL_DECOMPOSITION);
        collator.setStrength(Collator.SECONDARY); // case-insensitive, accent-sensitive

        return collator.compare(getName(), other.getName());
    }

    /**
     * Two providers are equal when the other object is a WPProvider with an equal ID; all other
     * fields are ignored.
     */
    @Override
    public boolean equals(Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof WPProvider))
        {
            return false;
        }

        WPProvider rhs = (WPProvider) o;
        return rhs.getId().equals(getId());
    }

    /**
     * Hashes only the ID, so providers that are equal also hash alike.
     */
    @Override
    public int hashCode()
    {
        return getId().hashCode();
    }

    /**
     * Leaves photoUrl untouched. getPhotoUrl uses the override only while it is non-empty, so
     * setting "" or null brings back the parsed URL.
     */
    public void setOverridePhotoUrl(String photoUrl)
    {
        this.overridePhotoUrl = photoUrl;
    }


    public String getOverridePhotoUrl()
    {
        return this.overridePhotoUrl;
    }

    public String getLocalPhotoPath()
    {
        return localPhotoPath;
    }

    public void setLocalPhotoPath(String localPhotoPath)
    {
        this.localPhotoPath = localPhotoPath;
    }

    public boolean isCanMessage()
    {
        return canMessage;
    }


    private List<RoleInfo> getRoles()
    {
        return roles;
    }

    private List<WPDepartment> getDepartments()
    {
        return departments;
    }

    /**
     * Loads the image from getPhotoUrl, so the override URL is used when one is set.
     */
    public Bitmap getPhoto()
    {
        return loadBitmap(this.getPhotoUrl());
    }

    /**
     * Find a non-empty role label for the provider.
     *
     * @param context the context from which the label is being fetched.
     * @return non-null CharSequence.  Will be empty if no valid label could be found.
     */
    @NonNull
    public CharSequence getRoleLabel(Context context)
    {
        // Checks roles in list order and returns the label from the first role that yields one:
        // the role's own name; otherwise, if the role type value is "1", the localized primary
        // care string; otherwise the role type's title. A role with none of these is skipped. For
        // example, with roles [no name, type "2" with an empty title] and [name "Surgeon"], the
        // result is "Surgeon".
        List<RoleInfo> roleInfos = this.getRoles();
        if (roleInfos != null && roleInfos.size() > 0)
        {
            for (RoleInfo roleInfo : roleInfos)
            {
                if (roleInfo.getRole() != null && !StringUtils.isNullOrEmpty(roleInfo.getRole().getName()))
                {
                    return roleInfo.getRole().getName();
                }
                else if (roleInfo.getRoleType() != null)
                {
                    String pcpValue = roleInfo.getRoleType().getValue();
                    if ("1".equals(pcpValue))
                    {
                        return context.getString(R.string.wp_provider_pcp);
                    }
                    else if (!StringUtils.isNullOrEmpty(roleInfo.getRoleType().getTitle()))
                    {
                        return roleInfo.getRoleType().getTitle();
                    }
                }
            }
        }
        return "";
    }

    /**
     * Find a non-empty representative description for the provider's role.
     *
     * @return non-null CharSequence.  Will be empty if no valid description could be found.
     */
    @NonNull
    public CharSequence getRoleDescription()
    {
        // Returns the first non-empty specialty name from three sources in turn: the specialties
        // attached to the roles, then the provider's own specialties, then the specialty of each
        // entry in the departments list. The single department field is not checked.
        List<RoleInfo> roleInfos = this.getRoles();
        if (roleInfos != null && roleInfos.size() > 0)
        {
            for (RoleInfo roleInfo : roleInfos)
            {
                WPCategory specialty = roleInfo.getSpecialty();
                if (specialty != null && !StringUtils.isNullOrEmpty(specialty.getName()))
                {
                    return specialty.getName();
                }
            }
        }

        List<WPCategory> specialties = this.getSpecialties();
        if (specialties != null && specialties.size() > 0)
        {
            for (WPCategory category : specialties)
            {
                if (category != null && !StringUtils.isNullOrEmpty(category.getName()))
                {
                    return category.getName();
                }
            }
        }

        List<WPDepartment> departments = this.getDepartments();
        if (departments != null && departments.size() > 0)
        {
            for (WPDepartment department : departments)
            {
                WPCategory category = department.getSpecialty();
                if (category != null && !StringUtils.isNullOrEmpty(category.getName()))
                {
                    return category.getName();
                }
            }
        }

        return "";
    }

    private static Bitmap loadBitmap(String urlString)
    {
        return BitmapUtil.getBitmap(urlString);
    }

    // As the image source of the provider's photo: the photo URL, by the provider's plain ID.
    @Override
    public String getImageURL() {
        return getPhotoUrl();
    }

    @Override
    public String getProviderID() {
        return getId();
    }

    @Override
    public IOrganizationInfo getOrganization() {
        return organization;
    }

    @Override
    public boolean hasImageOnBlob() {
        return false;
    }

    @Override
    public boolean isProviderIdEncrypted() {
        return false;
    }
}
