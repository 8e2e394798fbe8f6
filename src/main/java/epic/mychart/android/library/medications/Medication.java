/*
 * Holds one prescribed medication read from the server's XML, so it can be shown, refilled and
 * passed between Android components in a Parcel. parse walks the medication element's children and
 * hands each value to its setter. The setters for expiration and end date also work out whether
 * the medication has expired. writeToParcel and the Parcel constructor must keep exactly the same
 * field order. Equality and hashing look only at the ID.
 */
package epic.mychart.android.library.medications;

import android.os.Parcel;
import android.os.Parcelable;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.DateUtil;
import epic.mychart.android.library.utilities.ResponseParser;
import epic.mychart.android.library.utilities.StringUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Medication implements IParcelable {
	
	/**
	 * The refill state of a medication as the server reports it, by numeric string code.
	 */
	public enum WPMedicationRefillStatus {
		
		kWPMedRefillUnknown,
		kWPMedRefillNew,
		kWPMedRefillNeedsRx,
		kWPMedRefillPendFill,
		kWPMedRefillSent,
		kWPMedRefillFillInitiated,
		kWPMedRefillFilled,
		kWPMedRefillFillRejected,
		kWPMedRefillVerified,
		kWPMedRefillReadyForDispense,
		kWPMedRefillDispensed;
		
		/**
		 * Maps the server code to a state by exact string match, for example "55" gives
		 * kWPMedRefillFillRejected. Any code not listed, such as "15" or "", falls through to
		 * kWPMedRefillUnknown. status must not be null, since equals is called on it.
		 */
		public static WPMedicationRefillStatus getEnum(String status) {
			return 	status.equals("10") ? kWPMedRefillNew :
					status.equals("20") ? kWPMedRefillNeedsRx :
					status.equals("30") ? kWPMedRefillPendFill :
					status.equals("35") ? kWPMedRefillSent :
					status.equals("40") ? kWPMedRefillFillInitiated :
					status.equals("50") ? kWPMedRefillFilled :
					status.equals("55") ? kWPMedRefillFillRejected :
					status.equals("60") ? kWPMedRefillVerified :
					status.equals("70") ? kWPMedRefillReadyForDispense :
					status.equals("80") ? kWPMedRefillDispensed : kWPMedRefillUnknown;
		}
	}

	private String productName;
	private String commonBrandName;
	private String dosageInfo;
	private String instructions;
	private String provider;
	private String providerID;
	private String refillsTotal;
	private String refillsRemaining;
	/**
	 * The raw expiration text exactly as received; isExpired is derived from it and from the end
	 * date.
	 */
	private String expiration;
	/**
	 * Only ever set to true by the setters, never back to false. So once either setExpiration or
	 * setEndDate sees a past date, a later call with a future date leaves it true.
	 */
	private boolean expired;
	private String prescriptionNumber;
	private Pharmacy pharmacy;
	/**
	 * Set at the end of parse and when read back from a Parcel, from whether startDate is null.
	 */
	private boolean startDateIsNull;
	private Date startDate;
	private boolean endDateIsNull;
	private Date endDate;
	private String ndcCode;
	private String genericProductIndicator;
	private String ID;
	private String name;
	private boolean canRefill;
	private boolean hasPendingRefill;
	private WPMedicationRefillStatus refillPendingStatus;
	private String lastUpdateInstant;
	private boolean hasPendingUpdate;
	private String refillNote;
	private boolean needsReview;

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getProductName() {
		return this.productName;
	}

	public void setCommonBrandName(String commonBrandName) {
		this.commonBrandName = commonBrandName;
	}

	public String getCommonBrandName() {
		return this.commonBrandName;
	}

	public void setDosageInfo(String dosageInfo) {
		this.dosageInfo = dosageInfo;
	}

	public String getDosageInfo() {
		return this.dosageInfo;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public String getInstructions() {
		return this.instructions;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public String getProvider() {
		return this.provider;
	}

	public void setProviderID(String providerID) {
		this.providerID = providerID;
	}

	public String getProviderID() {
		return this.providerID;
	}

	public void setRefillsTotal(String refillsTotal) {
		this.refillsTotal = refillsTotal;
	}

	public String getRefillsTotal() {
		return this.refillsTotal;
	}

	public void setRefillsRemaining(String refillsRemaining) {
		this.refillsRemaining = refillsRemaining;
	}

	public String getRefillsRemaining() {
		return this.refillsRemaining;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
		
		// Blank or whitespace-only text leaves expired as it was.
		if (!StringUtil.isNullOrWhitespace(expiration)) {
			Date expDate = DateUtil.parseServerDate(expiration);
			
			// A date that cannot be parsed also leaves expired unchanged. The comparison uses the
			// device clock at the moment of the call.
			if (expDate != null) {
				if (expDate.before(new Date())) {
					this.expired = true;
				}
			}
		}
	}

	public String getExpiration() {
		return this.expiration;
	}
	
	public boolean isExpired() {
		return this.expired;
	}

	public void setPrescriptionNumber(String prescriptionNumber) {
		this.prescriptionNumber = prescriptionNumber;
	}

	public String getPrescriptionNumber() {
		return this.prescriptionNumber;
	}

	public void setPharmacy(Pharmacy pharmacy) {
		this.pharmacy = pharmacy;
	}

	public Pharmacy getPharmacy() {
		return this.pharmacy;
	}

	public void setStartDate(Date tempDate) {
		this.startDate = tempDate;
	}

	public Date getStartDate() {
		return this.startDate;
	}

	public void setEndDate(Date tempDate) {
		this.endDate = tempDate;
		
		// A null end date leaves expired as it was. Together with setExpiration, a past date from
		// either source marks the medication expired.
		if (tempDate != null) {
			//Determine if the medication is expired. Assume it is expired if the end date is in the past.
			if (tempDate.before(new Date())) {
				this.expired = true;
			}
		}
	}

	public Date getEndDate() {
		return this.endDate;
	}

	public void setNdcCode(String ndcCode) {
		this.ndcCode = ndcCode;
	}

	public String getNdcCode() {
		return this.ndcCode;
	}

	public void setGenericProductIndicator(String genericProductIndicator) {
		this.genericProductIndicator = genericProductIndicator;
	}

	public String getGenericProductIndicator() {
		return this.genericProductIndicator;
	}

	public void setID(String iD) {
		this.ID = iD;
	}

	public String getID() {
		return this.ID;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
	
	public boolean canRefill(){
		return this.canRefill;
	}
	
	public void setRefillable(boolean canRefill){
		this.canRefill = canRefill;
	}
	
	/**
	 * Reports hasPendingRefill, not hasPendingUpdate.
	 */
	public boolean isPending(){
		return this.hasPendingRefill;
	}
	
	public void setHasPendingRefill(boolean hasPendingRefill){
		this.hasPendingRefill = hasPendingRefill;
	}
	
	public WPMedicationRefillStatus getRefillStatus(){
		return this.refillPendingStatus;
	}
	
	public void setRefillStatus(WPMedicationRefillStatus refillPendingStatus){
		this.refillPendingStatus = refillPendingStatus;
	}

	/** The order that a refill request names (OrderID): the medication's own ID. */
	public String getOrderId() {
		return ID;
	}

	public String getRefillNote() {
		return refillNote;
	}

	public void setRefillNote(String refillNote) {
		this.refillNote = refillNote;
	}

	public void setNeedsReview(boolean needsReview) {
		this.needsReview = needsReview;
	}

	public String getLastUpdateInstant() {
		return lastUpdateInstant;
	}

	public void setLastUpdateInstant(String lastUpdateInstant) {
		this.lastUpdateInstant = lastUpdateInstant;
	}

	public boolean hasPendingUpdate() {
		return hasPendingUpdate;
	}

	public void setHasPendingUpdate(boolean hasPendingUpdate) {
		this.hasPendingUpdate = hasPendingUpdate;
	}
	

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android rebuilds a Medication through this creator, which delegates to the Parcel
	 * constructor.
	 */
	public static final Parcelable.Creator<Medication> CREATOR = new Parcelable.Creator<Medication>() {
		@Override
		public Medication createFromParcel(Parcel src) {
			return new Medication(src);
		}

		@Override
		public Medication[] newArray(int size) {
			return new Medication[size];
		}
	};

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every write here must match a read in Medication(Parcel) in the same order and with the
		// same type, or each later field is read from the wrong bytes.
		dest.writeString(productName);
		dest.writeString(commonBrandName);
		dest.writeString(dosageInfo);
		dest.writeString(instructions);
		dest.writeString(provider);
		dest.writeString(providerID);
		dest.writeString(refillsTotal);
		dest.writeString(refillsRemaining);
		dest.writeString(expiration);
		// Booleans travel as boolean arrays whose length must equal the array the reader passes
		// in, here one element.
		dest.writeBooleanArray(new boolean[]{expired});
		dest.writeString(prescriptionNumber);
		dest.writeParcelable(pharmacy, flags);
		// A null date is written as a true null flag plus a 0 placeholder. The reader therefore
		// always consumes a long, whether or not a date follows.
		if (startDate == null) {
			dest.writeBooleanArray(new boolean[]{true});
			dest.writeLong(0L);
		} else {
			dest.writeBooleanArray(new boolean[]{false});
			dest.writeLong(startDate.getTime());
		}
		if (endDate == null) {
			dest.writeBooleanArray(new boolean[]{true});
			dest.writeLong(0L);
		} else {
			dest.writeBooleanArray(new boolean[]{false});
			dest.writeLong(endDate.getTime());
		}
		dest.writeString(ndcCode);
		dest.writeString(genericProductIndicator);
		dest.writeString(ID);
		dest.writeString(name);
		// Written as one two-element array, which the reader takes back into a two-element array
		// in the same order.
		dest.writeBooleanArray(new boolean[]{canRefill,hasPendingRefill});
		// A null status is written as "" and the reader turns an empty string back into null. Any
		// other value is the enum constant's name, restored with valueOf.
		dest.writeString(refillPendingStatus == null ? "" : refillPendingStatus.name());
		dest.writeString(lastUpdateInstant);
		dest.writeString(refillNote);
		dest.writeBooleanArray(new boolean[]{hasPendingUpdate});		
	}
	
	public Medication(Parcel in) {
		// Reused for every single-boolean read below, because each one-element write has a
		// matching one-element read.
		boolean[] boolArray = new boolean[1];
		this.productName = in.readString();
		this.commonBrandName = in.readString();
		this.dosageInfo = in.readString();
		this.instructions = in.readString();
		this.provider = in.readString();
		this.providerID = in.readString();
		this.refillsTotal = in.readString();
		this.refillsRemaining = in.readString();
		this.expiration = in.readString();
		in.readBooleanArray(boolArray);
		this.expired = boolArray[0];
		this.prescriptionNumber = in.readString();
		this.pharmacy = in.readParcelable(Pharmacy.class.getClassLoader());
		in.readBooleanArray(boolArray);
		this.startDateIsNull = boolArray[0];
		// Read even when the flag says null, so that the next field stays aligned with what
		// writeToParcel wrote.
		Long time = in.readLong();
		if (!startDateIsNull) {	
			this.startDate = new Date(time.longValue());
		}
		in.readBooleanArray(boolArray);
		this.endDateIsNull = boolArray[0];
		time = in.readLong();
		if (!endDateIsNull) {	
			this.endDate = new Date(time.longValue());
		}
		this.ndcCode = in.readString();
		this.genericProductIndicator = in.readString();
		this.ID = in.readString();
		this.name = in.readString();
		boolean[] refillBoolArray = new boolean[2];
		in.readBooleanArray(refillBoolArray);
		this.canRefill = refillBoolArray[0];
		this.hasPendingRefill = refillBoolArray[1];
		String medRefillStatus = in.readString();
		// Null or empty means there was no status. valueOf needs the exact constant name that
		// writeToParcel stored.
		if(medRefillStatus != null && medRefillStatus.length() > 0){
			this.refillPendingStatus = WPMedicationRefillStatus.valueOf(medRefillStatus);
		}
		this.lastUpdateInstant = in.readString();
		this.refillNote = in.readString();
		in.readBooleanArray(boolArray);
		this.hasPendingUpdate = boolArray[0];
	}

	public Medication() {
		// Creates an empty Pharmacy up front so parse can fill it in place when a Pharmacy element
		// appears.
		this.pharmacy = new Pharmacy();
	}

	@Override
	public void parse(XmlPullParser xpp, String xmlNodeName) throws XmlPullParserException, IOException {
		// Reads events until ResponseParser.isInElement reports that the element named xmlNodeName
		// has ended. Child elements not listed below are skipped.
		for (int eventType = xpp.next(); ResponseParser.isInElement(xpp, eventType, xmlNodeName); eventType = xpp.next()) {
			if (eventType == XmlPullParser.START_TAG) {
				// Lowercased with Locale.US so that matching ignores case and is not altered by
				// the device locale's case rules.
				String nodeName = ResponseParser.getElementName(xpp).toLowerCase(Locale.US);

				if (nodeName.equals("commonbrandname")) {
					this.setCommonBrandName(xpp.nextText());
				} else if (nodeName.equals("dosageinfo")) {
					this.setDosageInfo(TextUtil.normalizeText(xpp.nextText()));
				} else if (nodeName.equals("enddate")) {
					// Goes through setEndDate so that a past end date also sets expired.
					this.setEndDate(DateUtil.parseServerDate(xpp.nextText()));
				} else if (nodeName.equals("expiration")) {
					this.setExpiration(xpp.nextText());
				} else if (nodeName.equals("genericproductindicator")) {
					this.setGenericProductIndicator(xpp.nextText());
				} else if (nodeName.equals("id")) {
					this.setID(xpp.nextText());
				} else if (nodeName.equals("instructions")) {
					this.setInstructions(TextUtil.normalizeText(xpp.nextText()));
				} else if (nodeName.equals("name")) {
					this.setName(xpp.nextText());
				} else if (nodeName.equals("ndccode")) {
					this.setNdcCode(xpp.nextText());
				} else if (nodeName.equals("pharmacy")) {
					// The nested Pharmacy element is parsed into the object created in the
					// constructor. "Pharmacy" is passed as the element name that ends its loop.
					this.pharmacy.parse(xpp, "Pharmacy");
					this.setPharmacy(pharmacy);
				} else if (nodeName.equals("prescriptionnumber")) {
					this.setPrescriptionNumber(xpp.nextText());
				} else if (nodeName.equals("productname")) {
					this.setProductName(xpp.nextText());
				} else if (nodeName.equals("provider")) {
					this.setProvider(xpp.nextText());
				} else if (nodeName.equals("providerid")) {
					this.setProviderID(xpp.nextText());
				} else if (nodeName.equals("refillsremaining")) {
					this.setRefillsRemaining(xpp.nextText());
				} else if (nodeName.equals("refillstotal")) {
					this.setRefillsTotal(xpp.nextText());
				} else if (nodeName.equals("startdate")) {
					String tempDate = xpp.nextText();
					this.setStartDate(DateUtil.parseServerDate(tempDate));
				} else if (nodeName.equals("canrefill")) {
					// Boolean.valueOf gives true only for "true" in any case; any other text,
					// including empty, gives false.
					this.setRefillable(Boolean.valueOf(xpp.nextText()));
				} else if (nodeName.equals("haspendingrefill")) {
					this.setHasPendingRefill(Boolean.valueOf(xpp.nextText()));
				} else if (nodeName.equals("refillpendingstatus")) {
					// Unknown codes become kWPMedRefillUnknown rather than null.
					setRefillStatus(WPMedicationRefillStatus.getEnum(xpp.nextText()));
				} else if (nodeName.equals("lastupdateinstant")) {
					setLastUpdateInstant(xpp.nextText());
				} else if (nodeName.equals("haspendingupdate")) {
					setHasPendingUpdate(Boolean.valueOf(xpp.nextText()));
				}
			}
		}

		// Records whether each date was present once every child element has been read.
		startDateIsNull = getStartDate() == null;
		endDateIsNull = getEndDate() == null;
	}
	
	@Override
	public String toString() {
		// Returns the name as parsed, which is null if the XML had no Name element.
		return this.name;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int hash = 1;
		hash = prime * hash + ((ID == null) ? 0 : ID.hashCode());
		
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = true;
		
		if (this == obj) {
			result = true;
		} else if (obj == null) {
			result = false;
		} else if (getClass() != obj.getClass()) {
			result = false;
		} else {
			Medication other = (Medication) obj;
			if (this.ID == null) {
				if (other.getID() != null) {
					result = false;
				}
			} else if (!this.ID.equals(other.getID())) {
				result = false;
			}
		}
		
		return result;		
	}
}
