/*
 * Binds a flat list in which DummyHealthAdvisory entries act as section headers and every other
 * entry is an advisory row. Header rows use the one-line platform layout and advisory rows the
 * two-line one. A header's title follows its overdue and due flags. An advisory row shows its name
 * and a status that a due date override may replace. Tapping a row asks the shared component API
 * for a mark-complete intent and starts it when one is returned. The list is held as given, not
 * copied.
 */
package epic.mychart.android.library.healthadvisories2013;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI;

import epic.mychart.android.library.R;
import epic.mychart.android.library.general.WPUser;

import java.util.List;

/**
 * Rows of the health advisories list: a header row for each DummyHealthAdvisory (overdue, due, other), then one
 * row per advisory with its name and status.
 */
public class HealthAdvisoriesAdapter extends RecyclerView.Adapter<HealthAdvisoriesAdapter.ViewHolder> {
    /**
     * View types that getItemViewType and onCreateViewHolder must agree on.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ADVISORY = 1;

    private final Context context;
    private final List<HealthAdvisory> advisories;

    public HealthAdvisoriesAdapter(Context context, List<HealthAdvisory> advisories) {
        this.context = context;
        this.advisories = advisories;
    }

    @Override
    public int getItemViewType(int position) {
        // Only the entry's class decides the row type; where headers fall among advisories follows
        // the order of the given list.
        return advisories.get(position) instanceof DummyHealthAdvisory ? TYPE_HEADER : TYPE_ADVISORY;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // simple_list_item_1 has no text2, so a header holder's subtitle is null, and header
        // binding never touches it.
        int layout = viewType == TYPE_HEADER ? android.R.layout.simple_list_item_1 : android.R.layout.simple_list_item_2;
        return new ViewHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        HealthAdvisory advisory = advisories.get(position);
        if (advisory instanceof DummyHealthAdvisory) {
            DummyHealthAdvisory header = (DummyHealthAdvisory) advisory;
            // Overdue is tested before due, so a header with both flags gets the overdue title.
            holder.title.setText(header.isOverdue() ? R.string.wp_healthadvisories_header_overdue
                    : header.isDue() ? R.string.wp_healthadvisories_header_due : R.string.wp_healthadvisories_header_other);
            return;
        }
        holder.title.setText(advisory.getName());
        // A due date override replaces the status text of overdue and due topics; "<blank>" shows none.
        String status = advisory.getStatusText();
        String override = advisory.getDueDateOverride();
        // The override counts only when non-empty and the status is Overdue or Due. A Due topic
        // with override "Next visit" shows that text, and "<blank>" in any letter case shows an
        // empty status. Any other status keeps its own text.
        if (override != null && !override.isEmpty() && (advisory.getStatus() == HealthAdvisory.AdvisoryStatus.Overdue
                || advisory.getStatus() == HealthAdvisory.AdvisoryStatus.Due)) {
            status = override.equalsIgnoreCase("<blank>") ? "" : override;
        }
        holder.subtitle.setText(status);
        // A topic opens the page on which it is marked complete, where the person may do so.
        holder.itemView.setOnClickListener(v -> {
            // The component API may not be registered, which yields a null intent, and the tap
            // then does nothing.
            IMyChartRefComponentAPI refAPI = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI.class);
            // The listener captures the advisory bound at this moment and is replaced on every
            // bind, so a recycled row opens its current topic.
            Intent intent = refAPI == null ? null : refAPI.createHealthReminderMarkCompleteIntent(WPUser.getSelectedPatientContext(), context,
                    advisory.getId(), advisory.getName(), advisory.getTopicCode(), advisory.getActionIds());
            if (intent != null) {
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count includes header entries as well as advisories.
        return advisories.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;

        ViewHolder(View itemView) {
            super(itemView);
            // text2 is looked up even for header layouts, where it is null.
            title = itemView.findViewById(android.R.id.text1);
            subtitle = itemView.findViewById(android.R.id.text2);
        }
    }
}
