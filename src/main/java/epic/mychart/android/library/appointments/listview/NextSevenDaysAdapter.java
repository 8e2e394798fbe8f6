package epic.mychart.android.library.appointments.listview;

import android.content.Context;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DummyAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

/**
 * The rows of the next seven days section: an appointment row that also shows the time of the
 * visit (in the appointment's time zone, none when the time is not set) and where it takes place.
 */
public class NextSevenDaysAdapter extends AppointmentListAdapter
{
	public NextSevenDaysAdapter( Context context, int textViewResourceId, List<Appointment> objects, boolean isFuture )
	{
		super( context, textViewResourceId, objects, isFuture );
	}

	@Override
	protected void setViewFromHolder(int position, Appointment item, Object holder, Context context)
	{
		super.setViewFromHolder(position, item, holder, context);
		if(item == null || item instanceof DummyAppointment) {
			return;
		}
		ViewHolder vh = (ViewHolder)holder;
		((TextView)vh.main.findViewById(R.id.ApptListItem_Time)).setText(item.isTimeNull() ? ""
				: DateUtil.formatDateInZone(context, item.getDateTime(), DateUtil.DateFormatType.TIME, item.getTimeZone()));
		((TextView)vh.main.findViewById(R.id.ApptListItem_Location)).setText(item.getDisplayLocation());
	}
}
