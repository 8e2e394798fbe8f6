/*
 * Shows one past appointment: its visit type, provider, date and department, followed by a visit
 * summary built from sections in the order the appointment lists. The appointment comes from the
 * launching intent when passed in whole; otherwise it is fetched in the background by its Dat
 * value. On a configuration change it is carried over as the non-configuration instance.
 * isDataReady and isDataDisplayed report progress to the base activity, and showData inflates the
 * sections, hides the loading view and reveals the content.
 */
package epic.mychart.appointments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import epic.mychart.android.R;
import epic.mychart.customactivities.TitledMyChartActivity;
import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.general.CustomStrings;
import epic.mychart.utilities.WPAsyncListener;
import epic.mychart.utilities.WPAsyncTask;
import epic.mychart.utilities.WPDate;
import epic.mychart.utilities.WPUtil;

import java.util.List;

public class PastAppointmentActivity extends TitledMyChartActivity
{
	private Appointment theAppointment;
	/**
	 * Set when an appointment is carried over a configuration change; either this or isDataLoaded
	 * makes isDataReady true.
	 */
	private boolean isNonConfigStateRestored;
	private boolean isDataLoaded;
	private boolean isDataDisplayed;
	private View loader;

	@Override
	public void doLoad()
	{
		// An appointment passed whole in the intent is shown at once, with no network call.
		theAppointment = getIntent().getExtras().getParcelable("extras_pastappt");
		if (theAppointment != null)
		{
			isDataLoaded = true;
			showData();
		}
		else
		{
			// Without a passed appointment, the Dat value identifies the encounter to fetch.
			final String dat = getIntent().getExtras().getString("apptDat");

			final WPAsyncTask<PastAppointment> task = new WPAsyncTask<>(this, new WPAsyncListener<PastAppointment>()
			{
				@Override
				public void onTaskCompleted(final PastAppointment data)
				{
					theAppointment = data;
					isDataLoaded = true;
					showData();
				}

				@Override
				public void onTaskFailed(final WPCallInformation failInformation)
				{
					handleFailedTask(failInformation, true);
				}
			});
			// No progress dialog is shown; the inline loader inflated in setupBasicLayout stays
			// visible until showData hides it.
			task.setShowDialog(false);
			task.getObject("encounter", new String[] { dat }, PastAppointment.class, "Encounter");
		}
	}

	@Override
	protected int layoutID() { return R.layout.pastappointment; }

	@Override
	protected void packInstanceState(final Bundle savedInstanceState) { }

	@Override
	protected void unpackInstanceState(final Bundle savedInstanceState) { }

	@Override
	protected Object packNonConfigurationInstance() { return theAppointment; }

	@Override
	protected boolean unpackNonConfigurationInstance(final Object data)
	{
		if (data != null)
		{
			theAppointment = (PastAppointment)data;
			isNonConfigStateRestored = true;
		}
		// Returns false whether or not an appointment was restored; readiness is signalled through
		// isNonConfigStateRestored instead.
		return false;
	}

	@Override
	protected void setupBasicLayout()
	{
		final TextView title = (TextView) findViewById(R.id.TitleBar_Title);
		title.setText(CustomStrings.get(CustomStrings.StringType.AppointmentsTitle, getString(R.string.appointments_title)));

		final LayoutInflater inflater = getLayoutInflater();
		// With a non-null root, inflate attaches the loading layout to the root and returns the
		// root itself, so the container must then be looked up by id.
		loader = inflater.inflate(R.layout.loadingdialog, (ViewGroup)findViewById(R.id.PastAppointment_Root));
		loader = loader.findViewById(R.id.Loading_Container);
	}

	@Override
	protected void displayData()
	{
		showData();
		isDataDisplayed = true;
	}

	@Override
	protected boolean isDataDisplayed() { return isDataDisplayed; }

	@Override
	protected boolean isDataReady() { return isNonConfigStateRestored || isDataLoaded; }

