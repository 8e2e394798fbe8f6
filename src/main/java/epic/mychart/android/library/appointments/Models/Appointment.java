/*
 * Holds one appointment, filled either from a server XML element by parse or from an Android
 * Parcel, and read by screens through getters that derive display values. parse walks the
 * element's children once. It matches each lowercased local name to a field, fills nested objects
 * and lists or replaces them, and hands unmatched names to parseOtherElement. writeToParcel and
 * the Parcel constructor must move the same values in the same order, including a fixed-length
 * boolean array and dates stored as longs. Several getters combine state: time zone, primary
 * provider and department fall back on each other and keep the result in a field, while e-check-in
 * status, titles, locations and additional actions are gathered from the nested component
 * appointments. Nested enums map integer codes to named states, each with its own fallback for
 * codes it does not know.
 */
package epic.mychart.android.library.appointments.Models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.brivitra.patientengagement.authentication.login.models.EpicServicesAvailable2019;
import com.brivitra.patientengagement.authentication.login.models.MyChartPerson;
import com.brivitra.patientengagement.core.utilities.ListUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.todo.models.EVisit;
import com.google.android.gms.maps.model.LatLng;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.Copay;
import epic.mychart.android.library.appointments.DisplayManagers.AppointmentDisplayManager;
import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.Category;
import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.general.CustomStrings;
import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.WPDepartment;
import epic.mychart.android.library.sharedmodel.OrganizationInfo;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.springboard.CustomFeature;
import epic.mychart.android.library.utilities.AuditLogger;
import epic.mychart.android.library.utilities.CustomAsyncTask;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.XmlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Two ways in, parse and the Parcel constructor, lead to the same fields. Equality rests on
 * organization id, CSN and date text rather than on the whole state.
 */
public class Appointment implements IParcelable {

    /**
     * Each instance is rebuilt through the Parcel constructor. The same creator is handed to
     * readTypedList for componentAppointments, so every nested component comes back as a plain
     * Appointment, whatever class wrote it.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel parcel) {
            return new Appointment(parcel);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /*
     * Nested types
     */

    //Appointment checking status
    public enum ArrivalStatus {
        /**
         * These codes arrive from the arrivalstatus element. CHECKEDIN is the one state that makes
         * needsAdditionalSteps ignore the server's flag.
         */
        DEFAULT(0),
        SIGNEDIN(1),
        CHECKEDIN(2),
        EDARRIVED(3);

        private int _value;

        ArrivalStatus(int value) {
            _value = value;
        }

