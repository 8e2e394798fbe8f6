/*
 * Turns a list of appointments being monitored for arrival into RecyclerView rows, one row per
 * list entry. onCreateViewHolder inflates the debug list-item layout and caches its child views in
 * AppointmentViewHolder. onBindViewHolder hands each row to bindAppointmentItem. That method fills
 * three label/value pairs according to how the appointment is monitored (beacon, geofence or
 * neither), then the arrival window, CSN and organization id shared by all rows. The adapter keeps
 * the list reference it was given and reads it on every count and bind.
 */
package epic.mychart.android.library.location;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import epic.mychart.android.library.R;
import epic.mychart.android.library.location.models.MonitoredForArrivalAppointment;
import epic.mychart.android.library.utilities.LocationUtil;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.List;

public class AppointmentMonitoringAdapter extends RecyclerView.Adapter {

    /**
     * Raw list; bindAppointmentItem casts each entry to MonitoredForArrivalAppointment, so an
     * entry of any other type throws ClassCastException there.
     */
    private List appointments;

    public AppointmentMonitoringAdapter(List appointments) {
        this.appointments = appointments;
    }

    /**
     * Every value field shows some text because of this: null or empty input becomes the literal
     * "None", so an appointment with no beacon major shows "None".
     */
    private String valueOrNone(String value) {
        if(TextUtil.isNullOrEmpty(value)) {
            return "None";
        } else {
            return value;
        }
    }

    @Override
    public int getItemCount() {

        // The row count is the list size at the moment of the call.
        return appointments.size();
    }

    /**
     * Looks up every child view once, at creation, so binding a recycled row does no findViewById
     * calls.
     */
    public static class AppointmentViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView firstLabel;
        TextView firstValue;
        TextView secondLabel;
        TextView secondValue;
        TextView thirdLabel;
        TextView thirdValue;
        TextView windowStartText;
        TextView windowEndText;
        TextView csnText;
        TextView orgIdText;
        public AppointmentViewHolder(ViewGroup itemView) {

            super(itemView);
            icon = itemView.findViewById(R.id.wp_regionmonitor_regiontypeicon);
            firstLabel = itemView.findViewById(R.id.wp_regionmonitor_firstidentifier_label);
            firstValue = itemView.findViewById(R.id.wp_regionmonitor_firstidentifier_value);
            secondLabel = itemView.findViewById(R.id.wp_regionmonitor_secondidentifier_label);
            secondValue = itemView.findViewById(R.id.wp_regionmonitor_secondidentifier_value);
            thirdLabel = itemView.findViewById(R.id.wp_regionmonitor_thirdidentifier_label);
            thirdValue = itemView.findViewById(R.id.wp_regionmonitor_thirdidentifier_value);
            windowStartText = itemView.findViewById(R.id.wp_regionmonitor_windowstarttime_value);
            windowEndText = itemView.findViewById(R.id.wp_regionmonitor_windowendime_value);
            csnText = itemView.findViewById(R.id.wp_regionmonitor_CSN_value);
            orgIdText = itemView.findViewById(R.id.wp_regionmonitor_orgid_value);
        }
    }

    /**
     * The beacon check runs first, so an appointment that qualifies for both beacon and GPS
     * monitoring shows beacon values. A GPS appointment without a geofence region falls into the
     * blank branch.
     */
    public void bindAppointmentItem(AppointmentViewHolder holder, int position) {

        // Some cases leave the holder untouched, so a recycled row keeps the previous item's text:
        // a position past the end or a null entry.
        if(position < appointments.size()) {
            MonitoredForArrivalAppointment appointment = (MonitoredForArrivalAppointment) appointments.get(position);
            if(appointment != null) {
                if (LocationUtil.usesBluetoothMonitoring(appointment)) {
                    holder.icon.setImageResource(R.drawable.wp_icon_bluetooth);
                    holder.firstLabel.setText("UUID");
                    holder.secondLabel.setText("Major Value");
                    holder.thirdLabel.setText("Minor Value");
                    holder.firstValue.setText(valueOrNone(appointment.getBeaconUuid()));
                    holder.secondValue.setText(valueOrNone(appointment.getBeaconMajor()));
                    holder.thirdValue.setText(valueOrNone(appointment.getBeaconMinor()));
                } else if(!LocationUtil.usesGpsMonitoring(appointment) || appointment.getGeofenceRegion() == null) {
                    // No beacon or region values to show, so clear what a recycled row may hold.
                    holder.icon.setImageDrawable(null);
                    holder.firstLabel.setText("");
                    holder.secondLabel.setText("");
                    holder.thirdLabel.setText("");
                    // valueOrNone(null) yields "None", so these rows show blank labels over "None"
                    // values.
                    holder.firstValue.setText(valueOrNone(null));
                    holder.secondValue.setText(valueOrNone(null));
                    holder.thirdValue.setText(valueOrNone(null));
                } else {
                    // Reached only when GPS monitoring applies and getGeofenceRegion() is
                    // non-null, so the three region reads below can rely on it.
                    holder.icon.setImageResource(R.drawable.wp_icon_location);
                    holder.firstLabel.setText("Latitude");
                    holder.secondLabel.setText("Longitude");
                    holder.thirdLabel.setText("Radius");
                    holder.firstValue.setText(valueOrNone(String.valueOf(appointment.getGeofenceRegion().getLatitude())));
                    holder.secondValue.setText(valueOrNone(String.valueOf(appointment.getGeofenceRegion().getLongitude())));
                    holder.thirdValue.setText(valueOrNone(String.valueOf(appointment.getGeofenceRegion().getRadius())));
                }

                // Both arrival window times must be non-null, because toString runs before
                // valueOrNone can substitute "None".
                holder.windowStartText.setText(valueOrNone(appointment.getArrivalWindowStartTime().toString()));
                holder.windowEndText.setText(valueOrNone(appointment.getArrivalWindowEndTime().toString()));
                holder.csnText.setText(valueOrNone(appointment.getCsn()));
                holder.orgIdText.setText(valueOrNone(appointment.getOrganizationId()));
            }
        }
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates AppointmentViewHolder
        // instances.
        bindAppointmentItem((AppointmentViewHolder)holder, position);
    }

    @Override
    public AppointmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing parent with attachToRoot false lets the row's layout params be resolved while
        // leaving the attaching to RecyclerView.
        ViewGroup v = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.wp_apt_monitoring_debug_list_item, parent, false);

        return new AppointmentViewHolder(v);
    }
}
