/*
 * Holds one appointment's data, filled either by parse from an XML pull parser or by the Parcel
 * constructor, and written out by writeToParcel. parse walks the element's children and matches
 * each known tag name, ignoring case, to a setter. It hands Provider and Copay elements to their
 * own parsers. The parcel reader and writer keep the same field order, with ten booleans packed
 * into one array and a date timestamp present only when the date is set. Equality and hash codes
 * depend only on the dat string.
 */
package epic.mychart.appointments;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.customobjects.WPParcelable;
import epic.mychart.messages.HistoryQuestionnaire;
import epic.mychart.sharedmodel.WPProvider;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Appointment implements WPParcelable {
	/**
	 * The only field used by equals and hashCode, so two appointments with the same dat count as
	 * equal whatever their other fields hold.
	 */
	private String dat;
	private Date date;
	private boolean IsTimeNull;
	private String CSN;
	private String visitType;
	private String duration;
	private String apptStatus;
	private WPProvider provider;
	/**
	 * Starts as an empty list so the Parcel constructor can fill it in place with readTypedList.
	 */
	private List<HistoryQuestionnaire> historyQuests = new ArrayList<HistoryQuestionnaire>();
	private boolean cancelRequestAllowed;
	private boolean cancelDirectAllowed;
	private boolean cancelRequestSent;
	private boolean isSurgery;
	private boolean isEDVisit;
	private boolean isClinicalInformationAvailable;
	private AppointmentConfirmStatus confirmStatus;
	private String patientInstruction;
	private String surgeryTimeOfDay;
	private String wprID;
	private boolean isTelemedicine;
	private boolean canJoinVideoVisit;
	private Copay copay;
	private String deptTimeZone;
	// Prevent multiple appointments from trying to parse dates concurrently
	private static Semaphore semaphore = new Semaphore(1);

	/**
	 * Android uses this to rebuild Appointment instances from a Parcel; both methods only
	 * delegate.
	 */
	public static final Parcelable.Creator<Appointment> CREATOR
		= new Parcelable.Creator<Appointment>() {
		public Appointment createFromParcel(Parcel in) {
			return new Appointment(in);
		}

		public Appointment[] newArray(int size) {
			return new Appointment[size];
		}
	};
	
	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field on one side alone shifts every later read.
	 */
	public Appointment(Parcel parcel)
	{
		// Runs the no-argument constructor first so field initializers, including the empty
		// historyQuests list, are in place before reading.
		this();
		
		dat = parcel.readString();
		CSN = parcel.readString();
		visitType = parcel.readString();
		duration = parcel.readString();
		apptStatus = parcel.readString();
		provider = parcel.readParcelable(WPProvider.class.getClassLoader());
		parcel.readTypedList(historyQuests, HistoryQuestionnaire.CREATOR);
		try {
			// writeToParcel stores a null status as an empty string; valueOf on that throws
			// IllegalArgumentException, which is caught here to restore null.
			confirmStatus = AppointmentConfirmStatus.valueOf(parcel.readString());
		} catch (IllegalArgumentException exception) {
			confirmStatus = null;
		}
		patientInstruction = parcel.readString();
		surgeryTimeOfDay = parcel.readString();
		wprID = parcel.readString();
		// The length must equal the ten entries writeToParcel packs, since readBooleanArray needs
		// matching lengths.
		boolean[] boolArray = new boolean[10];
		parcel.readBooleanArray(boolArray);
		IsTimeNull = boolArray[0];
		cancelRequestAllowed = boolArray[1];
		cancelDirectAllowed = boolArray[2];
		cancelRequestSent = boolArray[3];
		isSurgery = boolArray[4];
		isEDVisit = boolArray[5];
		isClinicalInformationAvailable = boolArray[6];
		// Entry 7 is true when the date was null; then no long was written, so reading one would
		// consume the copay's data instead.
		if(boolArray[7])
			date = null;
		else
			date = new Date(parcel.readLong());
		isTelemedicine = boolArray[8];
		canJoinVideoVisit = boolArray[9];
		copay = parcel.readParcelable(Copay.class.getClassLoader());
		deptTimeZone = parcel.readString();
	}
	
	public Appointment()
	{
		super();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(dat);
		dest.writeString(CSN);
		dest.writeString(visitType);
		dest.writeString(duration);
		dest.writeString(apptStatus);
		dest.writeParcelable(provider, flags);
		dest.writeTypedList(historyQuests);
		// An empty string has no matching constant name, which is how the reader turns it back
		// into null.
		dest.writeString(confirmStatus == null ? "" : confirmStatus.name());
		dest.writeString(patientInstruction);
		dest.writeString(surgeryTimeOfDay);
		dest.writeString(wprID);
		// The index order here is the order the Parcel constructor reads back; entry 7 records
		// whether date is null, not a field value.
		boolean[] boolArray = new boolean[] { IsTimeNull, cancelRequestAllowed, cancelDirectAllowed, cancelRequestSent, isSurgery, isEDVisit, isClinicalInformationAvailable, date == null, isTelemedicine, canJoinVideoVisit };
		dest.writeBooleanArray(boolArray);
		// The timestamp is written only when a date exists, matching the flag at index 7.
		if(date != null)
			dest.writeLong(date.getTime());
		dest.writeParcelable(getCopay(), flags);
		dest.writeString(deptTimeZone);
	}

	public void setDat(String dat) {
	    this.dat = dat;
	}

	public String getDat() {
	    return dat;
	}

	public void setDate(Date date) {
	    this.date = date;
	}

	public Date getDate() {
	    return date;
	}

	public void setIsTimeNull(boolean isTimeNull) {
	    this.IsTimeNull = isTimeNull;
	}

	public boolean getIsTimeNull() {
	    return IsTimeNull;
	}

	public void setCSN(String cSN) {
	    this.CSN = cSN;
	}

	public String getCSN() {
	    return CSN;
	}

	public void setVisitType(String visitType) {
	    this.visitType = visitType;
	}

	public String getVisitType() {
	    return visitType;
	}

	public void setDuration(String duration) {
	    this.duration = duration;
	}

	public String getDuration() {
	    return duration;
	}

	public void setApptStatus(String apptStatus) {
	    this.apptStatus = apptStatus;
	}

	public String getApptStatus() {
	    return apptStatus;
	}

	public void setProvider(WPProvider provider) {
	    this.provider = provider;
	}

	public WPProvider getProvider() {
	    return provider;
	}

	public void setHistoryQuests(List<HistoryQuestionnaire> historyQuests) {
	    this.historyQuests = historyQuests;
	}

	public List<HistoryQuestionnaire> getHistoryQuests() {
	    return historyQuests;
	}

	public void setCancelRequestAllowed(boolean cancelRequestAllowed) {
	    this.cancelRequestAllowed = cancelRequestAllowed;
	}

	public boolean getCancelRequestAllowed() {
	    return cancelRequestAllowed;
	}

	public void setCancelDirectAllowed(boolean cancelDirectAllowed) {
	    this.cancelDirectAllowed = cancelDirectAllowed;
	}

	public boolean getCancelDirectAllowed() {
	    return cancelDirectAllowed;
	}

	public void setCancelRequestSent(boolean cancelRequestSent) {
	    this.cancelRequestSent = cancelRequestSent;
	}

	public boolean getCancelRequestSent() {
	    return cancelRequestSent;
	}

	public void setIsSurgery(boolean isSurgery) {
	    this.isSurgery = isSurgery;
	}

	public boolean getIsSurgery() {
	    return isSurgery;
	}

	public void setIsEDVisit(boolean isEDVisit) {
	    this.isEDVisit = isEDVisit;
	}

	public boolean getIsEDVisit() {
	    return isEDVisit;
	}

	public void setIsClinicalInformationAvailable(
	        boolean isClinicalInformationAvailable) {
	    this.isClinicalInformationAvailable = isClinicalInformationAvailable;
	}

	public boolean getIsClinicalInformationAvailable() {
	    return isClinicalInformationAvailable;
	}

	public void setConfirmStatus(AppointmentConfirmStatus confirmStatus) {
	    this.confirmStatus = confirmStatus;
	}

	public AppointmentConfirmStatus getConfirmStatus() {
	    return confirmStatus;
	}

	public void setPatientInstruction(String patientInstruction) {
	    this.patientInstruction = patientInstruction;
	}

	public String getPatientInstruction() {
	    return patientInstruction;
	}

	public void setSurgeryTimeOfDay(String surgeryTimeOfDay) {
	    this.surgeryTimeOfDay = surgeryTimeOfDay;
	}

	public String getSurgeryTimeOfDay() {
	    return surgeryTimeOfDay;
	}

	public void setWprID(String wprID) {
	    this.wprID = wprID;
	}

	public String getWprID() {
	    return wprID;
	}

	@Override
	public void parse(XmlPullParser parser, String parentNodeName)
			throws XmlPullParserException, IOException {
		// Moves through events until WPXML.checkParseLoop says to stop for this parentNodeName;
		// only start tags are examined, and unknown tag names are skipped.
		for (int eventType = parser.next(); WPXML.checkParseLoop(parser, eventType, parentNodeName); eventType = parser.next()) {
	        if (eventType == XmlPullParser.START_TAG) {
	            String nodeName = WPXML.getElementNameWithoutNamespace(parser);
	            if (nodeName.equalsIgnoreCase("CancelDirectAllowed")) {
	                // Boolean.valueOf gives true only for the text "true" in any letter case;
	                // anything else, including empty text, gives false.
	                this.setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("CancelRequestAllowed")) {
	                this.setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("CancelRequestSent")) {
	                this.setCancelRequestSent(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("ConfirmStatus")) {
	                // Maps the numeric text to a status; text other than 0, 1 or 2 leaves the
	                // status null.
	                this.setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("Dat")) {
	                this.setDat(parser.nextText());
	            } else if (nodeName.equalsIgnoreCase("Date")) {
	                // The release sits in finally so an exception while reading or converting the
	                // text doesn't keep the single permit and block every later Date parse in any
	                // appointment.
	                semaphore.acquireUninterruptibly();
	                try {
	                    this.setDate(WPDate.StringToDate(parser.nextText()));
	                } finally {
	                    semaphore.release();
	                }
	            } else if (nodeName.equalsIgnoreCase("IsClinicalInformationAvailable")) {
	                this.setIsClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("IsEDVisit")) {
	                this.setIsEDVisit(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("IsSurgery")) {
	                this.setIsSurgery(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("IsTimeNull")) {
	                this.setIsTimeNull(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("PatientInstruction")) {
	            	this.setPatientInstruction(WPString.fixNewLines(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("Provider")) {
	                // The nested parser gets the element name as its parent node name, the role
	                // parentNodeName plays in this loop, and reads the Provider's children itself.
	                WPProvider provider = new WPProvider();
	                provider.parse(parser, "Provider");
	                this.setProvider(provider);
	            } else if (nodeName.equalsIgnoreCase("SurgeryTimeOfDay")) {
	            	this.setSurgeryTimeOfDay(parser.nextText());
	            } else if (nodeName.equalsIgnoreCase("VisitType")) {
	            	this.setVisitType(parser.nextText());
	            } else if (nodeName.equalsIgnoreCase("Copay")) {
	            	Copay apptCopay = new Copay();
	            	apptCopay.parse(parser, "Copay");
	            	// A copay with no amount is dropped, leaving any earlier copay value in place.
	            	if(apptCopay.getAmount() != null) {
	            		this.setCopay(apptCopay);
	            	}
	            } else if (nodeName.equalsIgnoreCase("IsTelemedicine")) {
	            	this.setIsTelemedicine(Boolean.valueOf(parser.nextText()));
	            } else if (nodeName.equalsIgnoreCase("DeptTimeZone")) {
	            	this.setDeptTimeZone(parser.nextText());
	            } else if (nodeName.equalsIgnoreCase("CanJoinVideoVisit")) {
	            	this.setCanJoinVideoVisit(Boolean.valueOf(parser.nextText()));
	            }
	        }
	    }
	}
	
	/**
	 * @return Returns the copay.
	 */
	public Copay getCopay() {
		return copay;
	}

	/**
	 * Uses only dat, to stay consistent with equals; a null dat hashes to 31 * 1 + 0 = 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dat == null) ? 0 : dat.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Appointment other = (Appointment) obj;
		// Two null dat values count as equal.
		if (dat == null) {
			if (other.dat != null)
				return false;
		} else if (!dat.equals(other.dat))
			return false;
		return true;
	}

	/**
	 * @param copay The copay to set.
	 */
	public void setCopay(Copay copay) {
		this.copay = copay;
	}
	
	public boolean IsTelemedicine() {
		return isTelemedicine;
	}
	
	public void setIsTelemedicine(boolean isTelemedicine) {
		this.isTelemedicine = isTelemedicine;
	}
	
	public String getDeptTimeZone() {
		return deptTimeZone;
	}
	
	public void setDeptTimeZone(String deptTimeZone) {
		this.deptTimeZone = deptTimeZone;
	}
	
	/**
	 * Java's TimeZone.getTimeZone returns GMT for an ID it does not recognize.
	 */
	public TimeZone getTimeZone() {
		return TimeZone.getTimeZone(deptTimeZone);
	}

	public boolean getCanJoinVideoVisit() {
		return this.canJoinVideoVisit;
	}
	
	public void setCanJoinVideoVisit(boolean canJoinVideoVisit) {
		this.canJoinVideoVisit = canJoinVideoVisit;
	}
	
	public enum AppointmentConfirmStatus {
		/**
		 * The numbers passed here are not stored; getEnum maps the text codes instead.
		 */
		Unconfirmed(0), Confirmed(1), CannotBeConfirmed(2);

		AppointmentConfirmStatus(int value) {
		}

		/**
		 * Example: "1" gives Confirmed, while "3" or "Confirmed" gives null.
		 */
		public static AppointmentConfirmStatus getEnum(String value) {
			
			if (value.equals("0"))
			{
				return Unconfirmed;
			}
			else if (value.equals("1"))
			{
				return Confirmed;
			}
			else if (value.equals("2"))
			{
				return CannotBeConfirmed;
			}
			
			return null;
		}
	}
}
