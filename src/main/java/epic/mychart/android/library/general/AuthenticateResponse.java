package epic.mychart.android.library.general;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.authentication.models.SessionTicket;
import com.brivitra.patientengagement.authentication.models.TicketEncryptionMethod;

import epic.mychart.android.library.custominterfaces.XmlDeserializable;
import epic.mychart.android.library.utilities.TextUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A response from the server from an authentication request.
 */
public class AuthenticateResponse implements XmlDeserializable, Parcelable {
    private String ticket;
    private String name;
    private String homeURL;
    /**
     * Defaults to true when the response has no IsPatient element.
     */
    private boolean isPatient = true;
    private String accountID;
    private ResultCode status;

    @SuppressWarnings("unused")
    public enum TermsConditionsEnum {
        NewTerms, UpdatedTerms, ProxyDisclaimerOnly, None
    }

    private String showTermsConditions;
    private HashSet<String> disabled;
    private HashSet<String> enabled;
    /**
     * Both timeouts are stored in milliseconds. The server sends minutes, and parse converts them.
     */
    private long ticketTimeout;         //Time in milliseconds
    private long deviceTimeout;         //Time in milliseconds
    private boolean isReadOnly;
    private boolean isAdmitted;
    /**
     * These are bit masks. Test a flag against the matching AvailableXXXXFeatures value.
     */
    private long available2012Features;
    private long available2013Features;
    private long available2014Features;
    private boolean allowRxRefill;

    /**
     * Create an empty AuthenticateResponse for parsing.
     */
    public AuthenticateResponse() {
    }

    /**
     * Fields are read in exactly the order writeToParcel writes them. A change to either method
     * must be mirrored in the other, or values land in the wrong fields. The status and the
     * encryption method travel as enum names and come back through valueOf, so renaming a constant
     * breaks reading a parcel written under the old name.
     */
    @SuppressWarnings("unchecked")
    public AuthenticateResponse(Parcel in) {
        disabled = (HashSet<String>) in.readSerializable();
        enabled = (HashSet<String>) in.readSerializable();
        accountID = in.readString();
        homeURL = in.readString();
        name = in.readString();
        showTermsConditions = in.readString();
        status = ResultCode.valueOf(in.readString());
        ticket = in.readString();
        ticketTimeout = in.readLong();
        deviceTimeout = in.readLong();
        available2012Features = in.readLong();
        available2013Features = in.readLong();
        available2014Features = in.readLong();
        setSelectedEncryptionMethod(TicketEncryptionMethod.valueOf(in.readString()));
        // The four booleans travel as one array in a fixed index order: patient, read-only,
        // admitted, Rx refill.
        boolean[] boolArray = new boolean[4];
        in.readBooleanArray(boolArray);
        isPatient = boolArray[0];
        isReadOnly = boolArray[1];
        isAdmitted = boolArray[2];
        allowRxRefill = boolArray[3];
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(disabled);
        dest.writeSerializable(enabled);
        dest.writeString(accountID);
        dest.writeString(homeURL);
        dest.writeString(name);
        dest.writeString(showTermsConditions);
        // The status and the selected encryption method must be non-null here, because toString is
        // called on each.
        dest.writeString(status.toString());
        dest.writeString(ticket);
        dest.writeLong(ticketTimeout);
        dest.writeLong(deviceTimeout);
        dest.writeLong(available2012Features);
        dest.writeLong(available2013Features);
        dest.writeLong(available2014Features);
        dest.writeString(getSelectedEncryptionMethod().toString());
        // This index order must match the one the Parcel constructor reads.
        boolean[] boolArray = new boolean[] { isPatient, isReadOnly, isAdmitted, allowRxRefill};
        dest.writeBooleanArray(boolArray);
    }

    public static final Parcelable.Creator<AuthenticateResponse> CREATOR = new Parcelable.Creator<AuthenticateResponse>() {
        @Override
        public AuthenticateResponse createFromParcel(Parcel source) {
            return new AuthenticateResponse(source);
        }

        @Override
        public AuthenticateResponse[] newArray(int size) {
            return new AuthenticateResponse[size];
        }
    };


