/*
 * Holds the clinical details of one past visit on top of the base appointment fields, and is
 * filled either from an XML response or from a Parcel. parse walks the child elements of startTag:
 * shared appointment fields go to the inherited setters, and nested parsers build the diagnoses,
 * medications, orders, reasons, vitals and section order. writeToParcel and the Parcel constructor
 * each handle the superclass first and then the same seven fields in the same order, so the two
 * must change together. The section order list tells the display screen which summary sections to
 * show and in what order.
 */
package epic.mychart.appointments;

import android.os.Parcel;

import epic.mychart.medications.Medication;
import epic.mychart.sharedmodel.WPProvider;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPString;
import epic.mychart.utilities.WPXML;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PastAppointment extends Appointment
{
	private List<Diagnosis> diagnoses;
	private String followUpInstructions;
	private List<Medication> medications;
	private List<Order> orders;
	private List<String> reasonsForVisit;
	/**
	 * Display order of the visit summary sections. It may hold null entries for codes outside 1 to
	 * 6, and it stays null after parse when no Avs_order element appears.
	 */
	private ArrayList<SectionType> avsOrder;
	private Vitals vitals;

	public PastAppointment() { }

    public PastAppointment(final Parcel in)
    {
        // The superclass reads its fields first, matching the order in which writeToParcel writes
        // them.
        super(in);
        // The Parcel read methods fill existing lists, so they must be created first.
        diagnoses = new ArrayList<>();
        medications = new ArrayList<>();
        orders = new ArrayList<>();
        reasonsForVisit = new ArrayList<>();
        avsOrder = new ArrayList<>();
        in.readTypedList(diagnoses, Diagnosis.CREATOR);
        followUpInstructions = in.readString();
        in.readTypedList(medications, Medication.CREATOR);
	    in.readTypedList(orders, Order.CREATOR);
        in.readStringList(reasonsForVisit);
	    // readList with the enum's class loader restores the SectionType values that writeToParcel
	    // wrote with writeList.
	    in.readList(avsOrder, SectionType.class.getClassLoader());
	    vitals = in.readParcelable(Vitals.class.getClassLoader());
    }

	// Diagnoses
	public void setDiagnoses(final List<Diagnosis> diagnoses) { this.diagnoses = diagnoses; }
	public List<Diagnosis> getDiagnoses() { return diagnoses; }

	// FollowUpInstructions
	public void setFollowUpInstructions(final String followUpInstructions) { this.followUpInstructions = followUpInstructions; }
	public String getFollowUpInstructions() { return followUpInstructions; }

	// Medications
	public void setMedications(final List<Medication> medications) { this.medications = medications; }
	public List<Medication> getMedications() { return medications; }

	// Orders
	public void setOrders(final List<Order> orders) { this.orders = orders; }
	public List<Order> getOrders() { return orders; }

	// ReasonsForVisit
	public void setReasonsForVisit(final List<String> reasonsForVisit) { this.reasonsForVisit = reasonsForVisit; }
	public List<String> getReasonsForVisit() { return reasonsForVisit; }

	// Vitals
	public void setVitals(final Vitals vitals) { this.vitals = vitals; }
	public Vitals getVitals() { return vitals; }

	// avsOrder
	private void setAvsOrder(final String avsString)
	{
		// Each call replaces the previous list rather than appending to it. For example,
		// "1,abc,6,9" gives ReasonForVisit, then Vitals, then a null for 9; "abc" is dropped by
		// the catch, and so would be " 2" with a leading space.
		avsOrder = new ArrayList<>();
		for (final String s : avsString.split(","))
		{
			try
			{
				final int value = Integer.parseInt(s);
				avsOrder.add(SectionType.getEnum(value));
			}
			catch (final NumberFormatException ignored) { }
		}
	}
	public ArrayList<SectionType> getAvsOrder() { return avsOrder; }

    @Override
    public void writeToParcel(final Parcel dest, final int flags)
    {
        // The field order here must match the Parcel constructor exactly, because Parcel data
        // carries no field names.
        super.writeToParcel(dest, flags);
        dest.writeTypedList(diagnoses);
        dest.writeString(followUpInstructions);
        dest.writeTypedList(medications);
        dest.writeTypedList(orders);
        dest.writeStringList(reasonsForVisit);
	    dest.writeList(avsOrder);
	    dest.writeParcelable(vitals, flags);
    }

	@Override
	public void parse(final XmlPullParser parser, final String startTag) throws XmlPullParserException, IOException
	{
		// The lists that elements are appended to are reset first, so a second parse does not keep
		// items from an earlier one. Reasons and vitals are instead replaced whole when their
		// elements appear.
		setMedications(new ArrayList<Medication>());
		setOrders(new ArrayList<Order>());
		setDiagnoses(new ArrayList<Diagnosis>());
		// Reads events until WPXML.checkParseLoop returns false for startTag. Each nested parse
		// call consumes its own element before the next call to next.
		int eventType = parser.next();
		while (WPXML.checkParseLoop(parser, eventType, startTag))
		{
			if (eventType == XmlPullParser.START_TAG)
			{
				// Names are compared without namespace and ignoring case, so "date" and "Date"
				// take the same branch; elements that match no branch are passed over.
				final String nodeName = WPXML.getElementNameWithoutNamespace(parser);
				if (nodeName.equalsIgnoreCase("CancelDirectAllowed"))
					setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("CancelRequestAllowed"))
					setCancelRequestAllowed(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("CancelRequestSent"))
					setCancelDirectAllowed(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("ConfirmStatus"))
					setConfirmStatus(AppointmentConfirmStatus.getEnum(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("Dat"))
					setDat(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Date"))
					setDate(WPDate.StringToDate(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("IsClinicalInformationAvailable"))
					setIsClinicalInformationAvailable(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("IsEDVisit"))
					setIsEDVisit(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("IsSurgery"))
					setIsSurgery(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("IsTimeNull"))
					setIsTimeNull(Boolean.valueOf(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("PatientInstruction"))
					setPatientInstruction(WPString.fixNewLines(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("Provider"))
				{
					final WPProvider provider = new WPProvider();
					provider.parse(parser, "Provider");
					setProvider(provider);
				}
				else if (nodeName.equalsIgnoreCase("SurgeryTimeOfDay"))
					setSurgeryTimeOfDay(parser.nextText());
				else if (nodeName.equalsIgnoreCase("VisitType"))
					setVisitType(parser.nextText());
				else if (nodeName.equalsIgnoreCase("Diagnosis"))
				{
					final Diagnosis diag = new Diagnosis();
					diag.parse(parser, "Diagnosis");
					diagnoses.add(diag);
				}
				else if (nodeName.equalsIgnoreCase("FollowUpInstructions"))
					setFollowUpInstructions(WPString.fixNewLines(parser.nextText()));
				else if (nodeName.equalsIgnoreCase("Medication"))
				{
					final Medication med = new Medication();
					med.parse(parser, "Medication");
					medications.add(med);
				}
				else if (nodeName.equalsIgnoreCase("Order"))
				{
					final Order order = new Order();
					order.parse(parser, "Order");
					orders.add(order);
				}
				else if (nodeName.equalsIgnoreCase("Reasons"))
				{
					final List<String> reasons = new ArrayList<>();
					// parseStringArray receives the current event and the Reasons tag and fills a
					// new list, which then replaces any earlier reasons.
					WPXML.parseStringArray(parser, eventType, reasons, "Reasons");
					setReasonsForVisit(reasons);
				}
				else if (nodeName.equalsIgnoreCase("Vitals"))
				{
					final Vitals vitals = new Vitals();
					vitals.parse(parser, "Vitals");
					setVitals(vitals);
				}
				else if (nodeName.equalsIgnoreCase("Avs_order"))
					setAvsOrder(parser.nextText());
			}
			eventType = parser.next();
		}
	}

	public enum SectionType
	{
		ReasonForVisit,
		Diagnosis,
		PatientInstructions,
		FollowUp,
		Medications,
		Vitals;

		/**
		 * Maps the 1-based section codes used in Avs_order to constants. Any other number,
		 * including 0, gives null rather than an exception.
		 */
		public static SectionType getEnum(final int section)
		{
			switch(section)
			{
				case 1:
					return ReasonForVisit;
				case 2:
					return Diagnosis;
				case 3:
					return PatientInstructions;
				case 4:
					return FollowUp;
				case 5:
					return Medications;
				case 6:
					return Vitals;
			}
			return null;
		}
	}
}
