/*
 * Models one scheduled appointment that is filled from an XML response and carried between Android
 * components as a Parcelable. parse walks the XML from the current position to the given end tag,
 * matching child tag names without regard to case and routing each one to a field or a nested
 * parser. The parcel constructor and writeToParcel must list the fields in exactly the same order,
 * with sentinels such as -1 for a missing date and a length prefix for the barcode bytes. Derived
 * values, namely the primary provider, the time zone and the barcode bitmap, are worked out on
 * demand from the stored fields. Equality depends only on the CSN and appointment ID.
 */
package epic.mychart.android.library.appointments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.customobjects.WPCategory;
import epic.mychart.android.library.utilities.ActivityUtil;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.ServiceRequest;
import epic.mychart.android.library.utilities.DateFormatter;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.messages.HistoryQuestionnaire;
import epic.mychart.android.library.sharedmodel.Questionnaire;
import epic.mychart.android.library.sharedmodel.WPProvider;
import epic.mychart.android.library.telemedicine.InitVideoResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Holds the information about a scheduled appointment
 */
public class Appointment implements IParcelable {

    /**
     * appointmentId and csn are the only fields that equals compares. parse fills them from the
     * "Dat" and "CSN" tags.
     */
    private String appointmentId;
    private String csn;

    /**
     * Final, so the default constructor has to create an empty category that parseVisitType then
     * fills in place. The parcel constructor instead takes whatever object readParcelable returns.
     */
    private final WPCategory visitType;

    private String secondaryName;
    private Date date;
    private boolean timeNull;
    private boolean telemedicine;
    private boolean canJoinVideoVisit;
    /**
     * Both this field and eCheckInStatus start with non-null defaults because writeToParcel calls
     * getCode on each of them without a null check.
     */
    private InitVideoResponse.VideoCheckInStatus cannotJoinReason = InitVideoResponse.VideoCheckInStatus.UNDEFINED;
    private boolean timeTbd;
    private String deptTimeZone;
    /**
     * Cache that only getTimeZone fills. writeToParcel does not write it, so a restored
     * appointment works it out again from deptTimeZone or the provider.
     */
    private TimeZone timeZone;
    private boolean canAddToWaitList;
    private WaitListEntry waitListEntry;
    private boolean onWaitList;

    /**
     * Holds the most recent single Provider tag, and getPrimaryProvider returns it only when
     * providers is empty.
     */
    private WPProvider provider;

    private final ArrayList<WPProvider> providers = new ArrayList<>(1);
    private final ArrayList<HistoryQuestionnaire> historyQuestionnaires = new ArrayList<>(0);
    private final ArrayList<Questionnaire> questionnaires = new ArrayList<>(0);
    private boolean cancelRequestAllowed;
    private boolean cancelDirectAllowed;
    private boolean cancelRequestSent;
    private ConfirmStatus confirmStatus;
    private String patientInstruction;
    private boolean surgery;
    private boolean edVisit;
    private boolean clinicalInformationAvailable;
    private boolean hasPdfSnapshot;
    private String surgeryTimeOfDay;
    private String barcodeKey;
    private boolean canDisplayDuration;
    private int durationMinutes;
    private String earlyArrivalReason;

    private ECheckInStatus eCheckInStatus = ECheckInStatus.Unknown;
    private Date arrivalDateTime;
    private Copay copay;
    private boolean additionalStepsRequired;

    private boolean canReschedule;
    private boolean extraFlag;

    /**
     * Raw image bytes decoded from the Barcode tag's text. The field stays null until that tag is
     * parsed.
     */
    private byte[] barcode = null;

    public Appointment() {
        visitType = new WPCategory();
    }