    /**
     * An enum representing the status results of an authentication request to the server.
     */
    public enum ResultCode {
        Success,
        Failed,
        PasswordExpired,
        LoginInactive,
        LoginDeleted,
        LoginExpired,
        UnauthorizedWebsite,
        NonHomeAccess,
        ReHomeOrMergeInProgress,
        RemotelyAuthorized,
        RemoteAuthorizationFailed,
        RemoteProxyLogin,
        RemoteProxySelfLogin,
        PointerMisMatch,
        ProxyOnly,
        MaxAttemptsExceeded,
        RedirectToHome,
        LoginServerError,
        AppVersionTooLow,
        NoResponse,
        NoStatus,
        Unknown,
        NoAccess,
        ReadOnly, InternalError,


        /**
         * The call was not made in a secure way.
         */
        NotSecure,
        LibraryExpire
    }

    /**
     * The status of a two-factor authentication request.
     */
    public enum Status {
        Success,
        Failed
    }

    /**
     * Features the server grants with an authentication.
     */
    public enum AuthFeature {
        AutoWaitList
    }

    /**
     * Each constant is a bit in the matching available-features value. For example, Billing is
     * present when (getAvailable2012Features() & Billing.getValue()) != 0.
     */
    public enum Available2012Features {
        Billing(0x01);

        long value;

        Available2012Features(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum Available2013Features {
        HealthAdvisories(0x01);

        long value;

        Available2013Features(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    public enum Available2014Features {
        CustomFeatures(0x01);

        long value;

        Available2014Features(long value) {
            this.value = value;
        }

        public long getValue() {
            return value;
        }
    }

    private TicketEncryptionMethod selectedEncryptionMethod;

    @Override
    public void parse(XmlPullParser parser, String endElement) throws XmlPullParserException, IOException {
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
                } else if (name.equalsIgnoreCase("DisabledFeatures")) {
                    disabled = new HashSet<>();
                    parseFeatures(parser, eventType, disabled, "DisabledFeatures");
                } else if (name.equalsIgnoreCase("AllowRxRefill")) {
                    allowRxRefill = Boolean.parseBoolean(parser.nextText());
                } else if (name.equalsIgnoreCase("AccountID")) {
                    accountID = parser.nextText();
                } else if (name.equalsIgnoreCase("HomeURL")) {
                    homeURL = parser.nextText();
                } else if (name.equalsIgnoreCase("name")) {
                    this.name = parser.nextText();
                } else if (name.equalsIgnoreCase("status")) {
                    try {
                        // An empty or missing status becomes NoStatus. A name that matches no
                        // constant (valueOf is case-sensitive), or any read error, becomes
                        // Unknown.
                        String statusStr = parser.nextText();
                        this.status = ResultCode.valueOf(TextUtil.isNullOrEmpty(statusStr) ? ResultCode.NoStatus.toString() : statusStr);
                    } catch (Exception e) {
                        this.status = ResultCode.Unknown;
                    }
                } else if (name.equalsIgnoreCase("ticket")) {
                    this.ticket = parser.nextText();
                } else if (name.equalsIgnoreCase("IsPatient")) {
                    isPatient = Boolean.parseBoolean(parser.nextText());
                } else if (name.equalsIgnoreCase("ShowTerms")) {
                    this.showTermsConditions = parser.nextText();
                } else if (name.equalsIgnoreCase("DeviceTimeout")) {
                    try {
                        // The server sends minutes: "20" becomes 20 * 60 * 1000 = 1,200,000 ms. A
                        // non-numeric value leaves the previous value, which is 0 unless set
                        // earlier.
                        deviceTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                    } catch (NumberFormatException e) {
                        //do nothing
                    }
                } else if (name.equalsIgnoreCase("TicketTimeout")) {
                    try {
                        ticketTimeout = Long.parseLong(parser.nextText()) * 60 * 1000;
                    } catch (NumberFormatException e) {
                        //do nothing
                    }
                } else if (name.equalsIgnoreCase("ReadOnlyServer")) {
                    try {
                        // parseBoolean gives true only for "true" in any letter case. Any other
                        // text, including empty, gives false.
                        setReadOnly(Boolean.parseBoolean(parser.nextText()));
                    } catch (Exception e) {
                        setReadOnly(false);
                    }
                } else if (name.equalsIgnoreCase("IsAdmitted")) {
                    isAdmitted = Boolean.parseBoolean(parser.nextText());
                } else if (name.equalsIgnoreCase("Available2012Features")) {
                    // A non-numeric value here throws NumberFormatException out of parse.
                    setAvailable2012Features(Long.parseLong(parser.nextText()));
                } else if (name.equalsIgnoreCase("Available2013Features")) {
                    setAvailable2013Features(Long.parseLong(parser.nextText()));
                } else if (name.equalsIgnoreCase("Available2014Features")) {
                    setAvailable2014Features(Long.parseLong(parser.nextText()));
                } else if (name.equalsIgnoreCase("Method")) {
                    try {
                        String methodString = parser.nextText();
                        // Empty text is read as method 0. A non-numeric value, or any other
                        // failure, keeps the previously selected method.
                        int method = Integer.parseInt(TextUtil.isNullOrEmpty(methodString) ? "0" : methodString);
                        setSelectedEncryptionMethod(TicketEncryptionMethod.Companion.getEnum(method));
                    } catch (Exception e) {
                        //Leave the encryption method unchanged
                    }
                }
            }
            eventType = parser.next();
        }
    }