        /**
         * Searches the constants for the code and returns DEFAULT for any number that matches
         * none, negatives included. parse also uses DEFAULT when the text is not numeric.
         */
        public static ArrivalStatus valueOf(int value){
            for (ArrivalStatus arrivalStatus : ArrivalStatus.values()) {
                if (arrivalStatus.getValue() == value) {
                    return arrivalStatus;
                }
            }

            return DEFAULT;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * parse sets this from a boolean element: "true" in any letter case gives YES, and any other
     * text gives NO. UNKNOWN stands for a value that was never set, and getArrivalAllowedStatus
     * reports a null field as UNKNOWN.
     */
    public enum ArrivalAllowedStatus {
        UNKNOWN(0),
        NO(1),
        YES(2);

        private int _value;

        ArrivalAllowedStatus(int value) { _value = value;
        }

        /**
         * A code that matches no constant falls back to UNKNOWN.
         */
        public static ArrivalAllowedStatus valueOf(int value) {
            for (ArrivalAllowedStatus visitCategory : ArrivalAllowedStatus.values()) {
                if (visitCategory.getValue() == value) {
                    return visitCategory;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return _value;
        }
    }
    //Appointment status certain properties
    public enum VisitCategory {
        /**
         * Codes come from the visitcategory element and travel through the parcel as getValue.
         * isAdmissionCategory, isSurgeryVisit, getPatientInstruction and getVisitTitle branch on
         * them.
         */
        Unknown(0),
        UpcomingAppointment(1),
        UpcomingSurgery(2),
        PastAppointment(3),
        PastAdmission(4),
        PastED(5),
        PastSurgery(6),
        UpcomingAdmission(7),
        UpcomingLD(8),
        UpcomingED(9);

        private int _value;

        VisitCategory(int value) {
            _value = value;
        }

        /**
         * Codes outside 0 to 9 map to Unknown, which isSurgeryVisit reads as no category given and
         * so falls back to the isSurgery flag.
         */
        public static VisitCategory valueOf(int value) {
            for (VisitCategory visitCategory : VisitCategory.values()) {
                if (visitCategory._value == value) {
                    return visitCategory;
                }
            }

            return Unknown;
        }

        public int getValue() {
            return _value;
        }
    }

    /**
     * Indicates the mode of the visit.
     */
    public enum VisitMode {
        /**
         * isVirtual counts only Video and Telephone. shouldSkipNotificationPrompt picks out
         * Telephone, ClinicToClinicVideo and PatientNotPresent.
         */
        Unknown(0),
        InPerson(1),
        Video(2),
        Telephone(3),
        ClinicToClinicVideo(4),
        EVisit(5),
        PatientNotPresent(6);

        private int _value;

        VisitMode(int value) {
            _value = value;
        }

        /**
         * Unlike the sibling enums, this returns null for a code it does not know, so parse can
         * leave visitMode null. A null mode fails every equality test in isVirtual and
         * shouldSkipNotificationPrompt.
         */
        public static VisitMode valueOf(int value) {
            for (VisitMode visitType : VisitMode.values()) {
                if (visitType._value == value) {
                    return visitType;
                }
            }

            return null;
        }

        /**
         * @return The _value
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Indicates the avs type.
     */
    public enum AvsType {
        /**
         * Read from the avstype element and carried through the parcel as getValue. getAvsType
         * returns it unchanged.
         */
        Unknown(0),
        Native(1),
        MobileOptimized(2),
        SinglePDF(3),
        MultiplePDFs(4);

        private int _value;

        AvsType(int value) {
            _value = value;
        }

        /**
         * A code that matches no constant gives Unknown.
         */
        public static AvsType valueOf(int value) {
            for (AvsType type : AvsType.values()) {
                if (type._value == value) {
                    return type;
                }
            }

            return AvsType.Unknown;
        }

        /**
         * @return The _value
         */
        public int getValue() {
            return _value;
        }
    }

    /**
     * Appointment status
     */
    public enum AppointmentConfirmStatus {
        /**
         * The constructor argument is not stored, so this enum has no getValue. The parcel carries
         * the constant's name instead, and getEnum maps the server's digit strings.
         */
        Unknown (0),
        Confirmed(1),
        NotConfirmed(2),
        Removed(3);

        AppointmentConfirmStatus(int value) {
        }

        /**
         * Matches exact strings: null, empty or "0" give Unknown, and "1" to "3" give their
         * constants. Anything else, such as "4" or " 1" with a space, gives null, which
         * setConfirmStatus stores as it is.
         */
        public static AppointmentConfirmStatus getEnum(String value){
            if (StringUtil.isNullOrEmpty(value) || value.equals("0")) {
                return AppointmentConfirmStatus.Unknown;
            }else if (value.equals("1")) {
                return AppointmentConfirmStatus.Confirmed;
            }
            else if (value.equals("2")) {
                return AppointmentConfirmStatus.NotConfirmed;
            }

            else if (value.equals("3")) {
                return AppointmentConfirmStatus.Removed;
            }
            return null;
        }
    }

    //ECheckin indicator statuses
    public enum ECheckInStatus {
        /**
         * There is no code 0, so valueOf(0) yields Unknown. For a parent, getECheckInStatus only
         * ever returns Completed, InProgress, NotStarted or Unknown.
         */
        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int value;

        ECheckInStatus(int value) {
            this.value = value;
        }

        /**
         * Codes that match nothing, 0 included, give Unknown, the same value parse stores for text
         * that is not numeric.
         */
        public static ECheckInStatus valueOf(int status) {
            for (ECheckInStatus echeckInStatus : ECheckInStatus.values()) {
                if (echeckInStatus.getValue() == status) {
                    return echeckInStatus;
                }
            }
            return Unknown;
        }

        public int getValue() {
            return value;
        }
    }

    //Video Visit status
    public enum TelemedicineCannotJoinReason {
        /**
         * NONE (0) and UNDEFINED (-1) are distinct values. UNDEFINED is the field's starting value
         * and the fallback for input that cannot be read or matched.
         */
        NONE(0),
        OUTSIDE_WINDOW(1),
        ECHECK_IN_INCOMPLETE(2),
        CONFERENCE_FULL(3),
        HAS_DENY_JOINING_VISIT_SECURITY_POINT(4),
        RULE_PREVENTING_JOINING_VIDEO_VISIT(5),
        UNDEFINED(-1);

        private int value;

        TelemedicineCannotJoinReason (int value) {
            this.value = value;
        }

        /**
         * Integer.valueOf throws NumberFormatException for null, empty or padded text such as "
         * 2", and each of those gives UNDEFINED. A number that parses but has no constant also
         * ends as UNDEFINED through the int overload.
         */
        public static TelemedicineCannotJoinReason getEnum(String value) {
            try {
                return getEnum(Integer.valueOf(value).intValue());
            } catch (NumberFormatException er){
                return UNDEFINED;
            }
        }

        public static TelemedicineCannotJoinReason getEnum(int value) {
            for (TelemedicineCannotJoinReason val : values()) {
                if (val.value == value) {
                    return val;
                }
            }
            return UNDEFINED;
        }

        public int getValue() {
            return value;
        }
    }

    /*
     * Arguments
     */
    private TimeZone cachedTimeZone;    // Cached time zone
    /**
     * Null until parse meets islocationbasedarrivalallowed or the setter runs.
     * getArrivalAllowedStatus reports null as UNKNOWN.
     */
    private ArrivalAllowedStatus arrivalAllowedStatus;
    private boolean canInviteVideoVisitGuests;
    private String primaryProcedureName;
    /**
     * The count the server sends. getProcedureCount treats zero or less as not given and counts
     * the surgical case procedures instead.
     */
    private int procedureCount;
    private boolean hasECheckInTasks;
    /**
     * Declared raw but holds Appointment objects. It is final, so parse and the Parcel constructor
     * clear it and refill it, and the list handed out by getComponentAppointments sees those later
     * changes.
     */
    private final List componentAppointments = new ArrayList<>(0);    // The contained hierarchy of sub-appointments ("component appointments")
    /**
     * The provider element resets this to one entry. The providers element fills it and adds a
     * placeholder when it comes back empty, so getPrimaryProvider can fall back to index 0.
     */
    private final ArrayList providers = new ArrayList<>(1);   // The alternate providers for this appointment (first is the same as primary provider)
    private final ArrayList historyQuestionnaires = new ArrayList<>(0);
    private final ArrayList questionnaires = new ArrayList<>(0);
    /**
     * Plain strings, read by XmlUtils.readStrings and carried by writeStringList and
     * readStringList.
     */
    private final ArrayList feedbackQuestionnaireLinks = new ArrayList<>(0);
    private final ArrayList eCheckInSteps = new ArrayList<>(0);
    /**
     * Filled only from XML. getVideoVisitInvitedGuests returns this list itself, not a copy.
     */
    private final ArrayList videoVisitInvitedGuests = new ArrayList<>();
    private TelemedicineCannotJoinReason cannotJoinReason = TelemedicineCannotJoinReason.UNDEFINED;
    private VisitMode visitMode = VisitMode.Unknown;
    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;
    /**
     * Image bytes taken from the barcode element. The parcel writes a length and an array even
     * when this is null, so after unparceling a null barcode becomes an empty array.
     */
    private byte[] barcode = null;
    private ArrivalStatus arrivalStatus = ArrivalStatus.DEFAULT;
    /**
     * Holds FeatureDetails items, while contextualFeatures holds a CustomFeature built from each
     * one. setArrivalAdditionalActions rewrites both lists together.
     */
    private List arrivalAdditionalActions = new ArrayList<>();
    private List contextualFeatures = new ArrayList<>();
    /**
     * Strings read from XML. getAllAdditionalActions merges them with those of every component,
     * dropping duplicates.
     */
    private final ArrayList additionalActions = new ArrayList<>();
    /**
     * Starts non-null and is filled in place by the orginfo element. getOrganizationInfoList
     * copies it into orgInfoList when that list is empty, and isExternalOrganization and equals
     * read this field directly.
     */
    private OrganizationInfo organizationInfo = new OrganizationInfo();
    /**
     * May differ from organizationInfo once setOrgInfoList has run. getOrganizationInfo returns
     * this list's first entry.
     */
    private List orgInfoList = new ArrayList<>();
    private VisitCategory visitCategory = VisitCategory.Unknown;
    /**
     * Starts non-null and the location element parses into it in place. Its time zone id is the
     * first choice in resolveTimeZone.
     */
    private AppointmentLocation location = new AppointmentLocation();
    /**
     * The cases element replaces this list outright rather than clearing it. getSurgicalCases
     * turns a null value into an empty list.
     */
    private List surgicalCases = new ArrayList<>();
    private boolean hasMoAvs = false;
    private AvsType avsType = AvsType.Unknown;
    /**
     * Each constructor sets this once. Afterwards only parseVisitType changes it, by mutating the
     * object, so a caller holding the reference sees those changes.
     */
    private final Category visitType;           // The visit category
    /**
     * The no-argument constructor sets this to -1, and parse stores 0 when the vendorid text is
     * not numeric.
     */
    private int vendorId;                       // The vendorId
    private String dateText;                    // The date string
    private String csn;                         // The contact serial number
    private String visitNumber;                 // The visit number
    private WPProvider primaryProvider;           // The primary provider for this appointment
    private WPDepartment primaryDepartment;       // The primary department for this appointment
    private AppointmentConfirmStatus confirmStatus;
    private String patientInstruction;          // The patient instructions blurb
    private String htmlPatientInstructions;     // The HTML patient instructions
    private String timeOfDayText;               // The time of the day string
    private SurgicalCase.SurgeryTimeOfDayEnum surgeryTimeOfDay;    // The type of surgery time of day
    private boolean isTimeNull;                 // Indicates whether the time is null or not
    private boolean canCancel;                  // Indicates whether the appointment can be canceled
    private boolean canCancelDirect;            //Indicates whether the appointment can be canceled directly
    private boolean cancelRequestSent;          //Indicates whether cancel request has been sent
    private boolean isSurgery;                  //Indicates whether appointment is of surgery type
    private boolean clinicalInfoAvailable;      //Indicates if clinical info is available for this appointment
    private boolean isTelemedicine;             //Indicates whether appointment is a telemedicine appointment
    private boolean canJoinVideoVisit;
    private boolean isTimeTbd;
    private boolean canAddToWaitList;
    private boolean hasPdfSnapshot;
    private boolean canDisplayDuration;
    private boolean isOnWaitList;
    private boolean areAdditionalStepsRequired;
    private boolean canReschedule;                  // Flag indicating if an appointment can be rescheduled
    private boolean isDischargeDateSet;
    private boolean hasPvg;
    private boolean isInHomeVisit;
    private boolean isOnDemand;
    private boolean isNotViewed;
    private boolean isCanceled;
    private boolean isNoShow;
    private boolean leftWithoutSeen;
    private boolean isDxrAppointment;
    private boolean isClinicalNoteAvailable;
    private boolean isEVisit;
    private boolean showOnlyArrivalTime;
    private boolean isUserInitiatedArrivalAllowed;
    private boolean hasNotificationSent;    // the visit has a notification that can be viewed
    private boolean isHovPreadmission;
    private boolean shouldHideVisitTime;
    private boolean isInfinite;
    private boolean isInProgress;
    private boolean isNotesOnly;
    private boolean isResidentialMed;
    private boolean hasMopvd;
    private boolean hasExternalApptDetailsSecurity;
    private boolean hasExternalVisitSummarySecurity;
    private boolean hasExternalAdmissionsSecurity;
    private boolean isUnverifiedOnDemandVideoVisit;
    private boolean isEcheckInRequired;
    private boolean hasPaymentRequired;
    private boolean showPfioLink;
    private boolean isCeoOptedIn;
    private boolean isPvgLimitedToEncounter;
    private boolean isAdvice; // an advice item, not a visit
    private boolean isRestricted; // a restricted (confidential) appointment
    private boolean isGpsExcluded; // the department's coordinates are left out of arrival detection
    private boolean isAddressExcluded; // the department's address is left out of arrival detection
    /**
     * The stored instant. getDateTime may return a copy with its hour changed from timeOfDayText,
     * so callers reading through the getter do not always see this value.
     */
    private Date dateTime;                      // The date-time of the appointment
    private Date dischargeDate;                 // The discharge date
    private Copay copay; //Copay amount and reason
    private String deptTimeZoneId;
    private WaitListEntry waitListEntry;
    private Date arrivalDateTime;
    private Date arrivalWindowStart;
    private Date arrivalWindowEnd;
    private Date queueJoinTime;
    /**
     * Filled from either the duration or the durationminutes element, whichever comes later in the
     * XML; text that is not numeric stores 0.
     */
    private int durationMinutes;    // The appointment duration in minutes.
    private String earlyArrivalReason;
    private String barcodeKey;
    private String fdiId;                       // The FdiId for the appointment
    private String waitingRoomFdiId;            // The Waiting Room FdiId for the appointment
    private String hardwareTestFdiId;           // The HardwareTest FdiId for the appointment
    private int earlyStartDuration;
    private String referenceId;
    private EVisit eVisit;
    private String patientNextStepInstructions;
    private int selfArrivalMechanism;
    private JustScheduledDetails justScheduledDetails;
    private int numberOfAvailableAppointments;
    private String appointmentName;
    private String ticketId; //Ticket ID assigned to the appointment
    private String encryptedLvvid;
    private String gestationalAge;

    /**
     * Reads fields in exactly the order writeToParcel writes them. Any read added, removed or
     * moved shifts every later value, so both methods must change together. The nested lists are
     * read into the final lists declared above rather than replacing them.
     */
    public Appointment(Parcel parcel) {
        parcel.readTypedList(componentAppointments, CREATOR);
        this.dateText = parcel.readString();
        this.csn = parcel.readString();
        this.visitType = (Category) parcel.readParcelable(Category.class.getClassLoader());
        this.visitNumber = parcel.readString();
        this.primaryProvider = (WPProvider) parcel.readParcelable(WPProvider.class.getClassLoader());
        this.primaryDepartment = (WPDepartment) parcel.readParcelable(WPDepartment.class.getClassLoader());
        parcel.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        parcel.readTypedList(questionnaires, Questionnaire.CREATOR);
        parcel.readStringList(feedbackQuestionnaireLinks);
        parcel.readTypedList(eCheckInSteps, ECheckInStep.CREATOR);
        try {
            // writeToParcel writes the constant's name, or an empty string for null. valueOf("")
            // throws IllegalArgumentException, and the catch turns that back into null.
            this.confirmStatus = AppointmentConfirmStatus.valueOf(parcel.readString());
        } catch (IllegalArgumentException e) {
            this.confirmStatus = null;
        }
        this.patientInstruction = parcel.readString();
        this.htmlPatientInstructions = parcel.readString();
        this.timeOfDayText = parcel.readString();
        // The int goes back through SurgeryTimeOfDayEnum.valueOf; a null field was written as 0.
        this.surgeryTimeOfDay = SurgicalCase.SurgeryTimeOfDayEnum.valueOf(parcel.readInt());

        // Same order as written in writeToParcel; index 5 is unused
        boolean[] boolArray = new boolean[51];
        // The array must hold exactly as many flags as writeToParcel writes, 51 at present, or
        // Parcel rejects the read for a length mismatch. A new flag means growing both arrays and
        // appending at the end on both sides.
        parcel.readBooleanArray(boolArray);

        this.isTimeNull = boolArray[0];
        this.canCancel = boolArray[1];
        this.canCancelDirect = boolArray[2];
        this.cancelRequestSent = boolArray[3];
        this.isSurgery = boolArray[4];
        this.clinicalInfoAvailable = boolArray[6];
        this.isTelemedicine = boolArray[7];
        this.canJoinVideoVisit = boolArray[8];
        this.isTimeTbd = boolArray[9];
        this.canAddToWaitList = boolArray[10];
        this.hasPdfSnapshot = boolArray[11];
        this.canDisplayDuration = boolArray[12];
        this.isOnWaitList = boolArray[13];
        this.areAdditionalStepsRequired = boolArray[14];
        this.canReschedule = boolArray[15];
        this.isDischargeDateSet = boolArray[16];
        this.hasPvg = boolArray[17];
        this.isInHomeVisit = boolArray[18];
        this.isOnDemand = boolArray[19];
        this.isNotViewed = boolArray[20];
        this.isCanceled = boolArray[21];
        this.isNoShow = boolArray[22];
        this.leftWithoutSeen = boolArray[23];
        this.hasMoAvs = boolArray[24];
        this.isDxrAppointment = boolArray[25];
        this.isClinicalNoteAvailable = boolArray[26];
        this.isEVisit = boolArray[27];
        this.showOnlyArrivalTime = boolArray[28];
        this.isUserInitiatedArrivalAllowed = boolArray[29];
        this.hasNotificationSent = boolArray[30];
        this.isHovPreadmission = boolArray[31];
        this.shouldHideVisitTime = boolArray[32];
        this.isInfinite = boolArray[33];
        this.isInProgress = boolArray[34];
        this.isNotesOnly = boolArray[35];
        this.isResidentialMed = boolArray[36];
        this.hasMopvd = boolArray[37];
        this.hasExternalApptDetailsSecurity = boolArray[38];
        this.hasExternalVisitSummarySecurity = boolArray[39];
        this.hasExternalAdmissionsSecurity = boolArray[40];
        this.isUnverifiedOnDemandVideoVisit = boolArray[41];
        this.isEcheckInRequired = boolArray[42];
        this.hasPaymentRequired = boolArray[43];
        this.showPfioLink = boolArray[44];
        this.isCeoOptedIn = boolArray[45];
        this.isPvgLimitedToEncounter = boolArray[46];
        this.isAdvice = boolArray[47];
        this.isRestricted = boolArray[48];
        this.isGpsExcluded = boolArray[49];
        this.isAddressExcluded = boolArray[50];

        //Reading all long values and checking whether they are greater than 0.
        long longItem = parcel.readLong();
        // Null dates were written as -1, and only positive values become Dates. Zero or any
        // negative value leaves the field null, and the same rule applies to the four arrival and
        // queue dates below.
        if (longItem > 0) this.dateTime = new Date(longItem);

        longItem = parcel.readLong();
        if (longItem > 0) this.dischargeDate = new Date(longItem);

        // readParcelable returns null when null was written, so copay, waitListEntry, eVisit and
        // justScheduledDetails keep their null state across the round trip.
        copay = (Copay) parcel.readParcelable(Copay.class.getClassLoader());
        this.deptTimeZoneId = parcel.readString();
        parcel.readTypedList(providers, WPProvider.CREATOR);
        this.waitListEntry = (WaitListEntry) parcel.readParcelable(WaitListEntry.class.getClassLoader());
        // Stores this appointment's own code; getECheckInStatus still returns a combined value
        // when there are components.
        this.eCheckInStatus = ECheckInStatus.valueOf(parcel.readInt());
        longItem = parcel.readLong();
        if (longItem > 0) this.arrivalDateTime = new Date(longItem);

        longItem = parcel.readLong();
        if (longItem > 0) this.arrivalWindowStart = new Date(longItem);

        longItem = parcel.readLong();
        if (longItem > 0) this.arrivalWindowEnd = new Date(longItem);

        longItem = parcel.readLong();
        if (longItem > 0) this.queueJoinTime = new Date(longItem);

        // The explicit size lets the array be allocated before readByteArray, which needs the
        // destination length to match the stored array. A null barcode was written as size 0 and
        // comes back as an empty array.
        int barCodeSize = parcel.readInt();
        barcode = new byte[barCodeSize];
        parcel.readByteArray(barcode);

        this.durationMinutes = parcel.readInt();
        this.earlyArrivalReason = parcel.readString();
        this.barcodeKey = parcel.readString();
        this.cannotJoinReason = TelemedicineCannotJoinReason.getEnum(parcel.readInt());

        // Vendor Id and Other Ids
        this.vendorId = parcel.readInt();
        this.fdiId = parcel.readString();
        this.waitingRoomFdiId = parcel.readString();
        this.hardwareTestFdiId = parcel.readString();

        this.earlyStartDuration = parcel.readInt();
        // Comes back null if null was written. getOrganizationInfoList replaces a null field with
        // a new OrganizationInfo, and isExternalOrganization checks for null.
        this.organizationInfo = (OrganizationInfo) parcel.readParcelable(OrganizationInfo.class.getClassLoader());

        parcel.readTypedList(orgInfoList, OrganizationInfo.CREATOR);
        this.referenceId = parcel.readString();

        // A null visitMode was written as 0, so it returns here as Unknown rather than null.
        this.visitMode = VisitMode.valueOf(parcel.readInt());
        this.visitCategory = VisitCategory.valueOf(parcel.readInt());
        this.location = (AppointmentLocation) parcel.readParcelable(AppointmentLocation.class.getClassLoader());
        this.avsType = AvsType.valueOf(parcel.readInt());
        this.eVisit = (EVisit) parcel.readParcelable(EVisit.class.getClassLoader());
        this.patientNextStepInstructions = parcel.readString();
        parcel.readTypedList(arrivalAdditionalActions, FeatureDetails.CREATOR);

        this.selfArrivalMechanism = parcel.readInt();

        this.justScheduledDetails = (JustScheduledDetails) parcel.readParcelable(JustScheduledDetails.class.getClassLoader());

        this.numberOfAvailableAppointments = parcel.readInt();
        this.appointmentName = parcel.readString();
        this.ticketId = parcel.readString();
        this.encryptedLvvid = parcel.readString();
        this.gestationalAge = parcel.readString();
    }

    /**
     * Leaves every other field at its declared default: empty lists, a non-null location and
     * organizationInfo, Unknown enums, and null dates and strings, ready for parse to fill.
     */
    public Appointment() {
        this.visitType = new Category();
        this.vendorId = -1;
    }

    /**
     * Starts just after the element's start tag and advances event by event while
     * XmlUtils.isInsideElement accepts the event. Each start tag's local name is lowercased before
     * the switch, so CSN and csn both reach setCsn. A later element overwrites an earlier one for
     * the same field. Where two names feed one field, such as date and datetime, or
     * componentappointments and detailedcomponentappointments, the one that comes last in the XML
     * wins.
     */
    @Override
    public void parse(XmlPullParser xmlPullParser, String namespace) throws IOException, XmlPullParserException {
        int eventType = xmlPullParser.next();
        while (XmlUtils.isInsideElement(xmlPullParser, eventType, namespace)) {
            if (eventType == XmlPullParser.START_TAG) {
                String elementName = StringUtil.toLowerCase(XmlUtils.getLocalName(xmlPullParser));
                switch (elementName) {
                    case "queuejointimeiso":
                        queueJoinTime = DateUtil.parseDate(xmlPullParser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "vendorid":
                        try {
                            vendorId = Integer.valueOf(xmlPullParser.nextText());
                        } catch (NumberFormatException e) {
                            vendorId = 0;
                        }
                        break;
                    case "duration":
                    case "durationminutes":
                        try {
                            this.durationMinutes = Integer.valueOf(xmlPullParser.nextText());
                        } catch (NumberFormatException e) {
                            this.durationMinutes = 0;
                        }
                        break;
                    case "videovisitinvitedguests":
                        // Clearing first makes a repeated element replace the list instead of
                        // appending to it, and the other list cases below that clear before
                        // reading behave the same way.
                        videoVisitInvitedGuests.clear();
                        XmlUtils.readStrings(xmlPullParser, eventType, videoVisitInvitedGuests, "VideoVisitInvitedGuests");
                        break;
                    case "feedbackquestionnairelinks":
                        feedbackQuestionnaireLinks.clear();
                        XmlUtils.readStrings(xmlPullParser, eventType, feedbackQuestionnaireLinks, "FeedbackQuestionnaireLinks");
                        break;
                    case "isclinicalinformationavailable":
                        // Boolean.valueOf yields true only for "true" in any letter case. "1",
                        // empty or any other text gives false, and this holds for every boolean
                        // element in this switch.
                        setClinicalInfoAvailable(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "hasnotificationbeensent":
                        setHasNotificationSent(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "appointmentname":
                        appointmentName = xmlPullParser.nextText();
                        break;
                    case "telehealthmode":
                        // Text that is not numeric throws NumberFormatException out of parse. A
                        // number VisitMode does not know sets visitMode to null through
                        // VisitMode.valueOf.
                        setVisitMode(VisitMode.valueOf(Integer.valueOf(xmlPullParser.nextText()).intValue()));
                        break;
                    case "questionnaires":
                        questionnaires.clear();
                        questionnaires.addAll(XmlUtils.readObject(xmlPullParser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                        break;
                    case "hardwaretestfdiid":
                        hardwareTestFdiId = xmlPullParser.nextText();
                        break;
                    case "evisit":
                        // A nil element leaves isEVisit and eVisit as they were. A present one
                        // sets the flag and the parsed object together, and getVisitTitle calls
                        // getEVisit whenever the flag is true.
                        if (!XmlUtils.isNilElement(xmlPullParser)) {
                            isEVisit = true;
                            eVisit = EVisitParser.parse(xmlPullParser, "evisit");
                        }
                        break;
                    case "componentappointments":
                        componentAppointments.clear();
                        // Children named Appointment are read by XmlUtils.readObject as
                        // Appointment.class. They replace whatever componentappointments or
                        // detailedcomponentappointments stored earlier.
                        componentAppointments.addAll(XmlUtils.readObject(xmlPullParser, "Appointment", "ComponentAppointments", Appointment.class).getItems());
                        break;
                    case "isinprogress":
                        isInProgress = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "haspvg":
                        hasPvg = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "orginfo":
                        // Parses into the existing organizationInfo object and stores that same
                        // object back; orgInfoList is not touched here.
                        organizationInfo.parse(xmlPullParser, "orgInfo");
                        setOrganizationInfo(organizationInfo);
                        break;
                    case "islocationbasedarrivalallowed":
                        try {
                            // "true" gives YES and any other text, including empty, gives NO.
                            this.setArrivalAllowedStatus(Boolean.valueOf(xmlPullParser.nextText()) ? ArrivalAllowedStatus.YES : ArrivalAllowedStatus.NO);
                        } catch (NumberFormatException e) {
                            this.setArrivalAllowedStatus(ArrivalAllowedStatus.UNKNOWN);
                        }
                        break;
                    case "isonwaitlist":
                        isOnWaitList = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "candisplayduration":
                        canDisplayDuration = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "surgerytimeofday":
                        setSurgeryTimeOfDayText(xmlPullParser.nextText());
                        break;
                    case "isunverifiedondemandvideovisit":
                        this.isUnverifiedOnDemandVideoVisit = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "provider": {
                        // Sets the primary provider and also resets providers to this single
                        // entry. A later primaryprovider element replaces primaryProvider but
                        // keeps the list, and a later providers element replaces the list but
                        // keeps primaryProvider.
                        WPProvider provider = new WPProvider(true);
                        provider.parse(xmlPullParser, "provider");
                        setPrimaryProvider(provider);
                        providers.clear();
                        providers.add(provider);
                        break;
                    }
                    case "iscanceled":
                        setCanceled(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "earlystartduration":
                        try {
                            earlyStartDuration = Integer.valueOf(xmlPullParser.nextText());
                        } catch (NumberFormatException e) {
                            earlyStartDuration = 0;
                        }
                        break;
                    case "patientinstruction":
                        setPatientInstruction(StringUtil.normalizeText(xmlPullParser.nextText()));
                        break;
                    case "hasexternaladmissionssecurity":
                        hasExternalAdmissionsSecurity = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "echeckinstatus":
                        try {
                            eCheckInStatus = ECheckInStatus.valueOf(Integer.valueOf(xmlPullParser.nextText()).intValue());
                        } catch (NumberFormatException e) {
                            eCheckInStatus = ECheckInStatus.Unknown;
                        }
                        break;
                    case "waitingroomfdiid":
                        waitingRoomFdiId = xmlPullParser.nextText();
                        break;
                    case "numberofavailableappointments":
                        // Unlike the guarded integer cases, non-numeric text here throws
                        // NumberFormatException out of the parse. The same holds for
                        // procedurecount, avstype, visitcategory and
                        // selfarrivalmechanism.
                        numberOfAvailableAppointments = Integer.valueOf(xmlPullParser.nextText());
                        break;
                    case "isinhomevisit":
                        isInHomeVisit = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "surgerytimeofdayenum":
                        try {
                            surgeryTimeOfDay = SurgicalCase.SurgeryTimeOfDayEnum.valueOf(Integer.valueOf(xmlPullParser.nextText()).intValue());
                        } catch (NumberFormatException e) {
                            surgeryTimeOfDay = SurgicalCase.SurgeryTimeOfDayEnum.NONE;
                        }
                        break;
                    case "hasexternalapptdetailssecurity":
                        this.hasExternalApptDetailsSecurity = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isceoptedin":
                        isCeoOptedIn = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "encryptedlvvid":
                        encryptedLvvid = String.valueOf(xmlPullParser.nextText());
                        break;
                    case "isinfinite":
                        this.isInfinite = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "ishovpreadmission":
                        isHovPreadmission = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "echeckinwillberequired":
                        isEcheckInRequired = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "canceldirectallowed":
                        setCanDirectCancel(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "avstype":
                        setAvsType(AvsType.valueOf(Integer.parseInt(xmlPullParser.nextText())));
                        break;
                    case "patientnextstepinstructions":
                        setPatientNextStepInstructions(xmlPullParser.nextText());
                        break;
                    case "providers":
                        providers.clear();
                        providers.addAll(XmlUtils.readObject(xmlPullParser, "provider", "providers", WPProvider.class).getItems());
                        // An empty providers element still leaves one placeholder WPProvider(true)
                        // in the list, so getPrimaryProvider's fallback to index 0 finds an entry.
                        if (providers.size() == 0) {
                            providers.add(new WPProvider(true));
                        }
                        break;
                    case "detailedcomponentappointments":
                        componentAppointments.clear();
                        componentAppointments.addAll(XmlUtils.readObject(xmlPullParser, "DetailedAppointment", "DetailedComponentAppointments", Appointment.class).getItems());
                        break;
                    case "additionalactions":
                        additionalActions.clear();
                        XmlUtils.readStrings(xmlPullParser, eventType, additionalActions, "AdditionalActions");
                        break;
                    case "canaddtowaitlist":
                        canAddToWaitList = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "barcode":
                        // The text goes through AuditLogger.decode into the bytes that
                        // getBarcodeBitmap later hands to BitmapFactory.
                        barcode = AuditLogger.decode(xmlPullParser.nextText());
                        break;
                    case "gestationalage":
                        this.gestationalAge = xmlPullParser.nextText();
                        break;
                    case "procedurecount":
                        this.procedureCount = Integer.valueOf(xmlPullParser.nextText());
                        break;
                    case "dischargedateiso":
                        setDischargeDate(DateUtil.parseDate(xmlPullParser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    case "primaryprocedurename":
                        this.primaryProcedureName = xmlPullParser.nextText();
                        break;
                    case "canjoinvideovisit":
                        canJoinVideoVisit = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "ispvglimitedtoencounter":
                        isPvgLimitedToEncounter = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "referenceid":
                        setReferenceId(xmlPullParser.nextText());
                        break;
                    case "isdxrappointment":
                        isDxrAppointment = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "csn":
                        setCsn(xmlPullParser.nextText());
                        break;
                    case "dat":
                        // dateText is one of the keys equals compares, after the CSN.
                        setDateText(xmlPullParser.nextText());
                        break;
                    case "date":
                        // date goes through parseServerDate while datetime uses ISO 8601. Both set
                        // dateTime, so the later of the two in the XML wins.
                        setDateTime(DateUtil.parseServerDate(xmlPullParser.nextText()));
                        break;
                    case "cases":
                        // Assigns the list readObject returns instead of copying into the old one.
                        surgicalCases = XmlUtils.readObject(xmlPullParser, "SurgicalCase", "Cases", SurgicalCase.class).getItems();
                        break;
                    case "copay":
                        // A nil copay leaves any earlier value in place.
                        if (!XmlUtils.isNilElement(xmlPullParser)) {
                            Copay copay = new Copay();
                            copay.parse(xmlPullParser, "copay");
                            this.copay = copay;
                        }
                        break;
                    case "fdiid":
                        fdiId = xmlPullParser.nextText();
                        break;
                    case "cancelrequestallowed":
                        setCanCancel(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "showpfiolink":
                        showPfioLink = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "hasmoavs":
                        setHasMoAvs(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "hasmopvd":
                        this.hasMopvd = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "orginfolist":
                        // setOrgInfoList copies the items into the existing list. From then on
                        // getOrganizationInfo returns that list's first entry rather than the
                        // organizationInfo field.
                        setOrgInfoList(XmlUtils.readObject(xmlPullParser, "OrganizationInfo", "orgInfoList", OrganizationInfo.class).getItems());
                        break;
                    case "issurgery":
                        setSurgery(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "primaryprovider": {
                        WPProvider provider = new WPProvider(true);
                        // Unlike the provider element, this leaves the providers list as it is.
                        provider.parse(xmlPullParser, "PrimaryProvider");
                        setPrimaryProvider(provider);
                        break;
                    }
                    case "isuserinitiatedarrivalallowed":
                        setUserInitiatedArrivalAllowed(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "leftwithoutseen":
                        setLeftWithoutSeen(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "arrivalwindowstartdatetime":
                        arrivalWindowStart = DateUtil.parseDate(xmlPullParser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "arrivalstatus":
                        try {
                            arrivalStatus = ArrivalStatus.valueOf(Integer.parseInt(xmlPullParser.nextText()));
                        } catch (NumberFormatException e) {
                            arrivalStatus = ArrivalStatus.DEFAULT;
                        }
                        break;
                    case "arrivalwindowenddatetime":
                        arrivalWindowEnd = DateUtil.parseDate(xmlPullParser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "isnoshow":
                        setNoShow(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "arrivaladditionalactions":
                        // setArrivalAdditionalActions also rebuilds contextualFeatures from these
                        // items.
                        setArrivalAdditionalActions(XmlUtils.readObject(xmlPullParser, "CustomFeature", "ArrivalAdditionalActions", FeatureDetails.class).getItems());
                        break;
                    case "primarydepartment": {
                        WPDepartment department = new WPDepartment();
                        department.parse(xmlPullParser, "PrimaryDepartment");
                        // Stored directly, so getPrimaryDepartment no longer needs to fall back on
                        // the provider's department.
                        this.primaryDepartment = department;
                        break;
                    }
                    case "historyquestionnaires":
                        historyQuestionnaires.clear();
                        historyQuestionnaires.addAll(XmlUtils.readObject(xmlPullParser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                        break;
                    case "echeckinsteps":
                        eCheckInSteps.clear();
                        eCheckInSteps.addAll(XmlUtils.readObject(xmlPullParser, "ECheckInStep", "ECheckInSteps", ECheckInStep.class).getItems());
                        break;
                    case "arrivaldatetime":
                        arrivalDateTime = DateUtil.parseDate(xmlPullParser.nextText(), DateUtil.DateFormatType.ISO_8601);
                        break;
                    case "istimetbd":
                        this.isTimeTbd = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "barcodekey":
                        barcodeKey = xmlPullParser.nextText();
                        break;
                    case "cannotjoinreason":
                        // Uses the string overload, so blank or padded text becomes UNDEFINED
                        // instead of throwing.
                        cannotJoinReason = TelemedicineCannotJoinReason.getEnum(xmlPullParser.nextText());
                        break;
                    case "hasexternalvisitsummarysecurity":
                        hasExternalVisitSummarySecurity = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isnotesonly":
                        this.setNotesOnly(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "showonlyarrivaltime":
                        setShowOnlyArrivalTime(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "cancelrequestsent":
                        setCancelRequestSent(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "canreschedule":
                        canReschedule = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isondemand":
                        isOnDemand = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "waitlistentry":
                        if (!XmlUtils.isNilElement(xmlPullParser)) {
                            WaitListEntry waitListEntry = new WaitListEntry();
                            waitListEntry.parse(xmlPullParser, "WaitListEntry");
                            setWaitListEntry(waitListEntry);
                        }
                        break;
                    case "confirmstatus":
                        // getEnum returns null for codes it does not know, and that null is
                        // stored.
                        setConfirmStatus(AppointmentConfirmStatus.getEnum(xmlPullParser.nextText()));
                        break;
                    case "haspdfsnapshot":
                        setHasPdfSnapshot(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "hasecheckintasks":
                        hasECheckInTasks = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "caninvitevideovisitguests":
                        canInviteVideoVisitGuests = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "istimenull":
                        setTimeNull(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "depttimezone":
                        // If resolveTimeZone has already run, its cached zone does not pick up
                        // this value.
                        setDeptTimeZoneId(xmlPullParser.nextText());
                        break;
                    case "earlyarrivalreason":
                        earlyArrivalReason = StringUtils.normalize(xmlPullParser.nextText());
                        break;
                    case "isnotviewed":
                        setNotViewed(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "isresidentialmed":
                        this.isResidentialMed = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "istelemedicine":
                        isTelemedicine = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "visitcategory":
                        setVisitCategory(VisitCategory.valueOf(Integer.parseInt(xmlPullParser.nextText())));
                        break;
                    case "areadditionalstepsrequired":
                        areAdditionalStepsRequired = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "datetime":
                        setDateTime(DateUtil.parseDate(xmlPullParser.nextText(), DateUtil.DateFormatType.ISO_8601));
                        break;
                    case "isclinicalnoteavailable":
                        setClinicalNoteAvailable(Boolean.valueOf(xmlPullParser.nextText()));
                        break;
                    case "visittype":
                        // Whether this element is structured or plain text depends on its
                        // namespace; see parseVisitType.
                        parseVisitType(xmlPullParser);
                        break;
                    case "location":
                        // Parses into the existing location object in place rather than creating a
                        // new one.
                        location.parse(xmlPullParser, "location");
                        break;
                    case "paymentwillberequired":
                        hasPaymentRequired = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "ticketid":
                        ticketId = xmlPullParser.nextText();
                        break;
                    case "selfarrivalmechanism":
                        setSelfArrivalMechanism(Integer.valueOf(xmlPullParser.nextText()));
                        break;
                    case "htmlpatientinstructions":
                        setHtmlPatientInstructions(xmlPullParser.nextText());
                        break;
                    case "shouldhidevisittime":
                        this.shouldHideVisitTime = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isadvice":
                        this.isAdvice = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isrestricted":
                        this.isRestricted = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isgpsexcluded":
                        this.isGpsExcluded = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    case "isaddressexcluded":
                        this.isAddressExcluded = Boolean.valueOf(xmlPullParser.nextText());
                        break;
                    default:
                        // Names this switch does not know go to parseOtherElement. Its default
                        // body ignores them, and subclasses can override it to read their own
                        // elements.
                        parseOtherElement(xmlPullParser, elementName);
                        break;
                }
            }
            // nextText leaves the parser on the element's end tag, so this next() moves on to the
            // following sibling or to the parent's end.
            eventType = xmlPullParser.next();
        }
    }

    /**
     * Reads an element this class does not know; subclasses such as PastAppointment read their own.
     */
    protected void parseOtherElement(XmlPullParser parser, String elementName) throws IOException, XmlPullParserException {
    }

    /**
     * Compares the current element's namespace URI, ignoring case, with the URI
     * XmlUtils.getNamespaceUri gives for one service namespace. On a match, Category.parse reads
     * the structured form into the shared visitType object. Otherwise only the element's text
     * becomes the category name, and the category's other fields stay as they were.
     */
    void parseVisitType(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Structured visit types come from the 2014 service namespace; otherwise the element holds plain text
        if (parser.getNamespace().equalsIgnoreCase(XmlUtils.getNamespaceUri(CustomAsyncTask.Namespace.MyChart_2014_Service))) {
            visitType.parse(parser, "VisitType");
            return;
        }
        String visitType = parser.nextText();
        this.visitType.setName(visitType);
    }

    /**
     * Writes fields in the order the Parcel constructor reads them, so the two methods form one
     * format and must change together. Null dates become -1, a null barcode becomes length 0 with
     * an empty array, a null confirmStatus an empty string, and a null surgeryTimeOfDay or
     * visitMode the code 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeTypedList(componentAppointments);
        parcel.writeString(dateText);
        parcel.writeString(csn);
        parcel.writeParcelable(visitType, flags);
        parcel.writeString(visitNumber);
        parcel.writeParcelable(primaryProvider, flags);
        parcel.writeParcelable(primaryDepartment, flags);
        parcel.writeTypedList(historyQuestionnaires);
        parcel.writeTypedList(questionnaires);
        parcel.writeStringList(feedbackQuestionnaireLinks);
        parcel.writeTypedList(eCheckInSteps);
        parcel.writeString(confirmStatus == null ? "" : confirmStatus.name());
        parcel.writeString(patientInstruction);
        parcel.writeString(htmlPatientInstructions);
        parcel.writeString(timeOfDayText);
        parcel.writeInt(surgeryTimeOfDay == null ? 0 : surgeryTimeOfDay.getValue());
        // Index 5 is unused and always written as false
        parcel.writeBooleanArray(new boolean[]{isTimeNull, canCancel, canCancelDirect, cancelRequestSent, isSurgery, false,
                clinicalInfoAvailable, isTelemedicine, canJoinVideoVisit, isTimeTbd, canAddToWaitList, hasPdfSnapshot,
                canDisplayDuration, isOnWaitList, areAdditionalStepsRequired, canReschedule, isDischargeDateSet, hasPvg,
                isInHomeVisit, isOnDemand, isNotViewed, isCanceled, isNoShow, leftWithoutSeen, hasMoAvs, isDxrAppointment,
                isClinicalNoteAvailable, isEVisit, showOnlyArrivalTime, isUserInitiatedArrivalAllowed, hasNotificationSent,
                isHovPreadmission, shouldHideVisitTime, isInfinite, isInProgress, isNotesOnly, isResidentialMed, hasMopvd,
                hasExternalApptDetailsSecurity, hasExternalVisitSummarySecurity, hasExternalAdmissionsSecurity,
                isUnverifiedOnDemandVideoVisit, isEcheckInRequired, hasPaymentRequired, showPfioLink, isCeoOptedIn,
                isPvgLimitedToEncounter, isAdvice, isRestricted, isGpsExcluded, isAddressExcluded});
        parcel.writeLong(dateTime == null ? -1L : dateTime.getTime());
        parcel.writeLong(dischargeDate == null ? -1L : dischargeDate.getTime());
        parcel.writeParcelable(copay, flags);
        parcel.writeString(deptTimeZoneId);
        parcel.writeTypedList(providers);
        parcel.writeParcelable(waitListEntry, flags);
        // eCheckInStatus, cannotJoinReason, visitCategory and avsType are dereferenced without a
        // null check, so none may be null when writing. Their declared defaults and the fallbacks
        // of their valueOf methods keep them set unless a caller passes null to a setter.
        parcel.writeInt(eCheckInStatus.getValue());
        parcel.writeLong(arrivalDateTime == null ? -1L : arrivalDateTime.getTime());
        parcel.writeLong(arrivalWindowStart == null ? -1L : arrivalWindowStart.getTime());
        parcel.writeLong(arrivalWindowEnd == null ? -1L : arrivalWindowEnd.getTime());
        parcel.writeLong(queueJoinTime == null ? -1L : queueJoinTime.getTime());
        // The length comes first and then the bytes, matching the two reads in the constructor.
        parcel.writeInt(barcode == null ? 0 : barcode.length);
        parcel.writeByteArray(barcode == null ? new byte[0] : barcode);
        parcel.writeInt(durationMinutes);
        parcel.writeString(earlyArrivalReason);
        parcel.writeString(barcodeKey);
        parcel.writeInt(cannotJoinReason.getValue());
        parcel.writeInt(vendorId);
        parcel.writeString(fdiId);
        parcel.writeString(waitingRoomFdiId);
        parcel.writeString(hardwareTestFdiId);
        parcel.writeInt(earlyStartDuration);
        parcel.writeParcelable(organizationInfo, flags);
        parcel.writeTypedList(orgInfoList);
        parcel.writeString(referenceId);
        parcel.writeInt(visitMode != null ? visitMode.getValue() : 0);
        parcel.writeInt(visitCategory.getValue());
        parcel.writeParcelable(location, flags);
        parcel.writeInt(avsType.getValue());
        parcel.writeParcelable(eVisit, flags);
        parcel.writeString(patientNextStepInstructions);
        parcel.writeTypedList(arrivalAdditionalActions);
        parcel.writeInt(selfArrivalMechanism);
        parcel.writeParcelable(justScheduledDetails, flags);
        parcel.writeInt(numberOfAvailableAppointments);
        parcel.writeString(appointmentName);
        parcel.writeString(ticketId);
        parcel.writeString(encryptedLvvid);
        parcel.writeString(gestationalAge);
    }

    /**
     * 0 means the flattened form holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public String getDateText() {
        return dateText;
    }

    /**
     * @param dateText The date text
     */
    public void setDateText(String dateText) {
        this.dateText = dateText;
    }

    /**
     * @return The time
     */
    public String getTimeOfDayText() {
        return timeOfDayText;
    }

    /**
     * Sets the free-text time of day that getDateTime, hasSurgeryTimeOfDay and isTimeTbd read; the
     * surgeryTimeOfDay enum is a separate field set by its own element.
     */
    public void setSurgeryTimeOfDayText(String timeOfDayText) {
        this.timeOfDayText = timeOfDayText;
    }

    /**
     * @return The type of surgery time of day
     */
    public SurgicalCase.SurgeryTimeOfDayEnum getSurgeryTimeOfDay() {
        // A null field is reported as NONE, so callers can compare against NONE without a null
        // check.
        return Objects.requireNonNullElse(surgeryTimeOfDay, SurgicalCase.SurgeryTimeOfDayEnum.NONE);
    }

    /**
     * True when either source names a time of day: text that is not blank, or an enum value other
     * than NONE. For example, null text with NONE gives false, while text "AM" gives true whatever
     * the enum holds.
     */
    public boolean hasSurgeryTimeOfDay() {
        return !StringUtils.isNullOrWhiteSpace(timeOfDayText) || getSurgeryTimeOfDay() != SurgicalCase.SurgeryTimeOfDayEnum.NONE;
    }

    public String getCsn() {
        return csn;
    }

    /**
     * @param csn The CSN to set to
     */
    public void setCsn(String csn) {
        this.csn = csn;
    }

    /**
     * @return gestational age for the appointment, falling back to the component appointments.
     */
    public String getGestationalAge() {
        // Checks only the direct components, in list order, and reads their field rather than
        // their getter, so grandchildren are never searched. An empty string counts as missing,
        // the same as null.
        if (!StringUtil.isNullOrEmpty(gestationalAge)) {
            return gestationalAge;
        }
        for (Appointment comp : getComponentAppointments()) {
            if (!StringUtil.isNullOrEmpty(comp.gestationalAge)) {
                return comp.gestationalAge;
            }
        }
        return null;
    }

    /**
     * @param dateTime The DateTime to set to
     */
    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Returns the date-time; for an AM or PM time of day the hour is set to the start of that half of the day.
     */
    public Date getDateTime() {
        // Only the hour is replaced; minutes, seconds and the date stay. For example, a stored
        // 09:30 with text "PM" gives 12:30 of the same day in getTimeZone(), and "AM" gives 00:30.
        // "am" is checked first, text with neither substring returns the stored value, and an enum
        // value with null text leaves it unchanged too.
        if (hasSurgeryTimeOfDay() && timeOfDayText != null) {
            Calendar cal = Calendar.getInstance(getTimeZone());
            cal.setTime(dateTime);
            if (timeOfDayText.toLowerCase().contains("am")) {
                cal.set(Calendar.HOUR_OF_DAY, 0);
                return cal.getTime();
            }
            if (timeOfDayText.toLowerCase().contains("pm")) {
                cal.set(Calendar.HOUR_OF_DAY, 12);
                return cal.getTime();
            }
        }
        return dateTime;
    }

    /**
     * @return The Primary Provider
     */
    public WPProvider getPrimaryProvider() {
        // When no primary provider was set and the PANEL_APPOINTMENTS feature is unavailable, the
        // first alternate provider is taken and written into the field, so later calls return it
        // without checking again. With the feature available, a null primaryProvider stays null.
        if (primaryProvider == null && !WPUser.isFeatureAvailable(EpicServicesAvailable2019.PANEL_APPOINTMENTS) && providers.size() > 0) {
            primaryProvider = (WPProvider) providers.get(0);
        }
        return primaryProvider;
    }

    public void setPrimaryProvider(WPProvider value) {
        this.primaryProvider = value;
    }

    public WPDepartment getPrimaryDepartment() {
        // Same gating as getPrimaryProvider: without the feature, the department is taken from the
        // primary provider and stored. A null result is stored too, so the lookup repeats on the
        // next call.
        if (primaryDepartment == null && !WPUser.isFeatureAvailable(EpicServicesAvailable2019.PANEL_APPOINTMENTS)) {
            WPProvider provider = getPrimaryProvider();
            primaryDepartment = provider == null ? null : provider.getDepartment();
        }
        return primaryDepartment;
    }

    /**
     * Computed on the first call and kept in cachedTimeZone. It reflects location, deptTimeZoneId
     * and the department only as they stood at that moment, so it should run after parse or
     * unparceling is done. TimeZone.getTimeZone returns GMT for an id it does not recognize rather
     * than failing.
     */
    public TimeZone resolveTimeZone() {
        if (cachedTimeZone == null) {
            // Order of priority: location time zone, department time zone id, primary department, device default
            if (!StringUtil.isNullOrEmpty(location.getTimeZoneId())) {
                cachedTimeZone = TimeZone.getTimeZone(location.getTimeZoneId());
            } else if (!StringUtil.isNullOrEmpty(deptTimeZoneId)) {
                cachedTimeZone = TimeZone.getTimeZone(deptTimeZoneId);
            } else if (getPrimaryDepartment() != null && getPrimaryDepartment().getTimeZone() != null) {
                cachedTimeZone = getPrimaryDepartment().getTimeZone();
            } else {
                cachedTimeZone = TimeZone.getDefault();
            }
        }
        return cachedTimeZone;
    }

    /**
     * Returns this appointment's time zone; telemedicine and in-home visits use the device time zone.
     */
    public TimeZone getTimeZone() {
        // Telemedicine and in-home visits bypass resolveTimeZone altogether, so their dates are
        // shown in the device's zone even when a department zone is known.
        if (isTelemedicineOrInHomeVisit()) {
            return TimeZone.getDefault();
        }
        TimeZone tz = resolveTimeZone();
        return tz == null ? TimeZone.getDefault() : tz;
    }

    /**
     * Unlike resolveTimeZone, this ignores location, reads the primaryDepartment field without the
     * provider fallback and keeps nothing cached. It can return null when the department has no
     * zone.
     */
    public TimeZone getDeptTimeZone() {
        if (StringUtil.isNullOrEmpty(this.deptTimeZoneId)) {
            WPDepartment department = this.primaryDepartment;
            if (department == null) {
                return TimeZone.getDefault();
            }
            return department.getTimeZone();
        }
        return TimeZone.getTimeZone(deptTimeZoneId);
    }

    public void setDeptTimeZoneId(String deptTimeZoneId) {
        this.deptTimeZoneId = deptTimeZoneId;
    }

    public boolean isTelemedicineOrInHomeVisit(){
        return isTelemedicine() || isInHomeVisit;
    }

    public void setTimeNull(boolean timeNull){
        isTimeNull = timeNull;
    }

    /**
     * Returns whether the appointment's time is null
     */
    public boolean isTimeNull(){
        return isTimeNull;
    }

    /**
     * @return Whether or not the appointment can be canceled
     */
    public boolean canCancel() {
        // For an external organization the APPTCANCEL security point is not checked, and the
        // server flag decides alone. Otherwise the current user's security point and the flag must
        // both hold.
        if (!isExternalOrganization() && !MyChartPerson.hasSecurityPoint("APPTCANCEL", WPUser.getCurrentUser())) {
            return false;
        }
        return canCancel;
    }

    public boolean canDirectCancel(){
        // Same rule as canCancel, using the APPTDIRCANCEL security point and the canCancelDirect
        // flag.
        if (!isExternalOrganization() && !MyChartPerson.hasSecurityPoint("APPTDIRCANCEL", WPUser.getCurrentUser())) {
            return false;
        }
        return canCancelDirect;
    }

    /**
     * Sets whether or not the appointment can be canceled
     */
    public void setCanCancel(boolean canCancel) {
        this.canCancel = canCancel;
    }

    public void setCanDirectCancel(boolean canCancelDirect) {
        this.canCancelDirect = canCancelDirect;
    }

    /***
     * @return whether or not the cancel request is sent
     */
    public boolean isCancelRequestSent() {
        return cancelRequestSent;
    }

    public void setCancelRequestSent(boolean sent) {
        cancelRequestSent = sent;
    }

    public void setVisitMode(VisitMode visitMode) {
        this.visitMode = visitMode;
    }

    public VisitMode getVisitMode() {
        return visitMode;
    }

    public boolean hasECheckInTasks() {
        return hasECheckInTasks;
    }

    /**
     * Returns the copay amount and reason for the appointment
     */
    public Copay getCopay() {
        return copay;
    }

    public boolean hasFdiId(){
        return !StringUtils.isNullOrWhiteSpace(fdiId);
    }

    public boolean hasHardwareTestFdiId(){
        return !StringUtils.isNullOrWhiteSpace(hardwareTestFdiId);
    }

    public boolean hasWaitingRoomFdiId(){
        return !StringUtils.isNullOrWhiteSpace(waitingRoomFdiId);
    }

    public String getFdiId(){
        // Returns an empty string for a null or whitespace-only id, for example "  ", so callers
        // never receive null; the two getters below follow the same rule.
        if(hasFdiId())
            return fdiId;
        else
            return "";
    }

    public String getHardwareTestFdiId(){
        if(hasHardwareTestFdiId())
            return hardwareTestFdiId;
        else
            return "";
    }

    public String getWaitingRoomFdiId(){
        if (hasWaitingRoomFdiId())
            return waitingRoomFdiId;
        else
            return "";
    }

    /**
     * Returns true if the appointment's HOVPreadmission flag is true
     */
    public boolean isHovPreadmission(){
        return isHovPreadmission;
    }

    /**
     * sets hasExternalAdmissionsSecurity flag
     */
    public void setHasExternalAdmissionsSecurity(boolean hasExternalAdmissionsSecurity) {
        this.hasExternalAdmissionsSecurity = hasExternalAdmissionsSecurity;
    }

    public boolean hasExternalAdmissionsSecurity() {
        return hasExternalAdmissionsSecurity;
    }

    public List<CustomFeature> getContextualFeatures() {
        return contextualFeatures;
    }

    /**
     * Returns a list of distinct appt and component appt additional actions
     * @return List of distinct appt and component appt additional actions
     */
    public List getAllAdditionalActions() {
        // With components, builds a new list of this appointment's actions followed by each
        // component's, gathered recursively, and removes duplicates by string equality. Without
        // components it returns the field itself, so a caller's changes to that list reach this
        // object.
        if (hasComponentAppointments()) {
            List distinctActions = new ArrayList<>(additionalActions);
            for (Appointment comp : getComponentAppointments()) {
                distinctActions.addAll(comp.getAllAdditionalActions());
            }
            return ListUtil.removeDuplicates(distinctActions, new ListUtil.IDuplicateDetector() {
                @Override
                public boolean isDuplicate(Object first, Object second) {
                    return areEqual((String) first, (String) second);
                }

                public boolean areEqual(String s, String s1) {
                    return s.equals(s1);
                }
            });
        } else {
            return additionalActions;
        }
    }

    /**
     * Returns if appointment is of admissions type
     * @return True if appointment is of admissions type
     */
    public boolean isAdmissionCategory() {
        // Only these three of the ten categories count; PastED, UpcomingED and both surgery
        // categories do not.
        return visitCategory == VisitCategory.UpcomingAdmission ||
                visitCategory == VisitCategory.UpcomingLD ||
                visitCategory == VisitCategory.PastAdmission;
    }

    /**
     * Returns true if there is any component appointment present or not
     */
    public boolean hasComponentAppointments() {
        return componentAppointments.size() > 0;
    }

    /**
     * Check whether this appointment has more than one component appointment.
     */
    public boolean hasMultipleComponents() {
        return getComponentAppointments().size() > 1;
    }

    public List<Appointment> getComponentAppointments() {
        return componentAppointments;
    }

    /**
     * @param bHasMoAvs true if MO AVS is available
     */
    public void setHasMoAvs(boolean bHasMoAvs) {
        hasMoAvs = bHasMoAvs;
    }

    /**
     * @return boolean value indicating whether MO AVS document is available
     */
    public boolean hasMoAvs() {
        return hasMoAvs;
    }

    /**
     * @param avsType id of AVS Type
     */
    public void setAvsType(AvsType avsType) {
        this.avsType = avsType;
    }

    /**
     * @return id of AVS Type
     */
    public AvsType getAvsType() {
        return avsType;
    }

    /**
     * @param isNotesOnly if the appointment is a notes only appointment
     */
    public void setNotesOnly(boolean isNotesOnly) {
        this.isNotesOnly = isNotesOnly;
    }

    public boolean isNotesOnly() {
        return isNotesOnly;
    }

    private void setHtmlPatientInstructions(String htmlPatientInstructions) {
        this.htmlPatientInstructions = htmlPatientInstructions;
    }

    /**
     * @return The HTML patient instructions
     */
    public String getHtmlPatientInstructions() {
        return htmlPatientInstructions;
    }

    public String getDisplayLocation() {
        // With components, the parent's own department and provider are not consulted. The first
        // component with a non-blank location supplies it, and getDisplayLocation runs twice for
        // that component, once through hasDisplayLocation. Without components, the department's
        // display name wins over the provider's location name, and the result is null when both
        // are blank.
        if (hasComponentAppointments()) {
            for (Appointment comp : getComponentAppointments()) {
                if (comp.hasDisplayLocation()) {
                    return comp.getDisplayLocation();
                }
            }
        } else {
            WPDepartment d = getPrimaryDepartment();
            WPProvider p = getPrimaryProvider();

            if (d != null && !StringUtils.isNullOrWhiteSpace(d.getDisplayName())) {
                return d.getDisplayName();
            }
            if (p != null && !StringUtils.isNullOrWhiteSpace(p.getLocationName())) {
                return p.getLocationName();
            }
        }
        return null;
    }

    public boolean hasDisplayLocation() {
        return !StringUtils.isNullOrWhiteSpace(getDisplayLocation());
    }

    /**
     * @param patientInstruction The patient instructions to display to the user
     */
    public void setPatientInstruction(String patientInstruction) {
        this.patientInstruction = patientInstruction;
    }

    /**
     * For upcoming admissions, returns the instructions of the surgical cases; otherwise the patient instruction.
     */
    public String getPatientInstruction() {
        // Joins the non-empty instructions of the surgical cases with newlines. For example, cases
        // with "Fast" and an empty instruction give "Fast". If no case has an instruction the
        // result is an empty string, and patientInstruction is not used at all.
        if (visitCategory == VisitCategory.UpcomingAdmission) {
            List cases = this.surgicalCases;
            if (cases != null && cases.size() > 0) {
                List instructions = new ArrayList<>();
                for (SurgicalCase surgicalCase : (List<SurgicalCase>) this.surgicalCases) {
                    String instruction = surgicalCase.getPatientInstructions();
                    if (!StringUtil.isNullOrEmpty(instruction)) {
                        instructions.add(instruction);
                    }
                }
                return TextUtils.join("\n", instructions);
            }
        }
        return patientInstruction;
    }

    public VisitCategory getVisitCategory() {
        return visitCategory;
    }

    public void setVisitCategory(VisitCategory visitCategory) {
        this.visitCategory = visitCategory;
    }

    public boolean isUpcomingEd() {
        return visitCategory == VisitCategory.UpcomingED;
    }

    public Date getDischargeDate() {
        return dischargeDate;
    }

    public void setDischargeDate(Date dischargeDate) {
        this.dischargeDate = dischargeDate;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    /**
     * The int field is boxed on return, so the result is never null.
     */
    public Integer getDurationMinutes() {
        return durationMinutes;
    }

    public Date getQueueJoinTime() {
        return queueJoinTime;
    }

    public boolean isArrivalWindowOpen() {
        // Depends only on flags and on an arrival time being present; it does not compare anything
        // with the current clock.
        return this.showOnlyArrivalTime && arrivalDateTime != null && !isTimeTbd && !isTimeNull;
    }

    public boolean canReschedule() {
        return canReschedule;
    }

    public Date getArrivalWindowStart() {
        return arrivalWindowStart;
    }

    public Date getArrivalWindowEnd() {
        return arrivalWindowEnd;
    }

    public boolean isExternalOrganization() {
        // Reads the organizationInfo field, not the first entry of orgInfoList that
        // getOrganizationInfo returns.
        return organizationInfo != null && organizationInfo.isExternal();
    }

    public boolean isUnverifiedOnDemandVideoVisit() {
        return isUnverifiedOnDemandVideoVisit;
    }

    public Date getArrivalDateTime() {
        return arrivalDateTime;
    }

    public List getOrganizationInfoList() {
        // Reading changes state: an empty list gets organizationInfo added, with a new one created
        // if the field is null. After this call the list is never empty, and the same object sits
        // in both the field and the list.
        if (orgInfoList.size() == 0) {
            if (organizationInfo == null) {
                organizationInfo = new OrganizationInfo();
            }
            orgInfoList.add(organizationInfo);
        }
        return orgInfoList;
    }

    public OrganizationInfo getOrganizationInfo() {
        // Returns the list's first entry, which after setOrgInfoList may differ from the
        // organizationInfo field that isExternalOrganization and equals read.
        if (getOrganizationInfoList().size() > 0) {
            return (OrganizationInfo) orgInfoList.get(0);
        } else {
            return new OrganizationInfo();
        }
    }

    public void setOrgInfoList(List list) {
        orgInfoList.clear();
        orgInfoList.addAll(list);
    }

    public void setOrganizationInfo(OrganizationInfo organizationInfo) {
        this.organizationInfo = organizationInfo;
    }

    public ArrivalStatus getArrivalStatus() {
        return arrivalStatus;
    }

    public ArrayList getVideoVisitInvitedGuests() {
        return videoVisitInvitedGuests;
    }

    public int getEarlyStartDuration() {
        return earlyStartDuration;
    }

    public String getEarlyArrivalReason() {
        return earlyArrivalReason;
    }

    public void setNotViewed(boolean notViewed) {
        isNotViewed = notViewed;
    }

    public boolean isNotViewed() {
        return this.isNotViewed;
    }

    /**
     * Whether the patient attends from elsewhere: a video or telephone visit.
     */
    public boolean isVirtual() {
        // A null visitMode counts as not virtual.
        return visitMode == VisitMode.Video || visitMode == VisitMode.Telephone;
    }

    public boolean isTelemedicine() {
        return isTelemedicine;
    }

    public boolean canAddToWaitList() {
        return canAddToWaitList;
    }

    public TelemedicineCannotJoinReason getCannotJoinReason() {
        return cannotJoinReason;
    }

    public boolean isCanceled() {
        return isCanceled;
    }

    public void setCanceled(boolean canceled) {
        isCanceled = canceled;
    }

    public void setHasPdfSnapshot(boolean hasPdfSnapshot) {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    public Boolean canDisplayDuration() {
        return canDisplayDuration;
    }

    public void setConfirmStatus(AppointmentConfirmStatus confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    public AppointmentConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }

    public boolean needsAdditionalSteps(){
        // Once the arrival status is CHECKEDIN the server's flag is ignored; SIGNEDIN or EDARRIVED
        // still report it.
        return areAdditionalStepsRequired && this.getArrivalStatus() != ArrivalStatus.CHECKEDIN;
    }

    public void setOnWaitList(boolean onWaitList) {
        isOnWaitList = onWaitList;
    }

    public boolean isOnWaitList() {
        return isOnWaitList;
    }

    public void setDischargeDateSet(boolean isDischargeDateSet) {
        this.isDischargeDateSet = isDischargeDateSet;
    }

    public boolean isInProgress() {
        return isInProgress;
    }

    public boolean isClinicalNoteAvailable() {
        return isClinicalNoteAvailable;
    }

    public void setClinicalNoteAvailable(boolean clinicalNoteAvailable) {
        isClinicalNoteAvailable = clinicalNoteAvailable;
    }

    public boolean canJoinVideoVisit() {
        return canJoinVideoVisit;
    }

    public boolean hasPvg() {
        return hasPvg;
    }

    public boolean isOnDemand() {
        return isOnDemand;
    }

    /**
     * A scheduled visit, as opposed to an e-visit or an on-demand visit.
     */
    public boolean isNotEvisitAndScheduled() {
        return !isEVisit() && !isOnDemand();
    }

    /**
     * The prompt to turn on notifications for when the provider is ready is left out when that
     * notification has already been sent, or when the patient does not join this visit by video
     * from the device (a telephone, clinic-to-clinic or patient-not-present visit).
     */
    public boolean shouldSkipNotificationPrompt() {
        return hasNotificationSent || visitMode == VisitMode.Telephone || visitMode == VisitMode.ClinicToClinicVideo
                || visitMode == VisitMode.PatientNotPresent;
    }

    /**
     * Returns whether the time is TBD; a known time of day takes precedence.
     */
    public boolean isTimeTbd(){
        // A known time of day overrides the TBD flag. For example, isTimeTbd true with text "AM"
        // reports false, and true with no time of day reports true.
        if (isTimeTbd && hasSurgeryTimeOfDay()) {
            return false;
        }
        return isTimeTbd;
    }

    public boolean canInviteVideoVisitGuests() {
        return canInviteVideoVisitGuests;
    }

    public void setLeftWithoutSeen(boolean leftWithoutSeen) {
        this.leftWithoutSeen = leftWithoutSeen;
    }

    /**
     * @return whether we should show leftWithoutSeen text.
     */
    public boolean isLeftWithoutSeen() {
        return leftWithoutSeen;
    }

    public void setShowOnlyArrivalTime(boolean showOnlyArrivalTime) {
        this.showOnlyArrivalTime = showOnlyArrivalTime;
    }

    public boolean isDxrAppointment() {
        return isDxrAppointment;
    }

    public String getDisplayTitle(Context context) {
        // Resolves getVisitTitle against the given Context; titles built from resources or
        // component titles need it.
        return this.getVisitTitle().getText(context);
    }

    public int getNumberOfAvailableAppointments() {
        return numberOfAvailableAppointments;
    }

    public void setArrivalAllowedStatus(ArrivalAllowedStatus arrivalAllowedStatus){
        this.arrivalAllowedStatus = arrivalAllowedStatus;
    }

    public ArrivalAllowedStatus getArrivalAllowedStatus(){
        // A null field is reported as UNKNOWN.
        return Objects.requireNonNullElse(this.arrivalAllowedStatus, ArrivalAllowedStatus.UNKNOWN);
    }

    public boolean isNoShow() {
        return isNoShow;
    }

    public void setNoShow(boolean noShow) {
        isNoShow = noShow;
    }

    public void setArrivalAdditionalActions(List actions) {
        // Copies into the existing list, then rebuilds contextualFeatures so that each
        // FeatureDetails becomes a CustomFeature marked CONTEXTUAL_FDI. Items must be
        // FeatureDetails, or the cast in the loop fails. Passing the list from
        // getArrivalAdditionalActions itself clears the source before copying, leaving both lists
        // empty.
        this.arrivalAdditionalActions.clear();
        this.arrivalAdditionalActions.addAll(actions);
        this.contextualFeatures.clear();

        for (FeatureDetails feature : (List<FeatureDetails>) getArrivalAdditionalActions()) {
            CustomFeature newFeature = CustomFeature.createFromFeatureDetails(feature, true);
            newFeature.setFeatureType(CustomFeature.WPFeatureType.CONTEXTUAL_FDI);
            this.contextualFeatures.add(newFeature);
        }
    }

    public List getArrivalAdditionalActions() {
        return arrivalAdditionalActions;
    }

    public boolean allowsUserInitiatedArrival() {
        return this.isUserInitiatedArrivalAllowed;
    }

    public void setUserInitiatedArrivalAllowed(boolean isUserInitiatedArrivalAllowed) {
        this.isUserInitiatedArrivalAllowed = isUserInitiatedArrivalAllowed;
    }

    public String getTicketId() {
        return ticketId;
    }

    public String getAppointmentName() {
        return appointmentName;
    }

    public boolean isCeoOptedIn() {
        return isCeoOptedIn;
    }

    public boolean shouldShowPfioLink() {
        return showPfioLink;
    }

    /**
     * Denotes this is an EVisit Appointment.
     */
    public boolean isEVisit(){
        return isEVisit;
    }

    /**
     * Returns the EVisit associated with this appointment.
     *
     * @return the EVisit
     */
    public EVisit getEVisit(){
        return eVisit;
    }

    /**
     * For a parent with components, only the components that
     * AppointmentDisplayManager.isECheckInAvailable accepts are counted, each reporting its own
     * status recursively. If none is accepted the result is Unknown, and without components the
     * stored eCheckInStatus is returned.
     */
    public ECheckInStatus getECheckInStatus() {

        // Multi component appointment, per component ECheckInStatus determined.
        if (this.hasComponentAppointments()) {

            final List filtered = ListUtil.filter(this.getComponentAppointments(), new ListUtil.IConditionalPredicate() {
                public boolean isIncluded(Appointment appointment) {
                    return AppointmentDisplayManager.isECheckInAvailable(appointment);
                }

                @Override
                public boolean apply(Object o) {
                    return isIncluded((Appointment) o);
                }
            });

            boolean allCompleted = true;
            boolean anyInProgress = false;
            boolean anyNotStarted = false;

            if (filtered == null || filtered.size() == 0) {
                return ECheckInStatus.Unknown;
            }
            for (Appointment appt : (List<Appointment>) filtered) {
                switch (appt.getECheckInStatus()) {
                    case Completed:
                        break;
                    case InProgress:
                        allCompleted = false;
                        anyInProgress = true;
                        break;
                    case NotStarted:
                        allCompleted = false;
                        anyNotStarted = true;
                        break;
                    default:
                        allCompleted = false;
                        break;
                }
            }
            // The order of checks is: all Completed, then any InProgress, then any NotStarted,
            // else Unknown. For example, [Completed, NotStarted] gives NotStarted and [InProgress,
            // NotStarted] gives InProgress. [Completed, NotNeeded] gives Unknown, because
            // NotNeeded clears allCompleted without setting another flag.
            if (allCompleted)
                return ECheckInStatus.Completed;
            if (anyInProgress)
                return ECheckInStatus.InProgress;
            if (anyNotStarted)
                return ECheckInStatus.NotStarted;

            return ECheckInStatus.Unknown;
        } else {
            return this.eCheckInStatus;
        }
    }

    public boolean hasPaymentRequired() {
        return hasPaymentRequired;
    }

    public boolean hasNotificationSent() {
        return hasNotificationSent;
    }

    public void setHasNotificationSent(boolean hasNotificationSent) {
        this.hasNotificationSent = hasNotificationSent;
    }

    /**
     * @return Instructions for the next check in step
     */
    public String getPatientNextStepInstructions() {
        return patientNextStepInstructions;
    }

    public void setPatientNextStepInstructions(String patientNextStepInstructions) {
        this.patientNextStepInstructions = patientNextStepInstructions;
    }

    public boolean isDepartmentVisible() {
        // A missing department counts as visible, and isDepartmentAddressVisible and
        // isDepartmentPhoneVisible apply the same rule.
        if (getPrimaryDepartment() == null) {
            return true;
        } else {
            return getPrimaryDepartment().isVisible();
        }
    }

    public boolean isDepartmentAddressVisible() {
        if (getPrimaryDepartment() == null) {
            return true;
        }
        return getPrimaryDepartment().isAddressVisible();
    }

    /**
     * @return whether the primary department has a phone number the patient can call
     */
    public boolean hasPhoneNumber() {
        // False when there is no department or its phone is null or empty.
        return getPrimaryDepartment() != null && !StringUtils.isNullOrEmpty(getPrimaryDepartment().getPhone());
    }

    public boolean isDepartmentPhoneVisible() {
        if (getPrimaryDepartment() == null) {
            return true;
        }
        return getPrimaryDepartment().isPhoneVisible();
    }

    public LatLng getDepartmentLatLng() {
        // Requires a primary provider as well as a department, though only the department is read.
        // Without both it returns (0, 0).
        if (getPrimaryProvider() != null && getPrimaryDepartment() != null) {
            return getPrimaryDepartment().getLatLng();
        }
        return new LatLng(0.0, 0.0);
    }

    public int getDepartmentPriority() {
        // Falls back to 100 under the same provider and department condition as
        // getDepartmentLatLng.
        if (getPrimaryProvider() != null && getPrimaryDepartment() != null) {
            return getPrimaryDepartment().getPriority();
        }
        return 100;
    }

    public void setSurgery(boolean isSurgery) {
        this.isSurgery = isSurgery;
    }

    public boolean isSurgeryVisit() {
        // A known category decides: UpcomingSurgery gives true, and every other known category,
        // PastSurgery included, gives false. Only Unknown falls back to the isSurgery flag.
        if(visitCategory == VisitCategory.Unknown) {
            return isSurgery;
        }
        return visitCategory == VisitCategory.UpcomingSurgery;
    }

    /**
     * Gives whether clinical information is available for this appointment
     */
    public boolean isClinicalInfoAvailable() {
        return clinicalInfoAvailable;
    }

    public void setClinicalInfoAvailable(boolean canSendClinicalInfo) {
        this.clinicalInfoAvailable = canSendClinicalInfo;
    }

    public boolean isPvgLimitedToEncounter() {
        return isPvgLimitedToEncounter;
    }

    public boolean isAdvice() {
        return isAdvice;
    }

    public boolean isRestricted() {
        return isRestricted;
    }

    public boolean isGpsExcluded() {
        return isGpsExcluded;
    }

    public boolean isAddressExcluded() {
        return isAddressExcluded;
    }

    /**
     * An organization id blocks a match only when both sides have a non-blank one that differs.
     * After that, CSNs decide if both are non-null, then dateText if both are non-null. Failing
     * both, the two are equal only when both dateTexts are null. hashCode returns a constant to
     * stay consistent with this.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) {
            return false;
        }
        if (o instanceof Appointment) {
            Appointment a2 = (Appointment) o;
            String a2Csn = a2.getCsn();
            String a2DateTxt = a2.getDateText();
            String a2OrgId = null;
            // Calling getOrganizationInfo on the other object may add its organizationInfo to its
            // orgInfoList as a side effect.
            if (a2.getOrganizationInfo() != null) {
                a2OrgId = a2.getOrganizationInfo().getOrganizationID();
            }
            // If both appointments have an org id, check if they match
            if (this.organizationInfo != null && this.organizationInfo.getOrganizationID() != null
                    && !StringUtils.isNullOrWhiteSpace(this.organizationInfo.getOrganizationID()) && !StringUtils.isNullOrWhiteSpace(a2OrgId)) {
                if (!this.organizationInfo.getOrganizationID().equals(a2OrgId)) {
                    return false;
                }
            }
            // For example, CSN "12" against a null CSN with equal dateText "Mon" gives equal,
            // while CSNs "12" and "13" give unequal even with the same dateText.
            if (a2Csn != null && csn != null) {
                return a2Csn.equals(csn);
            }
            if (a2DateTxt != null && dateText != null) {
                return a2DateTxt.equals(dateText);
            }
            return dateText == null && a2DateTxt == null;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // equals may match on the CSN or on dateText, so neither field can feed the hash; a
        // constant keeps equal appointments hashing alike.
        return 31;
    }

    public boolean shouldHideVisitTime() {
        return shouldHideVisitTime;
    }

    public boolean hasExternalVisitSummarySecurity() {
        return hasExternalVisitSummarySecurity;
    }

    public void setHasExternalVisitSummarySecurity(boolean hasExternalVisitSummarySecurity) {
        this.hasExternalVisitSummarySecurity = hasExternalVisitSummarySecurity;
    }

    public boolean hasExternalApptDetailsSecurity() {
        return hasExternalApptDetailsSecurity;
    }

    public void setHasExternalApptDetailsSecurity(boolean hasExternalApptDetailsSecurity) {
        this.hasExternalApptDetailsSecurity = hasExternalApptDetailsSecurity;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    public void setWaitListEntry(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    public String getEncryptedLvvid() {
        return encryptedLvvid;
    }

    public JustScheduledDetails getJustScheduledDetails() {
        return this.justScheduledDetails;
    }

    public void setJustScheduledDetails(JustScheduledDetails justScheduledDetails) {
        this.justScheduledDetails = justScheduledDetails;
    }

    public boolean isInHomeVisit() {
        return isInHomeVisit;
    }

    public boolean isInfinite() {
        return isInfinite;
    }

    public boolean isResidentialMed() {
        return isResidentialMed;
    }

    public boolean hasMopvd() {
        return hasMopvd;
    }

    public boolean isEcheckInRequired() {
        return isEcheckInRequired;
    }

    public boolean showPfioLink() {
        return showPfioLink;
    }

    public List getFeedbackQuestionnaireLinks() {
        return feedbackQuestionnaireLinks;
    }

    public List<HistoryQuestionnaire> getHistoryQuestionnaires(){
        return historyQuestionnaires;
    }

    public List<Questionnaire> getQuestionnaires() {
        return questionnaires;
    }

    public List<ECheckInStep> getECheckInSteps() {
        return eCheckInSteps;
    }

    public AppointmentLocation getLocation() {
        return location;
    }

    public String getBarcodeKey() {
        return barcodeKey;
    }

    public Bitmap getBarcodeBitmap() {
        // RGB_565 without dithering or density scaling decodes the image at its own pixel size. A
        // null barcode returns null, and BitmapFactory also returns null for bytes it cannot
        // decode, such as the empty array left by unparceling a null barcode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        byte[] bytes = barcode;
        if (bytes == null) {
            return null;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public int getSelfArrivalMechanism() {
        return selfArrivalMechanism;
    }

    public void setSelfArrivalMechanism(int selfArrivalMechanism) {
        this.selfArrivalMechanism = selfArrivalMechanism;
    }

    public List<SurgicalCase> getSurgicalCases() {
        // Replaces a null list with an empty one and keeps it, so the loops that follow can
        // iterate without a null check.
        if (surgicalCases == null) {
            surgicalCases = new ArrayList<>();
        }
        return surgicalCases;
    }

    /**
     * Returns the procedure count, counting the surgical case procedures when no count was given.
     */
    public int getProcedureCount() {
        // A positive server count wins. Otherwise procedures are summed across cases, and
        // primaryProcedureName is set as a side effect when the running total is exactly 1 after a
        // case. For example, cases with 0, 1 and 2 procedures give 3, with the name taken from the
        // second case. A first case with 2 procedures never reaches 1, so the name stays as it
        // was.
        int procedureCount = this.procedureCount;
        if (procedureCount > 0) {
            return procedureCount;
        }
        if (!getSurgicalCases().isEmpty()) {
            int count = 0;
            for (SurgicalCase surgicalCase : (List<SurgicalCase>) surgicalCases) {
                List procedures = surgicalCase.getProcedures();
                if (procedures != null) {
                    count += procedures.size();
                    if (count == 1 && !procedures.isEmpty()) {
                        primaryProcedureName = ((SurgicalProcedure) procedures.get(0)).getName();
                    }
                }
            }
            return count;
        }
        return 0;
    }

    public DisplayText getHospitalVisitTitle() {
        return new DisplayText.ResourceText(R.string.wp_appointment_type_hospital_visit);
    }

    public DisplayText getStatusText() {
        // No-show takes precedence over canceled, which takes precedence over left without being
        // seen; null means none of the three applies.
        if (isNoShow()) {
            return new DisplayText.ResourceText(R.string.wp_appointment_status_noshow);
        }
        if (isCanceled()) {
            return new DisplayText.ResourceText(R.string.wp_appointment_status_canceled);
        }
        if (isLeftWithoutSeen()) {
            return new DisplayText.ResourceText(R.string.wp_appointment_status_leftwithoutseen);
        }
        return null;
    }

    public DisplayText getVisitTitle() {
        // Categories with their own titles are decided first. For every other category the
        // visitType name is used when it is not blank, so a named visit never shows component
        // titles. For UpcomingAdmission, getProcedureCount must run before primaryProcedureName is
        // read, since it may set that name.
        switch (getVisitCategory()) {
            case PastAdmission:
                if (isResidentialMed()) {
                    return new DisplayText.ResourceText(R.string.wp_appointment_type_stay);
                }
                return getHospitalVisitTitle();
            case UpcomingAdmission: {
                if (isResidentialMed()) {
                    return new DisplayText.ResourceText(R.string.wp_appointment_type_stay);
                }
                int count = getProcedureCount();
                // A count of 0 gives the hospital visit title and 2 or more the upcoming
                // procedures title. Exactly 1 gives the procedure's name, or the hospital visit
                // title when the name is blank.
                if (count == 0) {
                    return new DisplayText.ResourceText(R.string.wp_appointment_type_hospital_visit);
                }
                if (count != 1) {
                    return new DisplayText.ResourceText(R.string.wp_appointment_type_upcoming_procedures);
                }
                if (StringUtils.isNullOrWhiteSpace(primaryProcedureName)) {
                    return new DisplayText.ResourceText(R.string.wp_appointment_type_hospital_visit);
                }
                return new DisplayText.StringText(primaryProcedureName);
            }
            case UpcomingLD:
                return new DisplayText.ResourceText(R.string.wp_appointment_type_upcoming_delivery);
            default:
                break;
        }
        if (StringUtils.isNullOrWhiteSpace(visitType.getName())) {
            // componentCount is fixed now, but titles are resolved later, when the text is built
            // with a Context. For example, four components give the first component's title and
            // "3" for the rest, and exactly two give both titles.
            final int componentCount = getComponentAppointments().size();
            if (hasComponentAppointments() && componentCount > 0) {
                if (componentCount == 1) {
                    return getComponentAppointments().get(0).getVisitTitle();
                }
                return new DisplayText.ContextText(new DisplayText.ContextText.TextSupplier() {
                    @Override
                    public String createText(Context context) {
                        String firstTitle = getComponentAppointments().get(0).getDisplayTitle(context);
                        if (componentCount == 2) {
                            return context.getString(R.string.wp_appointment_panel_visit_title_two_component_appointments,
                                    firstTitle, getComponentAppointments().get(1).getDisplayTitle(context));
                        }
                        return context.getString(R.string.wp_appointment_panel_visit_title_more_than_two_component_appointments,
                                firstTitle, Integer.toString(componentCount - 1));
                    }
                });
            }
            return new DisplayText.ResourceText(R.string.wp_appointment_visit_default_name);
        }
        // The reason is read from getEVisit when the title is built, so eVisit must be non-null
        // whenever isEVisit is true; the e-visit label comes from CustomStrings at display time.
        if (isEVisit()) {
            final String reasonForVisit = getEVisit().getReasonForVisit();
            return new DisplayText.ContextText(new DisplayText.ContextText.TextSupplier() {
                @Override
                public String createText(Context context) {
                    return context.getString(R.string.wp_evisit_visit_type_display,
                            CustomStrings.getString(context, CustomStrings.StringType.EVISIT_TITLE), reasonForVisit);
                }
            });
        }
        // The visit type's name is shown as it stands, with no resource lookup.
        return new DisplayText.StringText(visitType.getName());
    }
}
