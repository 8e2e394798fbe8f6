/*
 * Fills the rows of a future or past appointment list through a reused view holder. getHolder
 * finds the row's child views by id, and setViewFromHolder fills them from the item at a position.
 * A null item hides the row. A placeholder item shows a message or spinner. A real appointment
 * shows its title, provider and relative date. The upcomingAppts count, set by a constructor or
 * the setter, says how many leading rows of a future list get the approaching-date color.
 */
package epic.mychart.android.library.appointments.listview;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.appointments.DummyAppointment;
import epic.mychart.android.library.appointments.Models.Appointment;
import epic.mychart.android.library.scheduling.ListItemAdapter;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.List;

public class AppointmentListAdapter extends ListItemAdapter<Appointment>
{
	/**
	 * Only read when isFuture is true; zero means no row gets the approaching color.
	 */
	private int upcomingAppts = 0;
	private final boolean isFuture;
	
	public AppointmentListAdapter( Context context, int textViewResourceId, List<Appointment> objects, boolean isFuture )
	{
		super( context, textViewResourceId, objects );
		this.isFuture = isFuture;
	}

	public AppointmentListAdapter( Context context, List<Appointment> objects, boolean isFuture )
	{
		super( context, objects );
		this.isFuture = isFuture;
	}

	public AppointmentListAdapter( Context context, int textViewResourceId, List<Appointment> objects, boolean isFuture, int upcomingAppts ) {
		this( context, textViewResourceId, objects, isFuture );
		this.upcomingAppts = upcomingAppts;
	}
	
	@Override
	protected Object getHolder( View view ) 
	{
		// Reuses a holder if the view's tag already has one; otherwise it looks up each child view
		// by id.
		ViewHolder vh = (ViewHolder)view.getTag();
		if(vh == null){
			vh = new ViewHolder();
			vh.title = view.findViewById( R.id.ListItem_Title );
			vh.subtitle = view.findViewById( R.id.ListItem_SubTitle );
			vh.date = view.findViewById( R.id.ListItem_Date );
			vh.dummyText = view.findViewById(R.id.ApptListItem_DummyText );
			vh.dummySpinner = view.findViewById(R.id.ApptListItem_DummySpinner );
			vh.main = view;
		}
		
		return vh;
	}
	
	public void setUpcomingAppts(int num) {
		this.upcomingAppts = num;
	}
	
	public int getUpcomingAppts( ) {
		return upcomingAppts;
	}
	
	@Override
	protected void setViewFromHolder(int position, Appointment item, Object holder, Context context)
	{
		ViewHolder vh = (ViewHolder)holder;
		// Stays false for real appointments and the LoadMore placeholder; set true only for Empty
		// and Loading.
		boolean blockClick = false;
		// A null row is the blank spacer that keeps the last row clear of the schedule button.
		vh.main.setVisibility(item == null ? View.INVISIBLE : View.VISIBLE);
		if(item == null) return;
		if(item instanceof DummyAppointment)
		{
			vh.title.setVisibility(View.INVISIBLE);
			vh.subtitle.setVisibility(View.INVISIBLE);
			vh.date.setVisibility(View.INVISIBLE);
			vh.dummyText.setVisibility(View.VISIBLE);
			if(((DummyAppointment)item).getState() == DummyAppointment.PlaceholderType.LoadMore)
			{
				vh.dummyText.setText(R.string.appointments_loadmore);
				vh.dummySpinner.setVisibility(View.GONE);
			}
			else if(((DummyAppointment)item).getState() == DummyAppointment.PlaceholderType.Empty)
			{
				blockClick = true;
				if(isFuture){
					vh.dummyText.setText(R.string.appointments_emptyfuture);
				} else {
					vh.dummyText.setText(R.string.appointments_emptypast);
				}
				vh.dummySpinner.setVisibility(View.GONE);
			}
			else if(((DummyAppointment)item).getState() == DummyAppointment.PlaceholderType.Loading)
			{
				blockClick = true;
				vh.dummyText.setText(R.string.loadingdialog_general);
				vh.dummySpinner.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			vh.title.setVisibility(View.VISIBLE);
			vh.subtitle.setVisibility(View.VISIBLE);
			vh.date.setVisibility(View.VISIBLE);
			// Example: with upcomingAppts of 3, rows 0, 1 and 2 get the approaching color and row
			// 3 onward the normal date color; a past list always uses the normal color.
			if (isFuture && position < upcomingAppts)
				vh.date.setTextColor(vh.main.getResources().getColor(R.color.Appointments_ApproachingDate));
			else
				vh.date.setTextColor(vh.main.getResources().getColor(R.color.CellDate));
			
			// The video icon goes in the right-hand drawable slot. It is cleared in every other
			// case because a recycled view may still carry the last row's icon.
			if(isFuture && item.isTelemedicine()) {
				if (item.canJoinVideoVisit()) {
					vh.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_visit_list, 0);
				} else {
					vh.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.video_visit_list_disabled, 0);
				}
			} else {
				vh.title.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			
			// Hides placeholder views that a recycled row may still show from an earlier
			// placeholder item.
			vh.dummyText.setVisibility(View.GONE);
			vh.dummySpinner.setVisibility(View.GONE);

			vh.title.setText(item.getDisplayTitle(this.context));
			vh.subtitle.setText(item.getPrimaryProvider().getName());
			vh.date.setText(DateUtil.formatDateWithType(this.context,item.getDateTime(),DateUtil.DateFormatType.RELATIVE));
		}
		// A clickable row takes the tap itself, so Empty and Loading rows don't pass taps on to
		// the list as item clicks, while real rows and LoadMore do.
		vh.main.setClickable(blockClick);
	}
	
	protected static class ViewHolder
	{
		public TextView subtitle;
		public TextView title;
		public TextView date;
		public TextView dummyText;
		public View dummySpinner;
		public View main;
	}
}