	private void showData()
	{
		WPUtil.showIfPresent((TextView) findViewById(R.id.PastAppointment_VisitType), theAppointment.getVisitType());
		WPUtil.showIfPresent((TextView)findViewById(R.id.PastAppointment_ProviderName), theAppointment.getProvider().getName());
		// When the appointment has no time part, only the date is formatted; otherwise both date
		// and time are shown.
		WPUtil.showIfPresent((TextView)findViewById(R.id.PastAppointment_Date), WPDate.DateToString(this, theAppointment.getDate(),
				theAppointment.getIsTimeNull() ? WPDate.DateFormatType.DATE : WPDate.DateFormatType.DATETIME));
		WPUtil.showIfPresent((TextView)findViewById(R.id.PastAppointment_DepartmentName), theAppointment.getProvider().getDepartmentName());

		if (WPUtil.isFeatureEnabled("VISITSUMMARY"))
		{
			// Emergency and surgery visits get no inline summary; the summary area is hidden and a
			// pointer to the website is shown instead.
			if (!theAppointment.getIsEDVisit() && !theAppointment.getIsSurgery())
			{
				final LayoutInflater inflater = getLayoutInflater();
				final ViewGroup parentLayout = (ViewGroup)findViewById(R.id.PastAppointment_VisitSummary);
				// Separators go only between the sections that are shown. For example, the order
				// [ReasonForVisit, null, Vitals] gives reasons, one separator, then vitals; the
				// null is skipped and does not count as a section.
				boolean isFirstSection = true;

				// The summary fields live only on PastAppointment, so the base-typed field is cast
				// here.
				final PastAppointment pastAppt = (PastAppointment)theAppointment;
				if (pastAppt.getAvsOrder() != null)
				for (final PastAppointment.SectionType type : ((PastAppointment) theAppointment).getAvsOrder())
				{
					if (type == null)
					{
						continue;
					}
					if (!isFirstSection)
					{
						inflater.inflate(R.layout.pastappointmentsectionseparator, parentLayout);
					}

					switch (type)
					{
						case ReasonForVisit:
							displaySection(inflater, parentLayout, R.string.pastappointment_reasons, pastAppt.getReasonsForVisit(), ", ");
							break;
						case Diagnosis:
							displaySection(inflater, parentLayout, R.string.pastappointment_diagnosis, pastAppt.getDiagnoses(), ", ");
							break;
						case PatientInstructions:
							displaySection(inflater, parentLayout, R.string.pastappointment_patientinstructions, pastAppt.getPatientInstruction());
							break;
						case FollowUp:
							displaySection(inflater, parentLayout, R.string.pastappointment_followupinstructions, pastAppt.getFollowUpInstructions());
							break;
						case Medications:
							displaySection(inflater, parentLayout, R.string.pastappointment_medications, pastAppt.getMedications(), "\n");
							break;
						case Vitals:
							displayVitals(inflater, parentLayout);
							break;
					}
					isFirstSection = false;
				}
			}
			else
			{
				((LinearLayout)findViewById(R.id.PastAppointment_VisitSummary)).setVisibility(View.GONE);
				findViewById(R.id.PastAppointment_SeeWebsite).setVisibility(View.VISIBLE);
			}
		}
		else
		{
			((LinearLayout)findViewById(R.id.PastAppointment_VisitSummary)).setVisibility(View.GONE);
		}
		// Hidden on every path once the header fields and any summary are filled in.
		loader.setVisibility(View.GONE);
		findViewById(R.id.PastAppointment_Parent).setVisibility(View.VISIBLE);
	}

	private void displaySection(final LayoutInflater inflater, final ViewGroup parentLayout,
								final int headerResource, final List<?> entries, final String separator)
	{
		final TextView thisView = sectionSetup(inflater, parentLayout, headerResource);
		// A null list counts as empty and shows the no-data text. For example, ["Cough", "Fever"]
		// with ", " becomes "Cough, Fever"; medications use a newline so each appears on its own
		// line.
		final int entryNum = entries == null ? 0 : entries.size();
		if (entryNum > 0)
		{
			final StringBuilder builder = new StringBuilder(entries.get(0).toString());
			for (int i = 1; i < entryNum; i++)
			{
				builder.append(separator);
				builder.append(entries.get(i).toString());
			}
			setSectionString(thisView, builder.toString());
		}
		else
		{
			thisView.setText(R.string.pastappointment_nodata);
		}
	}

	private void displaySection(final LayoutInflater inflater, final ViewGroup parentLayout,
								final int headerResource, final String entry)
	{
		final TextView thisView = sectionSetup(inflater, parentLayout, headerResource);
		setSectionString(thisView, entry);
	}

	private void setSectionString(final TextView v, final String entry)
	{
		// Null and empty strings both show the no-data text.
		if (entry != null && entry.length() > 0)
		{
			v.setText(entry);
		}
		else
		{
			v.setText(R.string.pastappointment_nodata);
		}
	}

	private TextView sectionSetup(final LayoutInflater inflater, final ViewGroup parentLayout, final int headerResource)
	{
		// attachToRoot is false so the returned view is this new section, not the parent. Its
		// findViewById then finds this section's text view rather than one from an earlier section
		// with the same id, and the view is added to the parent by hand afterwards.
		final View thisView = inflater.inflate(R.layout.pastappointmentsection, parentLayout, false);
		((TextView) thisView.findViewById(R.id.PastAppointment_SectionHeader)).setText(headerResource);
		parentLayout.addView(thisView);
		return (TextView) thisView.findViewById(R.id.PastAppointment_Section);
	}

	private void displayVitals(final LayoutInflater inflater, final ViewGroup parentLayout)
	{
		// Here inflate attaches to parentLayout and returns parentLayout itself, so the lookups
		// below search the whole summary area.
		final View thisView = inflater.inflate(R.layout.pastappointmentvitals, parentLayout);

		final Vitals vitals = ((PastAppointment)theAppointment).getVitals();
		// When there are no vitals, or all six shown values are empty, the vitals grid is hidden;
		// hasData ignores the temperature source.
		if (vitals != null && vitals.hasData())
		{
			((TextView) thisView.findViewById(R.id.PastAppointment_VitalsNoData)).setVisibility(View.GONE);
			((RelativeLayout) thisView.findViewById(R.id.PastAppointment_Vitals)).setVisibility(View.VISIBLE);
			((TextView) thisView.findViewById(R.id.PastAppointment_BPText)).setText(vitals.getBloodPressure());
			((TextView) thisView.findViewById(R.id.PastAppointment_PulseText)).setText(vitals.getPulse());
			((TextView) thisView.findViewById(R.id.PastAppointment_TempText)).setText(vitals.getTemperature());
			((TextView) thisView.findViewById(R.id.PastAppointment_RespirationText)).setText(vitals.getRespiration());
			((TextView) thisView.findViewById(R.id.PastAppointment_HeightText)).setText(vitals.getHeight());
			((TextView) thisView.findViewById(R.id.PastAppointment_WeightText)).setText(vitals.getWeight());
		}
		else
		{
			((RelativeLayout) thisView.findViewById(R.id.PastAppointment_Vitals)).setVisibility(View.GONE);
		}
	}
}
