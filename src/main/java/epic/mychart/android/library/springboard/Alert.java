package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import epic.mychart.android.library.appointments.AppointmentsActivity;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.device.DeviceManager;
import epic.mychart.android.library.general.PatientAccess;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.webapp.WebAppChecks;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An object representing a single launchpad alert.
 */
public class Alert implements IParcelable
{
    private int count;
    private String key;
    private AlertType type;
    private String typeValue;
    /**
     * This initializer also runs before the Parcel constructor and the factories, and both
     * overwrite it.
     */
    private int patientIndex = AppSettings.getDefaultPatientIndex();
    private final WPAlertInfo info;
    private boolean persistent = false;
    private int priority = 0;

    public Alert()
    {
        info = new WPAlertInfo();
    }

    /**
     * Creates an Alert object for push notification registration.
     */
    public static Alert createPushNotificationRegistrationAlert()
    {
        Alert alert = new Alert();
        alert.count = 1;
        // A fixed key means every alert built here shares the same key.
        alert.key = ".springboard.alert.Alert#makePushNotificationRegistrationAlert()";
        alert.type = AlertType.PUSH_NOTIFICATION_REGISTRATION;
        alert.patientIndex = 0;
        // Integer.MAX_VALUE is the largest priority an alert can carry. Parsed alerts take their
        // priority from the server value.
        alert.priority = Integer.MAX_VALUE;
        return alert;
    }

    /**
     * Creates a web-only Alert object for the given proxy accounts.
     * @param context Context to retrieve string values.
     * @param proxyPatientNames List of proxy accounts the alert will display.
     * @return The JumpToWeb alert.
     */
    public static Alert createJumpToWebAlert(Context context, List<String> proxyPatientNames)
    {
        Alert alert = new Alert();
        // -1 is not a real patient index, and it is passed unchanged to getPatientAccess in
        // getDisplayText and to the intent extra in createIntent.
        alert.setPatientIndex(-1);
        alert.count = 1;
        alert.key = ".springboard.alert.Alert#makeJumpToWebAlert()";
        alert.type = AlertType.WEB_ONLY;
        // Integer.MIN_VALUE is the smallest priority an alert can carry.
        alert.priority = Integer.MIN_VALUE;
        // The count is stored as decimal text, so three proxy names give "3".
        Integer patientCount = proxyPatientNames.size();
        alert.info.setValue(WPAlertInfo.InfoKey.APP_WEBONLY_PATIENT_COUNT, patientCount.toString());
        String namesString = StringUtil.joinNames(context, proxyPatientNames);
        alert.info.setValue(WPAlertInfo.InfoKey.APP_WEBONLY_PATIENT_NAMES, namesString);
        return alert;
    }

    /**
     * Creates an Alert object that will display a proxy access expiration date for a given patient.
     * @param patientIndex This patient index.
     * @param expirationDateFormatted The pre-formatted date to describe the date the access expires.
     * @return The Access Expiration alert.
     */
    public static Alert createAccessExpirationAlert(int patientIndex, String expirationDateFormatted)
    {
        Alert alert = new Alert();
        alert.setPatientIndex(patientIndex);
        alert.count = 1;
        alert.key = ".springboard.alert.Alert#makeAccessExpirationAlert()";
        alert.type = AlertType.PROXY_ACCESS_EXPIRATION;
        alert.priority = Integer.MIN_VALUE;
        alert.info.setValue(WPAlertInfo.InfoKey.APP_FORMATTED_DATE, expirationDateFormatted);
        return alert;
    }

    @Override
    public void parse(XmlPullParser xpp, String nodeName) throws XmlPullParserException, IOException
    {
        String name;
        for (int evt = xpp.next(); ResponseParser.isInElement(xpp, evt, nodeName); evt = xpp.next())
        {
            switch (evt)
            {
                case XmlPullParser.START_TAG:
                    name = ResponseParser.currentName(xpp);
                    switch (name.toLowerCase(Locale.US))
                    {
                        case "count":
                            String countStr = xpp.nextText();
                            // Empty or missing text gives 0, and a count of 0 makes shouldShow()
                            // return false. Non-numeric text throws NumberFormatException and ends
                            // the parse.
                            count = countStr == null || countStr.length() == 0 ? 0 : Integer.parseInt(countStr);
                            break;
                        case "key":
                            key = xpp.nextText();
                            break;
                        case "type":
                            String namespace = xpp.getNamespace();
                            typeValue = xpp.nextText();

                            // The 2010 service sends type names; other services send numeric codes.
                            if (namespace.equals(ResponseParser.namespaceOf(ServiceRequest.ServiceType.MyChart_2010_Service)))
                            {
                                // The 2010 namespace is compared with equals on the element's
                                // namespace, so an element with no namespace takes the numeric
                                // branch below.
                                type = AlertType.fromName(typeValue);
                            }
                            else
                            {
                                // A non-numeric code throws NumberFormatException here.
                                int typeInt = Integer.valueOf(typeValue);
                                type = AlertType.fromCode(typeInt);
                            }
                            break;
                        case "patientindex":
                            String patientIndex = xpp.nextText();
                            // Unparseable text falls back to the default patient index and does
                            // not throw.
                            this.patientIndex = StringUtil.parseIntOrDefault(patientIndex, AppSettings.getDefaultPatientIndex());
                            break;
                        case "options":
                            info.parse(xpp, "Options");
                            break;
                        case "ispersistent":
                            // Only "true", in any case, gives true. Any other text gives false.
                            persistent = Boolean.valueOf(xpp.nextText());
                            break;
                        case "priority":
                            // Non-numeric or missing text throws NumberFormatException.
                            priority = Integer.valueOf(xpp.nextText());
                            break;
                    }
            }
        }
    }

