package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.graphics.Color;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.SectionIndexer;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.Calendar;
import java.util.List;

/**
 * Adapter for one row per SlotDate, with month sections for fast scroll. Positions are converted
 * to and from days since the first item's date.
 */
public class SlotDateAdapter extends ListItemAdapter<SlotDate> implements SectionIndexer
{
	//variable to store selected position
	private int selectedPosition = -1;
	/**
	 * Month of the first item (0-11), or -1 until it is first needed. It is set once from
	 * items.get(0) and never recalculated.
	 */
	private int firstMonth = -1;

	/**
	 * Constructor for SlotDateAdapter
	 *
	 * @param context A context to run in.
	 * @param objects The initial list of SlotDate items.
	 */
	public SlotDateAdapter(Context context, List<SlotDate> objects)
	{
		super(context, R.layout.slotdate, objects);
	}

	/**
	 * Get the holder or create a new holder if one doesn't already exist
	 *
	 * @param convertView The view to be converted to a holder.
	 * @return Returns the ViewHolder.
	 */
	@Override
	protected Object getHolder(View convertView)
	{
		// Reuses the holder stored as the view's tag when there is one. Otherwise it looks up the
		// child views again.
		ViewHolder holder = (ViewHolder)convertView.getTag();

		if(holder == null)
		{
			holder = new ViewHolder();

			holder.date = convertView.findViewById(R.id.SlotDate_DateInMonth);
			holder.day = convertView.findViewById(R.id.SlotDate_DayOfWeek);
			holder.root = convertView.findViewById(R.id.SlotDate_Root);
			holder.indicator = convertView.findViewById(R.id.SlotDate_Indicator);
			holder.progress = convertView.findViewById(R.id.SlotDate_Progress);
		}

		return holder;
	}

	/**
	 * Sets the view of a slot date object
	 *
	 * @param position The position of an item in the adapter.
	 * @param object   The object to display in the adapter.
	 * @param view     The holder to be set with the slot date object.
	 * @param context  A context to run in.
	 */
	@Override
	protected void setViewFromHolder(int position, SlotDate object, Object view, Context context)
	{
		ViewHolder holder = (ViewHolder)view;

		holder.date.setText(DateUtil.formatWithPattern(object.getDate(), "d"));
		holder.day.setText(DateUtil.formatWithPattern(object.getDate(), "E"));

		setStatusIndicator(holder.indicator, holder.progress, object.getStatus());

		// Available, unselected weekday rows keep this default background.
		int resource = R.drawable.slots_bg_selector;
		if(object.getStatus() == SlotDate.SlotStatus.Unavailable)
		{
			// Unavailable rows drop the text shadow that other statuses get.
			holder.date.setShadowLayer(0, 0, 0, Color.TRANSPARENT);
			holder.day.setShadowLayer(0, 0, 0, Color.TRANSPARENT);

			// Pick the background based on selection and weekend
			if(position == selectedPosition)
				resource = R.drawable.slots_bg_unavailable_selected_selector;
			else if(isWeekend(object.getDate()))
				resource = R.drawable.slots_bg_unavailable_wknd_selector;
			else
				resource = R.drawable.slots_bg_unavailable_selector;
		}
		else
		{
			int shadowColor = context.getResources().getColor(R.color.SlotTextShadow);
			holder.date.setShadowLayer(1, 0, 1, shadowColor);
			holder.day.setShadowLayer(1, 0, 1, shadowColor);

			// Selection takes precedence over the weekend background.
			if(position == selectedPosition)
				resource = R.drawable.slots_bg_selected_selector;
			else if(isWeekend(object.getDate()))
				resource = R.drawable.slots_bg_wknd_selector;
		}

		holder.root.setBackgroundResource(resource);
	}

	// --------------------- Appointment selection --------------------- //

	/**
	 * Set the position of the selected item.
	 *
	 * @param position The position of an item in the adapter.
	 */
	public void setSelected(int position)
	{
		selectedPosition = position;
	}

	// --------------------- Status indicator --------------------- //

