package epic.mychart.android.library.general;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A class that represents an account object corresponding to a username that is currently logged in.
 */
public class PatientAccess implements XmlDeserializable {
    /**
     * Every field stays null until it is parsed or set. The feature sets hold feature names as
     * sent by the server.
     */
    private String accountID;
    private String accessClass; // The access class
    private String homeURL; // The home URL
    private String name; // The user's name
    private String date; // The date of the access
    private String status;   // The status the user is given by the server
    private String ticket; // The ticket from the server
    private Set<String> disabled; // The disabled features
    private Set<String> enabled; // The enabled features


    @Override
    public void parse(XmlPullParser parser, String endElement) throws XmlPullParserException, IOException {
        // Starts on the event after the element that opened this object and loops while
        // XmlUtils.isInsideElement allows it for endElement.
        int eventType = parser.next();

        while (XmlUtils.isInsideElement(parser, eventType, endElement)) {

            if (eventType == XmlPullParser.START_TAG) {
                // Element names are matched ignoring case and namespace, and elements with unknown
                // names are skipped. nextText leaves the parser on the END_TAG, and the next() at
                // the bottom of the loop moves past it.
                String name = XmlUtils.getLocalName(parser);
                // A repeated feature element replaces the earlier set rather than adding to it.
                if (name.equalsIgnoreCase("EnabledFeatures")) {
                    enabled = new HashSet<>();
                    parseFeatures(parser, eventType, enabled, "EnabledFeatures");
                } else if(name.equalsIgnoreCase("DisabledFeatures")){
                    disabled = new HashSet<>();
                    parseFeatures(parser, eventType, disabled, "DisabledFeatures");
                } else if(name.equalsIgnoreCase("AccessClass")) {
                    accessClass = parser.nextText();
                } else if(name.equalsIgnoreCase("AccountID")) {
                    accountID = parser.nextText();
                } else if(name.equalsIgnoreCase("HomeURL")) {
                    homeURL = parser.nextText();
                } else if(name.equalsIgnoreCase("name")) {
                    this.name = parser.nextText();
                } else if(name.equalsIgnoreCase("status")) {
                    // The status is kept as the raw server text. AuthenticateResponse maps the
                    // same element to LoginResultType.
                    status = parser.nextText();
                }else if(name.equalsIgnoreCase("date")) {
                    date = parser.nextText();
                }else if(name.equalsIgnoreCase("ticket")) {
                    ticket = parser.nextText();
                }
            }
            eventType = parser.next();
        }
    }

    private int parseFeatures(XmlPullParser parser, int eventType, Set<String> feature, String endTag) throws XmlPullParserException, IOException {
        XmlUtils.readStrings(parser, eventType, feature, endTag);
        return eventType;
    }

    @Override
    public String toString() {
        // A null feature set is written as an empty element. The ticket is left out of the
        // output.
        String output = "<AccountID>" + accountID + "</AccountID>\n";
        output += "<AccessClass>" + accessClass + "</AccessClass>\n";
        output += "<HomeURL>" + homeURL + "</HomeURL>\n";
        output += "<Name>" + name + "</Name>\n";
        output += "<Status>" + status + "</Status>\n";
        output += "<Date>" + date + "</Date>\n";
        output += "<DisabledFeatures>\n";
        if (disabled != null) {
            for(String entry: disabled) {
                output += "\t<Feature>" + entry + "</Feature>\n";
            }
        }
        output += "</DisabledFeatures>\n";
        output += "<EnabledFeatures>\n";
        if (enabled != null) {
            for(String entry: enabled) {
                output += "\t<Feature>" + entry + "</Feature>\n";
            }
        }
        output += "</EnabledFeatures>";
        return output;
    }

    /**
     * Setter for the account ID.
     *
     * @param accountID - the account ID passed to set the value
     */
    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    /**
     * Getter for the account ID.
     *
     * @return account ID
     */
    public String getAccountID() {
        return this.accountID;
    }

    /**
     * Setter for the access class
     *
     * @param accessClass the access class
     */
    public void setAccessClass(String accessClass) {
        this.accessClass = accessClass;
    }

    /**
     * Getter for the access class
     *
     * @return access class
     */
    public String getAccessClass() {
        return this.accessClass;
    }

    /**
     * Setter for the enabled value
     *
     * @param enabled enabled features
     */
    public void setEnabled(Set<String> enabled) {
        // Stores the caller's set itself, so later changes the caller makes to it show here.
        this.enabled = enabled;
    }

    /**
     * Getter for the enabled features.
     *
     * @return enabled features
     */
    public Set<String> getEnabled() {
        // Returns the stored set, not a copy, so caller changes alter this object.
        return this.enabled;
    }

    /**
     * Setter for the disabled value
     *
     * @param disabled disabled features
     */
    public void setDisabled(Set<String> disabled) {
        this.disabled = disabled;
    }

    /**
     * Getter for the disabled features.
     *
     * @return disabled features
     */
    public Set<String> getDisabled() {
        return this.disabled;
    }

    /**
     * Setter for the home URL.
     *
     * @param homeURL the home URL to pass and set
     */
    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    /**
     * Getter for the home URL.
     *
     * @return the home URL
     */
    public String getHomeURL() {
        return this.homeURL;
    }

    /**
     * Setter for the status.
     *
     * @param status the status
     */
    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Getter for the status.
     *
     * @return the status
     */
    public String getStatus() {
        return this.status;
    }

    /**
     * Setter for the name.
     *
     * @param name the user's name to set to
     */
    public void setName(String name) {

        this.name = name;
    }

    /**
     * Getter for the name.
     *
     * @return the name
     */
    public String getName() {

        return this.name;
    }

    /**
     * Setter for the date.
     *
     * @param date the date to set
     */
    public void setDate(String date) {
        this.date = date;
    }
    /**
     * Getter for the date.
     *
     * @return the date
     */
    public String getDate() {
        return this.date;
    }


    /**
     * Set the ticket.
     *
     * @param ticket the ticket to set.
     */
    public void setTicket(String ticket){
        this.ticket = ticket;
    }

    /**
     * Get the ticket.
     *
     * @return the ticket.
     */
    public String getTicket() {
        return this.ticket;
    }
}
