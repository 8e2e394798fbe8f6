/*
 * Binds each Slot to a row that shows its start time and the department and provider names. The
 * names come from the first option of the first pool of the first appointment. getHolder finds the
 * three TextViews and setViewFromHolder fills them. If any level of that chain is null or empty,
 * both names stay blank.
 */
package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The adapter used to view each slot in a list
 */
public class SlotAdapter extends ListItemAdapter<Slot>
{
    public SlotAdapter(Context context, List<Slot> slots)
    {
        super(context, R.layout.slot, slots);
    }

    @Override
    protected Object getHolder(View view)
    {
        // A holder already stored as the view's tag is reused; otherwise the three subviews are
        // looked up.
        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder == null) {
            // Create a holder with references to the subviews
            holder = new ViewHolder();
            holder.slotDepartment = view.findViewById(R.id.Slot_Department);
            holder.slotProvider = view.findViewById(R.id.Slot_Provider);
            holder.slotTime = view.findViewById(R.id.Slot_Time);
        }

        return holder;
    }

    @Override
    protected void setViewFromHolder(int position, Slot slot, Object objHolder, Context context)
    {
        ViewHolder holder = (ViewHolder) objHolder;
        String department = "";
        String provider = "";
        // Typed as ArrayList<?> so one variable can hold the appointment, pool and option lists in
        // turn for the checks.
        ArrayList<?> list;

        // Set the proper details of the slot
        holder.slotTime.setText(DateUtil.formatDateWithType(null, slot.getTime(), DateUtil.DateFormatType.TIME));

        // Find department and provider details from the first appointment, pool and option
        list = slot.getAppointments();
        // Example: a slot with one appointment whose only pool has no options stops at the option
        // check, and the row shows only the time.
        if (list != null && !list.isEmpty()) {
            SlotAppointment appointment = slot.getAppointments().get(0);
            if (appointment != null) {
                list = appointment.getPools();
                if (list != null && !list.isEmpty()) {
                    SlotAppointmentPool pool = appointment.getPools().get(0);
                    if (pool != null) {
                        list = pool.getOptions();
                        if (list != null && !list.isEmpty()) {
                            SlotAppointmentPoolOption option = pool.getOptions().get(0);
                            if (option != null) {
                                // Both names are read from the option's Resource through its
                                // department and provider.
                                Resource resource = option.getResource();
                                department = resource.getDepartment().getName();
                                provider = resource.getProvider().getName();
                            }
                        }
                    }
                }
            }
        }

        // Set even when nothing was found, so the views get empty text.
        holder.slotDepartment.setText(department);
        holder.slotProvider.setText(provider);
    }

    private class ViewHolder
    {
        public TextView slotDepartment;
        public TextView slotProvider;
        public TextView slotTime;
    }
}