	public void setStatusIndicator(View view, View progress, SlotDate.SlotStatus status)
	{
		// Switching on a null status throws NullPointerException. Statuses with no case hide both
		// the indicator and the progress view.
		switch(status)
		{
		case Available:
			view.setBackgroundResource(R.drawable.slot_available);
			view.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			break;

		case Unavailable:
			view.setBackgroundResource(R.drawable.slot_unavailable);
			view.setVisibility(View.VISIBLE);
			progress.setVisibility(View.GONE);
			break;

		case Loading:
			view.setVisibility(View.GONE);
			progress.setVisibility(View.VISIBLE);
			break;

		default:
			view.setVisibility(View.GONE);
			progress.setVisibility(View.GONE);
			break;
		}
	}

	// --------------------- Section indexer --------------------- //

	@Override
	public int getPositionForSection(int section)
	{
		int position = 0;
		if (!items.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			if (firstMonth < 0)
				initFirstMonth(cal);
			// The month can go past 11. With firstMonth 10, section 3 gives month 13, which the
			// lenient Calendar rolls to February of the following year.
			int month = section + firstMonth;
			position = getPositionForMonth(month, cal);
		}
		return position;
	}

	private int getPositionForMonth(int month, Calendar cal) {
		int position = 0;
		if (!items.isEmpty()) {
			// A month below firstMonth is placed in the following year.
			if (firstMonth <= month)
				cal.set(cal.get(Calendar.YEAR), month, 1);
			else
				cal.set(cal.get(Calendar.YEAR) + 1, month, 1);

			// The position is the number of whole days from the first item to the 1st of the
			// month. If the first item is March 15 and the section is April, the position is 17.
			// This only matches when there is one item per consecutive day.
			long days = (cal.getTimeInMillis() - items.get(0).getDate().getTime()) / (1000 * 60 * 60 * 24);
			if (days < 0)
				days = 0;
			position = (int) days;
		}
		return position;
	}

	/**
	 * Set the first month of the calendar.
	 *
	 * @param cal The calendar the first month is from.
	 */
	private void initFirstMonth(Calendar cal) {
		cal.setTime(items.get(0).getDate());
		firstMonth = cal.get(Calendar.MONTH);
	}

	@Override
	public int getSectionForPosition(int position)
	{
		int section = 0;
		if (!items.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			if (firstMonth < 0)
				initFirstMonth(cal);

			// The position must be a valid index into items.
			cal.setTime(items.get(position).getDate());
			int thisDate = cal.get(Calendar.MONTH);

			// This wraps across the year end. With firstMonth 10 and a February item, 1 - 10 = -9,
			// plus 12 gives section 3.
			section = thisDate - firstMonth;
			if (section < 0)
				section += 12;
		}
		return section;
	}

	@Override
	public Object[] getSections()
	{
		// Stays null when there are no items.
		Object[] sections = null;
		if (!items.isEmpty())
		{
			Calendar cal = Calendar.getInstance();
			if (firstMonth < 0)
				initFirstMonth(cal);

			cal.setTime(items.get(items.size() - 1).getDate());
			// Month after the last item's month, wrapped so December is followed by January
			int lastMonth = (cal.get(Calendar.MONTH) + 1) % 12;

			// With firstMonth 10 and a last item in January, lastMonth is 1, so 1 - 10 + 12 gives
			// 3 sections (Nov, Dec, Jan). Equal months count as 12 sections, so a span longer than
			// a year collapses to 12.
			int sectionsCount = lastMonth - firstMonth;
			if (lastMonth <= firstMonth)
				sectionsCount += 12;
			sections = new String[sectionsCount];

			int nextMonth = firstMonth;
			int i = 0;
			// Fills exactly sectionsCount entries, stopping once nextMonth reaches lastMonth.
			do
			{
				sections[i] = DateUtils.getMonthString(nextMonth, DateUtils.LENGTH_MEDIUM);
				i++;
				nextMonth = (nextMonth + 1) % 12;
			}
			while (nextMonth != lastMonth);
		}

		return sections;
	}

	/**
	 * A class to keep the components of the appointment slot date's view in.
	 *
	 */
	private class ViewHolder
	{
		public TextView date;
		public TextView day;
		public View root;
		public View indicator;
		public View progress;
	}

	private static boolean isWeekend(java.util.Date date) {
		java.util.Calendar cal = java.util.Calendar.getInstance(java.util.Locale.US);
		cal.setTime(date);
		int day = cal.get(java.util.Calendar.DAY_OF_WEEK);
		return (day == java.util.Calendar.SUNDAY || day == java.util.Calendar.SATURDAY);
	}
}
