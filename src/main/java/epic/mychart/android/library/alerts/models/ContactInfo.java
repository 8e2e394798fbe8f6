package epic.mychart.android.library.alerts.models;

/**
 * The patient's contact details an alert asks to confirm: e-mail address and phone number.
 */
public class ContactInfo {
    private final String email;
    private final String phoneNumber;

    public ContactInfo(String email, String phoneNumber) {
        this.email = email;
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }
}