    /**
     * Encrypt the security ticket for this response according to the type.
     */
    public void encryptTicket() {
        // This replaces the ticket with its encrypted form, so calling it twice encrypts the
        // already-encrypted value again.
        String token = new SessionTicket(getTicket(), getSelectedEncryptionMethod()).getValue();
        this.setTicket(token);
    }

    private int parseFeatures(XmlPullParser parser, int eventType, Set<String> feature, String endTag) throws XmlPullParserException, IOException {
        // Returns whatever XmlUtils.readStrings returns.
        return XmlUtils.readStrings(parser, eventType, feature, endTag);
    }

    @Override
    public String toString() {
        // Both feature sets must be non-null; only parse and the setters assign them. The ticket
        // appears in the output.
        String output = "<AuthenticateResponse>";
        output = output + "<AccountID>" + accountID + "</AccountID>";
        output = output + "<FeatureInformation>";
        output = output + "<DisabledFeatures>";
        for (String entry : disabled) {
            output = output + "<string>" + entry + "</string>";
        }
        output = output + "</DisabledFeatures>";
        output = output + "<EnabledFeatures>";
        for (String entry : enabled) {
            output = output + "<string>" + entry + "</string>";
        }
        output = output + "</EnabledFeatures>";
        output = output + "<AllowRxRefill>" + allowRxRefill + "</AllowRxRefill>";
        output = output + "</FeatureInformation>";
        output = output + "<HomeURL>" + homeURL + "</HomeURL>";
        output = output + "<IsPatient>" + Boolean.toString(isPatient) + "</IsPatient>";
        output = output + "<Name>" + name + "</Name>";
        output = output + "<Status>" + status + "</Status>";
        output = output + "<Ticket>" + ticket + "</Ticket>";
        output = output + "<TicketTimeout>" + ticketTimeout + "</TicketTimeout>";
        output = output + "<DeviceTimeout>" + deviceTimeout + "</DeviceTimeout>";
        output = output + "<IsAdmitted>" + Boolean.toString(isAdmitted) + "</IsAdmitted>";
        output = output + "</AuthenticateResponse>";
        return output;
    }
    /**
     * Setters
     *
     * @param accountID The account ID to set.
     */
    public void setAccountID(String accountID) {
        this.accountID = accountID;
    }

    /**
     * Getters
     *
     * @return the account ID.
     */
    public String getAccountID() {
        // Never returns null: a missing account ID reads as an empty string.
        return this.accountID != null ? this.accountID : "";
    }


    /**
     * Setters
     *
     * @param enabled The enabled features to set.
     */
    public void setEnabled(HashSet<String> enabled) {
        this.enabled = enabled;
    }

    /**
     * Getters
     *
     * @return the enabled features.
     */
    public Set<String> getEnabled() {
        // Returns the stored set itself, not a copy, so caller changes alter this response. It is
        // null until a feature element is parsed or set.
        return enabled;
    }


    /**
     * Setters
     *
     * @param disabled The disabled featured to set.
     */
    public void setDisabled(HashSet<String> disabled) {
        this.disabled = disabled;
    }