    /**
     * Every read here must follow writeToParcel's write order exactly, because Parcel values carry
     * no names. Inserting or reordering a field on only one side shifts every later value.
     */
    public Appointment(Parcel parcel) {
        appointmentId = parcel.readString();
        csn = parcel.readString();

        visitType = parcel.readParcelable(WPCategory.class.getClassLoader());

        secondaryName = parcel.readString();
        provider = parcel.readParcelable(WPProvider.class.getClassLoader());
        parcel.readTypedList(historyQuestionnaires, HistoryQuestionnaire.CREATOR);
        parcel.readTypedList(questionnaires, Questionnaire.CREATOR);

        // writeToParcel stores "" for a null status. valueOf("") throws IllegalArgumentException,
        // and the catch turns that back into null.
        try {
            confirmStatus = ConfirmStatus.valueOf(parcel.readString());
        } catch (IllegalArgumentException e) {
            confirmStatus = null;
        }
        patientInstruction = parcel.readString();
        surgeryTimeOfDay = parcel.readString();

        // The 17 slots follow the array order in writeToParcel, for example slot 7 is telemedicine
        // in both places. A new flag needs the size and both lists changed together.
        boolean[] booleanArray = new boolean[17];
        parcel.readBooleanArray(booleanArray);
        timeNull = booleanArray[0];
        cancelRequestAllowed = booleanArray[1];
        cancelDirectAllowed = booleanArray[2];
        cancelRequestSent = booleanArray[3];
        surgery = booleanArray[4];
        edVisit = booleanArray[5];
        clinicalInformationAvailable = booleanArray[6];
        telemedicine = booleanArray[7];
        canJoinVideoVisit = booleanArray[8];
        timeTbd = booleanArray[9];
        canAddToWaitList = booleanArray[10];
        hasPdfSnapshot = booleanArray[11];
        canDisplayDuration = booleanArray[12];
        onWaitList = booleanArray[13];
        additionalStepsRequired = booleanArray[14];
        canReschedule = booleanArray[15];
        extraFlag = booleanArray[16];

        // -1 was written for a null date. Only positive values build a Date, so -1 comes back as
        // null.
        long date = parcel.readLong();
        if (date > 0) {
            this.date = new Date(date);
        }
        copay = parcel.readParcelable(Copay.class.getClassLoader());
        deptTimeZone = parcel.readString();
        parcel.readTypedList(providers, WPProvider.CREATOR);
        waitListEntry = parcel.readParcelable(WaitListEntry.class.getClassLoader());

        eCheckInStatus = ECheckInStatus.fromCode(parcel.readInt());
        long arrivalDate = parcel.readLong();
        if (arrivalDate > 0) {
            arrivalDateTime = new Date(arrivalDate);
        }
        // The length prefix sizes the array before readByteArray fills it. A null barcode was
        // written as length 0, so it is restored as an empty array rather than null.
        barcode = new byte[parcel.readInt()];
        parcel.readByteArray(this.barcode);
        durationMinutes = parcel.readInt();
        earlyArrivalReason = parcel.readString();
        barcodeKey = parcel.readString();
        cannotJoinReason = InitVideoResponse.VideoCheckInStatus.fromCode(parcel.readInt());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appointmentId);
        dest.writeString(csn);

        dest.writeParcelable(visitType, flags);

        dest.writeString(secondaryName);
        dest.writeParcelable(provider, flags);
        dest.writeTypedList(historyQuestionnaires);
        dest.writeTypedList(questionnaires);
        // The empty string marks a null status, which the parcel constructor converts back through
        // its catch block.
        dest.writeString(confirmStatus == null ? "" : confirmStatus.name());
        dest.writeString(patientInstruction);
        dest.writeString(surgeryTimeOfDay);
        // Changing this order must be mirrored in the slot assignments of the parcel constructor.
        dest.writeBooleanArray(new boolean[]{
                timeNull,
                cancelRequestAllowed,
                cancelDirectAllowed,
                cancelRequestSent,
                surgery,
                edVisit,
                clinicalInformationAvailable,
                telemedicine,
                canJoinVideoVisit,
                timeTbd,
                canAddToWaitList,
                hasPdfSnapshot,
                canDisplayDuration,
                onWaitList,
                additionalStepsRequired,
                canReschedule,
                extraFlag
        });
        // -1 is the sentinel for a null date, read back by the constructor's positive-value check.
        dest.writeLong(date == null ? -1 : date.getTime());
        dest.writeParcelable(copay, flags);
        dest.writeString(deptTimeZone);
        dest.writeTypedList(providers);
        dest.writeParcelable(waitListEntry, flags);

