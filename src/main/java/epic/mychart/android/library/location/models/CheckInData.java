package epic.mychart.android.library.location.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.StringUtils;

import epic.mychart.android.library.api.enums.WPAPIAppointmentSelfArrivalMechanism;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.Date;

/**
 * A model object for a check in, used to keep track of the currently monitored appointment.
 */
public class CheckInData implements Parcelable {

    private Date checkInTime;
    private String checkInId;
    private WPPatient person;
    private boolean bluetoothBeacons;
    private boolean userInitiated;
    private boolean geolocationEnabled;
    private boolean locationValid;
    private MonitoredForArrivalAppointment monitoredAppointment;

    public CheckInData() { }

    /**
     * Model object to track check in data.
     *
     * @param checkInId                      ID of this check in.
     * @param geolocationEnabled             True if geolocation is enabled.
     * @param checkInTime                    Date of the check in.
     * @param person                         The person being monitored for appointment arrivals.
     * @param isBluetoothPresent             True if bluetooth beacons are used.
     * @param notificationsOn                True if the arrival is user initiated.
     * @param locationValid                  True if the location is valid.
     * @param monitoredForArrivalAppointment The appointment monitored for arrival.
     */
    public CheckInData(String checkInId, boolean geolocationEnabled, Date checkInTime, WPPatient person,
                       boolean isBluetoothPresent, boolean notificationsOn, boolean locationValid,
                       MonitoredForArrivalAppointment monitoredForArrivalAppointment) {
        this.checkInId = checkInId;
        this.geolocationEnabled = geolocationEnabled;
        this.checkInTime = checkInTime;
        this.person = person;
        this.bluetoothBeacons = isBluetoothPresent;
        this.userInitiated = notificationsOn;
        this.locationValid = locationValid;
        this.monitoredAppointment = monitoredForArrivalAppointment;
    }

    /**
     * @return Self arrival tracked with this check in instance.
     */
    public MonitoredForArrivalAppointment getMonitoredAppointment() {
        return monitoredAppointment;
    }

    /**
     * @return Check in ID used to identify this check in.
     */
    public String getCheckInId() {
        return checkInId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * @return Time of the check in.
     */
    public Date getCheckInTime() {
        return checkInTime;
    }

    /**
     * @return Person being tracked for self arrival.
     */
    public WPPatient getPerson() {
        return person;
    }

    /**
     * @return The way this arrival was triggered.
     */
    public WPAPIAppointmentSelfArrivalMechanism getSelfArrivalMechanism() {
        // Bluetooth beacons take precedence over user initiation. Geolocation is the fallback when
        // neither flag is set, whatever geolocationEnabled holds.
        if (isBluetoothBeacons()) {
            return WPAPIAppointmentSelfArrivalMechanism.BLUETOOTH_BEACONS;
        } else if (isUserInitiated()) {
            return WPAPIAppointmentSelfArrivalMechanism.USER_INITIATED;
        } else {
            return WPAPIAppointmentSelfArrivalMechanism.GEOLOCATION;
        }
    }

    public boolean isBluetoothBeacons() {
        return bluetoothBeacons;
    }

    public boolean isUserInitiated() {
        return userInitiated;
    }

    /**
     * A false stored flag always gives false. A true flag gives true only with an appointment
     * whose latitude and longitude are both non-empty.
     */
    public boolean isLocationValid() {
        // Not valid unless the monitored appointment has both location values
        if (this.locationValid
                && (this.getMonitoredAppointment() == null
                || TextUtil.isNullOrEmpty(this.getMonitoredAppointment().getLatitude())
                || TextUtil.isNullOrEmpty(this.getMonitoredAppointment().getLongitude()))) {
            return false;
        }
        return locationValid;
    }

    public static final Creator<CheckInData> CREATOR = new Creator<CheckInData>() {
        @Override
        public CheckInData createFromParcel(Parcel in) {
            return new CheckInData(in);
        }

        @Override
        public CheckInData[] newArray(int size) {
            return new CheckInData[size];
        }
    };

    /**
     * Reads must follow the write order: ID, time, account ID, four flags, appointment ID. If the
     * account ID matches no WPPatient, the person stays null; the flags and appointment are still
     * read.
     */
    private CheckInData(Parcel in) {
        this.checkInId = in.readString();
        this.checkInTime = (Date) in.readSerializable();

        // Find the WPPatient for this ID
        IPEPerson currentPerson = WPUser.findPersonById(in.readString());
        if (currentPerson instanceof WPPatient) {
            this.person = (WPPatient) currentPerson;
        }

        // Index order is beacons, locationValid, userInitiated, geolocationEnabled. This
        // differs from the field order and must match the array in writeToParcel.
        boolean[] booleans = new boolean[4];
        in.readBooleanArray(booleans);

        this.bluetoothBeacons = booleans[0];
        this.locationValid = booleans[1];
        this.userInitiated = booleans[2];
        this.geolocationEnabled = booleans[3];

        // Only the appointment ID crosses the parcel. Any other appointment data is not
        // written.
        String monitoredAppointmentId = in.readString();
        if (StringUtils.isNullOrWhiteSpace(monitoredAppointmentId)) {
            // No appointment to monitor without a valid appointment ID.
            this.monitoredAppointment = null;
            return;
        }

        // Save a model object for this appointment to monitor for arrival.
        MonitoredForArrivalAppointment monitoredAppointment = new MonitoredForArrivalAppointment(monitoredAppointmentId);
        this.monitoredAppointment = monitoredAppointment;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.checkInId);
        parcel.writeSerializable(this.checkInTime);
        // person must be set before parceling, because its accountId is read without a null check.
        parcel.writeString(this.person.accountId);
        parcel.writeBooleanArray(new boolean[]{this.bluetoothBeacons, this.locationValid, this.userInitiated, this.geolocationEnabled});

        if (this.monitoredAppointment != null) {
            parcel.writeString(this.monitoredAppointment.getAppointmentId());
        } else {
            // The empty string marks "no appointment". The read side turns empty or
            // whitespace-only IDs back into a null appointment.
            parcel.writeString("");
        }

    }
}