    /**
     * Getters
     *
     * @return the disabled features.
     */
    public Set<String> getDisabled() {
        return disabled;
    }


    /**
     * Setters
     *
     * @param homeURL The Home URL to set.
     */
    public void setHomeURL(String homeURL) {
        this.homeURL = homeURL;
    }

    /**
     * Getters
     *
     * @return the Home URL.
     */
    public String getHomeURL() {
        return this.homeURL;
    }


    /**
     * Setters
     *
     * @param status The status to set.
     */
    public void setStatus(ResultCode status) {
        this.status = status;
    }

    /**
     * Getters
     *
     * @return the status.
     */
    public ResultCode getStatus() {
        return this.status;
    }


    /**
     * Setters
     *
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Getters
     *
     * @return the name.
     */
    public String getName() {
        return this.name;
    }


    /**
     * Setters
     *
     * @param ticket The ticket to set.
     */
    public void setTicket(String ticket) {
        this.ticket = ticket;
    }

    /**
     * Getters
     *
     * @return the ticket.
     */
    public String getTicket() {
        return this.ticket;
    }


    /**
     * Getters
     *
     * @return the type of terms and conditions that the user needs to agree to.
     */
    public String getShowTermsConditions() {
        return this.showTermsConditions;
    }

    /**
     * Get whether the access is to a patient.
     *
     * @return True if the access is to a patient.
     */
    public boolean isPatient() {
        return this.isPatient;
    }

    /**
     * Get the ticket timeout, in milliseconds
     *
     * @return long          - The timeout
     */
    public long getTicketTimeout() {
        return ticketTimeout;
    }




    /**
     * Get the device timeout, in milliseconds
     *
     * @return long          - The timeout
     */
    public long getDeviceTimeout() {
        return deviceTimeout;
    }

    /**
     * Set whether the server is read only.
     *
     * @param isReadOnly Whether the server is read only.
     */
    public void setReadOnly(boolean isReadOnly) {
        this.isReadOnly = isReadOnly;
    }

    /**
     * Get whether the server is read only.
     *
     * @return True if the server is read only.
     */
    public boolean isReadOnly() {
        return this.isReadOnly;
    }

    /**
     * Get whether the user is admitted at this time
     *
     * @return boolean  - True if the user is admitted
     */
    public boolean isAdmitted() {
        return isAdmitted;
    }



    /**
     * Mutator to set the user's admitted status
     *
     * @param isAdmitted boolean - True if the user is admitted
     */
    public void setAdmitted(boolean isAdmitted) {
        this.isAdmitted = isAdmitted;
    }

    public boolean isAllowRxRefill() {
        return allowRxRefill;
    }

    public void setAllowRxRefill(boolean allowRxRefill) {
        this.allowRxRefill = allowRxRefill;
    }

    /**
     * Get the available 2012 features.
     *
     * @return The available 2012 features.
     * @see Available2012Features
     */
    public long getAvailable2012Features() {
        return available2012Features;
    }

    /**
     * Set the available 2012 features.
     *
     * @param available2012Features The available 2012 features.
     * @see Available2012Features
     */
    private void setAvailable2012Features(long available2012Features) {
        this.available2012Features = available2012Features;
    }

    /**
     * Get the available 2013 features.
     *
     * @return The available 2013 features.
     * @see Available2013Features
     */
    public long getAvailable2013Features() {
        return available2013Features;
    }

    /**
     * Get the available 2014 features.
     *
     * @return The available 2014 features.
     * @see Available2014Features
     */
    public long getAvailable2014Features() {return available2014Features;}

    /**
     * Set the available 2013 features.
     *
     * @param available2013Features The available 2013 features.
     * @see Available2013Features
     */
    private void setAvailable2013Features(long available2013Features) {
        this.available2013Features = available2013Features;
    }

    private void setAvailable2014Features(long available2014Features) {
        this.available2014Features = available2014Features;
    }

    public TicketEncryptionMethod getSelectedEncryptionMethod() {
        return selectedEncryptionMethod;
    }

    public void setSelectedEncryptionMethod(TicketEncryptionMethod selectedEncryptionMethod) {
        this.selectedEncryptionMethod = selectedEncryptionMethod;
    }
}