        dest.writeInt(eCheckInStatus.getCode());
        long arrivalDate = -1;
        if (arrivalDateTime != null) {
            arrivalDate = arrivalDateTime.getTime();
        }
        dest.writeLong(arrivalDate);
        // The length goes first so the reader can allocate a correctly sized array. An empty array
        // stands in for null so that the length and the bytes always agree.
        dest.writeInt(barcode == null ? 0 : barcode.length);
        dest.writeByteArray(barcode == null ? new byte[0] : barcode);
        dest.writeInt(durationMinutes);
        dest.writeString(earlyArrivalReason);
        dest.writeString(barcodeKey);
        dest.writeInt(cannotJoinReason.getCode());
    }

    /**
     * Android uses this creator to rebuild appointments from a Parcel, including typed lists of
     * them. Each call runs the parcel constructor.
     */
    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel source) {
            return new Appointment(source);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    public void setAppointmentId(String appointmentId) {
        this.appointmentId = appointmentId;
    }

    public String getAppointmentId() {
        return appointmentId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setTimeNull(boolean timeNull) {
        this.timeNull = timeNull;
    }

    public boolean isTimeNull() {
        return timeNull;
    }

    public void setCsn(String csn){ this.csn = csn; }

    public String getCsn(){ return csn; }

    /**
     * When the tag's namespace matches the one ResponseParser reports for the 2014 service type,
     * the visit type is read as a structured category ending at "VisitType". Otherwise the tag's
     * text becomes the category's name.
     */
    void parseVisitType(XmlPullParser xmlPullParser) throws XmlPullParserException, IOException {
        String namespace = xmlPullParser.getNamespace();
        if (namespace.equalsIgnoreCase(ResponseParser.getNamespace(ServiceRequest.ServiceType.MyChart_2014_Service))) {
            visitType.parse(xmlPullParser, "VisitType");
        } else {
            visitType.setName(xmlPullParser.nextText());
        }
    }

    public String getVisitTypeName() {
        return visitType.getName();
    }

    public void setProvider(WPProvider provider) {
        this.provider = provider;
    }

    /**
     * @return The primary provider for this encounter.
     */
    public WPProvider getPrimaryProvider() {
        // providers is always a non-null list, so this picks its first entry whenever one exists.
        // Otherwise it falls back to the single provider field, which may be null.
        if (providers != null && providers.size() > 0) {
            return providers.get(0);
        } else {
            return provider;
        }
    }

    /**
     * @return the list of history questionnaires for this appointment.
     */
    public List<HistoryQuestionnaire> getHistoryQuestionnaires() {
        return historyQuestionnaires;
    }

    /**
     * @return the list of questionnaires for this appointment
     */
    public List<Questionnaire> getQuestionnaires() {
        return questionnaires;
    }

    public void setCancelRequestAllowed(boolean cancelRequestAllowed) {
        this.cancelRequestAllowed = cancelRequestAllowed;
    }

    public boolean isCancelRequestAllowed() {
        return cancelRequestAllowed;
    }

    public void setCancelDirectAllowed(boolean cancelDirectAllowed) {
        this.cancelDirectAllowed = cancelDirectAllowed;
    }

    public boolean isCancelDirectAllowed() {
        return cancelDirectAllowed;
    }

    public void setCancelRequestSent(boolean cancelRequestSent) {
        this.cancelRequestSent = cancelRequestSent;
    }

    public boolean isCancelRequestSent() {
        return cancelRequestSent;
    }

    public void setSurgery(boolean surgery) { this.surgery = surgery; }

    public boolean isSurgery() { return surgery; }

    public void setEdVisit(boolean edVisit) { this.edVisit = edVisit; }

    public boolean isEdVisit() { return edVisit; }

    public void setClinicalInformationAvailable(boolean clinicalInformationAvailable) {
        this.clinicalInformationAvailable = clinicalInformationAvailable;
    }

    public void setConfirmStatus(ConfirmStatus confirmStatus) {
        this.confirmStatus = confirmStatus;
    }

    /**
     * @return The current status of confirmation for the appointment.
     */
    public ConfirmStatus getConfirmStatus() {
        return confirmStatus;
    }

    public void setPatientInstruction(String patientInstruction) {
        this.patientInstruction = patientInstruction;
    }

    /**
     * @return The custom patient instructions for the appointment.
     */
    public String getPatientInstruction() {
        return patientInstruction;
    }

    public void setSurgeryTimeOfDay(String surgeryTimeOfDay) {
        this.surgeryTimeOfDay = surgeryTimeOfDay;
    }

    public String getSurgeryTimeOfDay() {
        return surgeryTimeOfDay;
    }

    /**
     * Advances event by event until ResponseParser.shouldContinueParsing reports the end tag. Only
     * START_TAG events are examined, and unknown tags fall through untouched. Flags use
     * Boolean.valueOf, so only the text "true", in any letter case, sets them, and anything else,
     * including empty text, clears them.
     */
    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        int eventType = parser.next();
        while (ResponseParser.shouldContinueParsing(parser, eventType, endTag)) {
            if (eventType == XmlPullParser.START_TAG) {
                String tagName = ResponseParser.getTagName(parser);

                if (tagName.equalsIgnoreCase("CSN")) {
                    setCsn(parser.nextText());
                } else if (tagName.equalsIgnoreCase("CancelDirectAllowed")) {
                    setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("CancelRequestAllowed")) {
                    setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("CancelRequestSent")) {
                    setCancelRequestSent(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("ConfirmStatus")) {
                    setConfirmStatus(ConfirmStatus.fromString(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("Copay")) {
                    // An empty Copay element is skipped. The parser is advanced here because
                    // continue bypasses the advance at the bottom of the loop.
                    if (ResponseParser.isEmptyElement(parser)) {
                        eventType = parser.next();
                        continue;
                    }
                    Copay copay = new Copay();
                    copay.parse(parser, "Copay");
                    // A parsed copay is kept only when it has an amount. Otherwise copay keeps its
                    // earlier value, which may be null.
                    if (copay.getAmount() != null) {
                        this.copay = copay;
                    }
                } else if (tagName.equalsIgnoreCase("Dat")) {
                    setAppointmentId(parser.nextText());
                } else if (tagName.equalsIgnoreCase("Date")) {
                    // Both Date and DateTime write the same field, so whichever appears later in
                    // the response wins.
                    setDate(DateFormatter.parseDate(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("DateTime")) {
                    setDate(DateFormatter.parseFormattedDate(parser.nextText(), DateFormatter.DateStyle.ISO_8601));
                } else if (tagName.equalsIgnoreCase("hasPDFSnapshot")) {
                    setHasPdfSnapshot(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("IsClinicalInformationAvailable")) {
                    setClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("IsEDVisit")) {
                    setEdVisit(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("IsSurgery")) {
                    setSurgery(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("IsTimeNull")) {
                    setTimeNull(Boolean.valueOf(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("PatientInstruction")) {
                    setPatientInstruction(StringUtil.normalizeText(parser.nextText()));
                } else if (tagName.equalsIgnoreCase("Provider")) {
                    // A single Provider is both appended to providers and stored as provider.
                    // Repeated tags therefore accumulate in the list, while provider keeps only
                    // the last one.
                    WPProvider provider = new WPProvider(true);
                    provider.parse(parser, "Provider");
                    setProvider(provider);
                    providers.add(provider);
                } else if (tagName.equalsIgnoreCase("Providers")) {
                    // Clearing first means a Providers element replaces the list. Any entries
                    // added earlier by single Provider tags are dropped.
                    providers.clear();
                    providers.addAll(ResponseParser.parseList(parser, "Provider", "Providers", WPProvider.class).getItems());
                } else if (tagName.equalsIgnoreCase("SurgeryTimeOfDay")) {
                    setSurgeryTimeOfDay(parser.nextText());
                } else if (tagName.equalsIgnoreCase("VisitType")) {
                    parseVisitType(parser);
                } else if (tagName.equalsIgnoreCase("IsTelemedicine")) {
                    telemedicine = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("DeptTimeZone")) {
                    setDeptTimeZone(parser.nextText());
                } else if (tagName.equalsIgnoreCase("CanJoinVideoVisit")) {
                    canJoinVideoVisit = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("IsTimeTBD")) {
                    timeTbd = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("CanAddToWaitList")) {
                    canAddToWaitList = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("BarcodeKey")) {
                    barcodeKey = parser.nextText();
                } else if (tagName.equalsIgnoreCase("ECheckInStatus")) {
                    try {
                        // Non-numeric text such as "abc" gives Unknown through the catch. A number
                        // with no match, such as "9", gives Unknown through fromCode.
                        eCheckInStatus = ECheckInStatus.fromCode(Integer.valueOf(parser.nextText()));
                    } catch (NumberFormatException nfe) {
                        eCheckInStatus = ECheckInStatus.Unknown;
                    }
                } else if (tagName.equalsIgnoreCase("ArrivalDateTime")) {
                    arrivalDateTime = DateFormatter.parseFormattedDate(parser.nextText(), DateFormatter.DateStyle.ISO_8601);
                } else if (tagName.equalsIgnoreCase("Barcode")) {
                    this.barcode = ActivityUtil.decodeBytes(parser.nextText());
                } else if (tagName.equalsIgnoreCase("CanDisplayDuration")) {
                    canDisplayDuration = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("DurationMinutes") || tagName.equalsIgnoreCase("Duration")) {
                    try {
                        durationMinutes = Integer.valueOf(parser.nextText());
                    } catch (NumberFormatException nfe) {
                        durationMinutes = 0;
                    }
                } else if (tagName.equalsIgnoreCase("HistoryQuestionnaires")) {
                    // Clearing before addAll makes a repeated HistoryQuestionnaires element
                    // replace the list instead of appending to it. The same applies to
                    // Questionnaires below.
                    historyQuestionnaires.clear();
                    historyQuestionnaires.addAll(ResponseParser.parseList(parser, "HistoryQuestionnaire", "HistoryQuestionnaires", HistoryQuestionnaire.class).getItems());
                } else if (tagName.equalsIgnoreCase("Questionnaires")) {
                    questionnaires.clear();
                    questionnaires.addAll(ResponseParser.parseList(parser, "Questionnaire", "Questionnaires", Questionnaire.class).getItems());
                } else if (tagName.equalsIgnoreCase("EarlyArrivalReason")) {
                    earlyArrivalReason = StringUtil.normalizeText(parser.nextText());
                } else if (tagName.equalsIgnoreCase("IsOnWaitList")) {
                    onWaitList = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("AreAdditionalStepsRequired")) {
                    additionalStepsRequired = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("CanReschedule")) {
                    canReschedule = Boolean.valueOf(parser.nextText());
                } else if (tagName.equalsIgnoreCase("CannotJoinReason")) {
                    try {
                        // Text that fails to parse as an integer leaves the reason as UNDEFINED.
                        cannotJoinReason = InitVideoResponse.VideoCheckInStatus.fromCode(Integer.valueOf(parser.nextText()));
                    } catch (NumberFormatException nfe) {
                        cannotJoinReason = InitVideoResponse.VideoCheckInStatus.UNDEFINED;
                    }
                }
            }
            eventType = parser.next();
        }
    }

    public Copay getCopay() {
        return this.copay;
    }

    /**
     * equals can match on csn or on appointmentId, so no field contributes and every appointment
     * hashes to 31 * 1 = 31.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        return prime * result;
    }

    /**
     * The CSN decides equality when both sides have one. Otherwise the appointment IDs decide when
     * both sides have one. Failing both, the appointments are equal only when both IDs are null.
     * For example, A(csn "5", id "1") equals B(csn "5", id "2"), while A(csn null, id "1") equals
     * B(csn "9", id "1").
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Appointment)) {
            return false;
        }
        Appointment other = (Appointment) obj;

        String otherCsn = other.getCsn();
        String otherAppointmentId = other.getAppointmentId();

        if (otherCsn != null && csn != null) {
            return otherCsn.equals(csn);
        } else if (otherAppointmentId != null && appointmentId != null) {
            return otherAppointmentId.equals(appointmentId);
        } else {
            return (otherAppointmentId == null && appointmentId == null);
        }
    }

    public boolean isTelemedicine() {
        return telemedicine;
    }

    /**
     * Sets the time zone at the department where the appointment is scheduled.
     */
    public void setDeptTimeZone(String timeZone) {
        this.deptTimeZone = timeZone;
    }

    /**
     * Returns the time zone this appointment is scheduled in, based on the department's location.
     */
    public TimeZone getTimeZone() {
        // The first call computes the zone and later calls return the cached value. A non-empty
        // deptTimeZone such as "America/Chicago" is looked up by ID, and Java's
        // TimeZone.getTimeZone returns GMT for an ID it does not recognize. Without deptTimeZone,
        // the primary provider's department zone is used.
        if (timeZone == null) {
            if (!StringUtil.isNullOrEmpty(deptTimeZone)) {
                timeZone = TimeZone.getTimeZone(deptTimeZone);
            } else {
                timeZone = getPrimaryProvider().getDepartment().getTimeZone();
            }
        }
        return timeZone;
    }

    public boolean isCanJoinVideoVisit() {
        return canJoinVideoVisit;
    }

    public InitVideoResponse.VideoCheckInStatus getCannotJoinReason() {
        return cannotJoinReason;
    }

    /**
     * Gets whether the appointment time is TBD.
     */
    public boolean isTimeTbd() {
        return timeTbd;
    }

    /**
     * Gets whether the appointment is allowed to be added to a waitlist.
     */
    public boolean isCanAddToWaitList() {
        return canAddToWaitList;
    }

    /**
     * Gets whether this appointment has a barcode key
     */
    public boolean hasBarcodeKey() {
        // A key that is null or empty counts as absent.
        return !StringUtil.isNullOrEmpty(barcodeKey);
    }

    /**
     * Gets the barcode key for this appointment
     */
    public String getBarcodeKey(){
        return barcodeKey;
    }

    public void setOnWaitList(boolean onWaitList) {
        this.onWaitList = onWaitList;
    }

    /**
     * Returns whether the user is on a waitlist for the given appointment.
     */
    public boolean isOnWaitList() {
        return onWaitList;
    }

    public void setHasPdfSnapshot(boolean hasPdfSnapshot) {
        this.hasPdfSnapshot = hasPdfSnapshot;
    }

    public void setWaitListEntry(WaitListEntry waitListEntry) {
        this.waitListEntry = waitListEntry;
    }

    public WaitListEntry getWaitListEntry() {
        return waitListEntry;
    }

    public ECheckInStatus getEcheckInStatus() {
        return eCheckInStatus;
    }

    public Date getArrivalDateTime() {
        return arrivalDateTime;
    }

    /**
     * Returns the primitive boxed, so the result is never null. getDurationMinutes below behaves
     * the same way.
     */
    public Boolean getCanDisplayDuration() {
        return canDisplayDuration;
    }

    public Integer getDurationMinutes() {
        return durationMinutes;
    }

    public String getEarlyArrivalReason() {
        return earlyArrivalReason;
    }

    /**
     * Decodes with RGB_565, no dithering and no density scaling, so the bitmap keeps the encoded
     * image's pixel size. After a parcel round trip an absent barcode becomes a zero-length array,
     * so this check no longer applies and zero bytes are passed to the decoder.
     */
    public Bitmap getBarcodeBitmap() {
        if (barcode == null) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inDither = false;
        options.inScaled = false;
        return BitmapFactory.decodeByteArray(barcode, 0, barcode.length, options);
    }

    public boolean isAdditionalStepsRequired() {
        return additionalStepsRequired;
    }

    public boolean isCanReschedule() {
        return canReschedule;
    }

    public boolean isExtraFlag() {
        return extraFlag;
    }

    public void setExtraFlag(boolean extraFlag) {
        this.extraFlag = extraFlag;
    }

    /**
     * Numeric check-in states as sent in the ECheckInStatus tag and as stored in the parcel.
     * Unknown (-1) is the fallback for any code that does not match.
     */
    public enum ECheckInStatus {

        Unknown(-1),
        NotOffered(1),
        NotYetAvailable(2),
        NotStarted(3),
        InProgress(4),
        Completed(5),
        NotNeeded(6);

        private int code;

        ECheckInStatus(int code) {
            this.code = code;
        }

        /**
         * Linear search over the constants. For example, 4 gives InProgress, while 0 or 7 give
         * Unknown.
         */
        public static ECheckInStatus fromCode(int code) {
            for (ECheckInStatus status : ECheckInStatus.values()) {
                if (status.getCode() == code) return status;
            }
            return Unknown;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * The constructor stores nothing from its argument, so the numbers appear only as the strings
     * that fromString matches. Parcelling uses name() and valueOf instead.
     */
    public enum ConfirmStatus {
        Unconfirmed(0),
        Confirmed(1),
        CannotBeConfirmed(2);

        ConfirmStatus(int i) {
        }

        /**
         * A null, empty or "0" value gives Unconfirmed, "1" gives Confirmed and "2" gives
         * CannotBeConfirmed. Any other text, such as "3", gives null.
         */
        public static ConfirmStatus fromString(String confirmStatus) {
            if (StringUtil.isNullOrEmpty(confirmStatus) || confirmStatus.equals("0")) {
                return ConfirmStatus.Unconfirmed;
            } else if (confirmStatus.equals("1")) {
                return ConfirmStatus.Confirmed;
            } else if (confirmStatus.equals("2")) {
                return ConfirmStatus.CannotBeConfirmed;
            }
            return null;
        }
    }
}
