/*
 * Parses a department from XML: its ID, name, phone, nested address, and center and specialty
 * categories. parse walks the root element's children and hands Address, Center and Specialty to
 * objects owned by this instance. Equality and hashing depend on the ID alone.
 */
package epic.mychart.sharedmodel;

import epic.mychart.customobjects.WPCategory;
import epic.mychart.customobjects.WPObject;
import epic.mychart.utilities.WPXML;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WPDepartment implements WPObject {

    /**
     * The nested objects are final and filled in place by parse, so the getters return non-null
     * objects even when a tag is absent.
     */
    private final WPAddress address = new WPAddress();
    private final WPCategory center = new WPCategory();
    private String ID = "";
    private String name = "";
    private String phone = "";
    private final WPCategory specialty = new WPCategory();

    public WPDepartment(){}

    /**
     * Builds a department with only its ID set, which is enough for equals and hashCode to match a
     * parsed department with that ID.
     */
    public WPDepartment(String ID){
        this.ID = ID;
    }

    @Override
    public void parse(XmlPullParser xpp, String rootNode) throws XmlPullParserException, IOException {
        int event = xpp.next();
        // Loops until WPXML reports the root element has ended; tags other than the six handled
        // are ignored.
        while (WPXML.checkParseLoop(xpp, event, rootNode)) {
            if (event == XmlPullParser.START_TAG) {
                String name = WPXML.getElementNameWithoutNamespace(xpp);
                if (name.equals("Address")) {
                    // Hands the whole Address subtree to the nested address, which reads through
                    // its end tag.
                    address.parse(xpp, "Address");
                }
                else if (name.equals("Center")) {
                    center.parse(xpp, "Center");
                }
                else if (name.equals("ID")) {
                    setID(xpp.nextText());
                }
                else if (name.equals("Name")) {
                    setName(xpp.nextText());
                }
                else if (name.equals("Phone")) {
                    setPhone(xpp.nextText());
                }
                else if (name.equals("Specialty")) {
                    specialty.parse(xpp, "Specialty");
                }
            }
            event = xpp.next();
        }
    }

    @Override
    public int hashCode() {
        // Uses only the ID, so two departments with ID "10" but different names hash alike,
        // matching equals.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((ID == null) ? 0 : ID.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // WPDepartment.
        if (getClass() != obj.getClass())
            return false;
        WPDepartment other = (WPDepartment) obj;
        // Two null IDs count as equal. A null ID can only come from the ID constructor or the XML
        // text, since the field starts as "".
        if (ID == null) {
            if (other.ID != null)
                return false;
        } else if (!ID.equals(other.ID))
            return false;
        return true;
    }

    public WPAddress getAddress() {
        return address;
    }

    public WPCategory getCenter() {
        return center;
    }

    public String getID() {
        return ID;
    }

    private void setID(String iD) {
        ID = iD;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    private void setPhone(String phone) {
        this.phone = phone;
    }

    public WPCategory getSpecialty() {
        return specialty;
    }
}
