/*
 * Holds one provider's profile: name, ID, photo link, sex, department IDs and name, phone, PCP
 * flag and type, an end date and an address, plus language and specialty lists. parse fills it
 * from XML, and writeToParcel with the Parcel constructor moves it between components. The
 * language and specialty lists are not part of the Parcel. compareTo orders providers with PCPs
 * first, then by name ignoring letter case.
 */
package epic.mychart.sharedmodel;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.custominterfaces.NamedItem;
import epic.mychart.customobjects.WPCategory;
import epic.mychart.customobjects.WPList;
import epic.mychart.customobjects.WPParcelable;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WPProvider implements WPParcelable, NamedItem, Comparable<WPProvider> {

    /**
     * Null until parse sets them; parse replaces a missing list with an empty one. An instance
     * built from a Parcel or the no-argument constructor keeps null here.
     */
    private WPList<WPCategory> languages;
    private WPList<WPCategory> specialties;
    private final ArrayList<String> departmentIDs = new ArrayList<>();
    private String ID = "";
    private String name = "";
    private String photoURL = "";
    private WPCategory sex = new WPCategory();
    private String departmentName = "";
    private String phone = "";
    private String PCPType = "";
    private String OOCEndDate = "";
    private String address = "";
    private boolean isPCP;

    public WPProvider(){}

    /**
     * Must read fields in exactly the order writeToParcel writes them; languages and specialties
     * are not read, so they stay null.
     */
    public WPProvider(Parcel in) {
        in.readStringList(departmentIDs);
        ID = in.readString();
        // The flag travels as a one-element boolean array, matching writeToParcel.
        boolean[] tempBool = new boolean[1];
        in.readBooleanArray(tempBool);
        isPCP = tempBool[0];
        name = in.readString();
        photoURL = in.readString();
        // Reads the sex category with WPCategory's class loader and replaces the instance created
        // by the field initializer.
        sex = in.readParcelable(WPCategory.class.getClassLoader());
        departmentName = in.readString();
        phone = in.readString();
        PCPType = in.readString();
        OOCEndDate = in.readString();
        address = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(departmentIDs);
        dest.writeString(ID);
        // Wraps the single flag in an array because the Parcel constructor reads it back with
        // readBooleanArray into a one-element array.
        boolean[] tempBool = new boolean[1];
        tempBool[0] = isPCP;
        dest.writeBooleanArray(tempBool);
        dest.writeString(name);
        dest.writeString(photoURL);
        dest.writeParcelable(sex, flags);
        dest.writeString(departmentName);
        dest.writeString(phone);
        dest.writeString(PCPType);
        dest.writeString(OOCEndDate);
        dest.writeString(address);
    }

    public static final Parcelable.Creator<WPProvider> CREATOR = new Parcelable.Creator<WPProvider>() {
        @Override
        public WPProvider createFromParcel(Parcel in) {
            return new WPProvider(in);
        }

        @Override
        public WPProvider[] newArray(int size) {
            return new WPProvider[size];
        }
    };

    @Override
    public void parse(XmlPullParser xpp, String rootNode) throws XmlPullParserException, IOException {
        int event = xpp.next();
        // Loops until WPXML reports the root element has ended.
        while (WPXML.checkParseLoop(xpp, event, rootNode)) {
            if (event == XmlPullParser.START_TAG) {
                String name = WPXML.getElementNameWithoutNamespace(xpp);
                // The first six names are compared ignoring letter case; the later ones must match
                // exactly.
                if (name.equalsIgnoreCase("Name")) {
                    setName(xpp.nextText());
                }else if (name.equalsIgnoreCase("OOCEndDate")){
                    setOOCEndDate(xpp.nextText());
                }else if (name.equalsIgnoreCase("PCPType")){
                    setPCPType(xpp.nextText());
                }else if (name.equalsIgnoreCase("Address")){
                    setAddress(xpp.nextText());
                }else if (name.equalsIgnoreCase("DepartmentName")){
                    setDepartmentName(xpp.nextText());
                }else if (name.equalsIgnoreCase("Phone")){
                    setPhone(xpp.nextText());
                }else if (name.equals("DepartmentIDs")) {
                    // Appends into the existing departmentIDs list, so parsing twice adds to the
                    // earlier IDs.
                    WPXML.parseStringArray(xpp, event, departmentIDs, "DepartmentIDs");
                }else if (name.equals("ID") || name.equals("ObjectID")) {
                    setID(xpp.nextText());
                } else if (name.equals("IsPCP")){
                    setIsPCP(xpp.nextText());
                } else if (name.equals("Languages")) {
                    // Builds a new list from Language children of Languages, replacing any earlier
                    // list.
                    languages = WPXML.parseList(xpp, "Language", "Languages", WPCategory.class);
                } else if (name.equals("Name")) {
                    setName(xpp.nextText());
                } else if (name.equals("PhotoURL")) {
                    setPhotoURL(xpp.nextText());
                } else if (name.equals("Sex")) {
                    sex.parse(xpp, "Sex");
                } else if (name.equals("Specialties")) {
                    specialties = WPXML.parseList(xpp, "Specialty", "Specialties", WPCategory.class);
                }
            }
            event = xpp.next();
        }

        // Runs after the loop so callers of a parsed provider always get non-null lists, even when
        // the tags are absent.
        if (languages == null) {
            languages = new WPList<>(0);
        }
        if (specialties == null) {
            specialties = new WPList<>(0);
        }

    }

    public void setDepartmentName(String Departmentname) {
        departmentName = Departmentname;
    }

    public String getDepartmentName() {
        return departmentName;
    }
    public void setPhone(String Provider_Phone) {
        phone = Provider_Phone;
    }

    public String getPhone() {
        return phone;
    }

    public void setPCPType(String PCP) {
        PCPType = PCP;
    }

    public String getPCPType() {
        return PCPType;
    }

    public void setOOCEndDate(String OOC){
        OOCEndDate = OOC;
    }

    public String getOOCEndDate(){
        return OOCEndDate;
    }

    public void setAddress(String PAddress){
        address = PAddress;
    }

    public String getAddress(){
        return address;
    }

    private void setIsPCP(String value) {
        // Only a case-insensitive "true" makes the provider a PCP.
        isPCP = Boolean.parseBoolean(value);
    }

    public boolean isPCP() {
        return isPCP;
    }

    public ArrayList<String> getDepartmentIDs() {
        return departmentIDs;
    }

    public String getID() {
        return ID;
    }

    void setID(String ID) {
        this.ID = ID;
    }

    public WPList<WPCategory> getLanguages() {
        return languages;
    }

    @Override
    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getPhotoURL() {
        return photoURL;
    }

    private void setPhotoURL(String photoURL) {
        this.photoURL = photoURL;
    }

    public WPCategory getSex() {
        return sex;
    }

    public WPList<WPCategory> getSpecialties() {
        return specialties;
    }

    /**
     * Compares to another provider; PCPs sort first, then by name.
     */
    @Override
    public int compareTo(WPProvider otherProvider){
        // WPProvider does not override equals, so this gives 0 only when comparing an instance
        // with itself.
        if(this.equals(otherProvider))
        {
            return 0;
        }
        else if(isPCP && !otherProvider.isPCP())
        {
            return -1;
        }
        else if(otherProvider.isPCP() && !isPCP)
        {
            return 1;
        }

        // When both are PCPs or neither is, the names decide, ignoring case: "amy" against "Bob"
        // is negative. Two distinct providers with the same name return 0.
        return this.getName().compareToIgnoreCase(otherProvider.getName());
    }
}