    /**
     * Every read must match writeToParcel's order and types exactly.
     */
    public Alert(Parcel in)
    {
        count = in.readInt();
        key = in.readString();
        // The type travels by enum name, so valueOf throws if the name is not an AlertType
        // constant.
        type = AlertType.valueOf(in.readString());
        typeValue = in.readString();
        patientIndex = in.readInt();
        info = in.readParcelable(WPAlertInfo.class.getClassLoader());
        persistent = in.readByte() != 0;
        priority = in.readInt();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(count);
        dest.writeString(key);
        // type.name() requires type to be set. An Alert whose type was never parsed or assigned
        // cannot be written.
        dest.writeString(type.name());
        dest.writeString(typeValue);
        dest.writeInt(patientIndex);
        dest.writeParcelable(info, flags);
        dest.writeByte((byte) (persistent ? 1 : 0));
        dest.writeInt(priority);
    }

    public static final Creator<Alert> CREATOR = new Creator<Alert>()
    {
        @Override
        public Alert createFromParcel(Parcel in)
        {
            return new Alert(in);
        }

        @Override
        public Alert[] newArray(int size)
        {
            return new Alert[size];
        }
    };

    /**
     * Gets the number of items referred to by this alert.
     * @return The number of items referred to by this alert.
     */
    public int getCount()
    {
        return count;
    }

    /**
     * Gets the alert type.
     * @return the alert type.
     */
    public AlertType getType()
    {
        return type;
    }

    /**
     * Gets the alert type value that corresponds to the alert type.
     * @return the alert type value.
     */
    public String getTypeValue()
    {
        return typeValue;
    }

    /**
     * Gets the display text for this alert.
     * @param context The context to retrieve the string values from.
     * @return The alert display text.
     */
    public String getDisplayText(Context context)
    {
        PatientAccess patient = AppSettings.getPatientAccess(getPatientIndex());
        return type.getDisplayText(context, patient, this);
    }

    /**
     * Gets the index of the patient being alerted on.
     * @return the patient index.
     */
    public int getPatientIndex()
    {
        return patientIndex;
    }

    /**
     * Sets the index of the patient being alerted on.
     * @param patientIndex The index of the patient being alerted on
     */
    public void setPatientIndex(int patientIndex)
    {
        this.patientIndex = patientIndex;
    }

    /**
     * Creates the appropriate intent for this alert type.
     * @param context Context to build the intent from.
     * @return the alert intent.
     */
    public Intent createIntent(Context context)
    {
        Intent intent = type.createIntent(context, this);

        if (intent != null)
        {
            // The extra is added only when the type produced an intent. A null intent is returned
            // as is.
            intent.putExtra("PostLoginMyChartActivity#patientIndex", patientIndex);
        }

        return intent;
    }

    /**
     * Gets the alert information
     * @return the alert information object.
     */
    public WPAlertInfo getInfo()
    {
        return info;
    }

    /**
     * Evaluates the type-specific rule for this alert; alerts with a count of zero always yield false.
     */
    public boolean shouldShow()
    {
        boolean shouldShow;
        switch (getType())
        {
            case PROXY_ACCESS_EXPIRATION:
            case AUTO_WAITLIST_OFFER:
            case EXPIRED_AUTO_WAITIST_OFFER:
            case HEALTH_REMINDERS:
            case WEB_ONLY:
            case NEW_INPATIENT_LAB:
            case NEW_LABS:
            case NEW_MESSAGE:
            case NEW_OUTPATIENT_LAB:
            case PAPERLESS_SIGNUP:
            case PUSH_NOTIFICATION_REGISTRATION:
            case RX_REFILL_DELIVERED:
            case RX_REFILL_DUE:
            case RX_REFILL_READY:
            case RX_REFILL_READY_FOR_PICKUP:
            case TELEMEDICINE:
            case UPCOMING_APPOINTMENT:
            case VISIT_SUMMARY:
                shouldShow = true;
                break;
            case UPDATE_NOTIFICATION_PREFERENCES:
                // Shown only when push notifications are neither enabled nor registered.
                shouldShow = !DeviceManager.isPushNotificationEnabled() && !DeviceManager.isPushNotificationRegistered();
                break;
            case SCHEDULING_TICKET:
                // Hidden only when the web app is enabled and the schedule type is WEB.
                shouldShow = !WebAppChecks.isWebAppEnabled() || AppSettings.getScheduleType() != AppointmentsActivity.ScheduleType.WEB;
                break;
            case QUESTIONNAIRE_REMINDER:
                shouldShow = !WebAppChecks.isWebAppEnabled();
                break;
            case BILLING_BALANCE_DUE:
            case NEW_BILLING_STATEMENT:
                shouldShow = AppSettings.hasBalanceDue(getPatientIndex());
                break;
            default:
                // Types not listed above are shown by default.
                shouldShow = true;
                break;
        }

        // A count of zero forces false, even for the types that are set to true above.
        return shouldShow && getCount() != 0;
    }

    /**
     * Gets whether the alert is a billing alert.
     * @return true if the alert is a billing alert; false otherwise.
     */
    public boolean isBillingAlert()
    {
        switch (getType())
        {
            case BILLING_AUTOPAY_ERROR:
            case NEW_BILLING_LETTER:
            case NEW_INSURANCE_INVOICE:
            case BILLING_BALANCE_DUE:
            case NEW_BILLING_STATEMENT:
            // PAPERLESS_SIGNUP counts as billing here, but shouldShow() treats it apart from the
            // two balance-based billing types.
            case PAPERLESS_SIGNUP:
                return true;
            default:
                return false;
        }
    }
}
