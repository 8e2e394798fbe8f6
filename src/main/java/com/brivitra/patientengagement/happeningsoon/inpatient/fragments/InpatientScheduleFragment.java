/*
 * Loads an encounter's inpatient schedule when its view is created and shows it as a timeline
 * list. It shows a message in place of the list when the encounter is missing, the request fails,
 * or there are no events. The encounter arrives in the fragment's arguments from newInstance;
 * loadSchedule requests the schedule from HappeningSoonService, and showSchedule flattens its day
 * sections into rows. TimelineAdapter binds each row and routes taps through the component host
 * found by getComponentHost. The callbacks touch the views found in onViewCreated, so the view
 * must exist before any of them runs.
 */
package com.brivitra.patientengagement.happeningsoon.inpatient.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.GetInpatientScheduleResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventType;
import com.brivitra.patientengagement.happeningsoon.models.ScheduleSection;
import com.brivitra.patientengagement.happeningsoon.views.TimelineEventViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The schedule of an encounter (the bedside page's Schedule widget): its events of yesterday,
 * today and tomorrow on one timeline, each day's first event under the day's name
 * (InpatientSchedule.getSections). An event with details opens them: a medication administration
 * its MedAdminDetailsFragment, a nursing task its TaskDetailsFragment.
 */
public class InpatientScheduleFragment extends Fragment {
    private static final String KEY_ENCOUNTER_CONTEXT = ".happeningSoon.InpatientScheduleFragment#EncounterContext";

    /**
     * Read from the arguments in onViewCreated; it may stay null, which loadSchedule turns into
     * the error message.
     */
    private EncounterContext encounterContext;
    private View loadingIndicator;
    private RecyclerView recyclerView;
    private MyChartTextView messageLabel;

    /**
     * The encounter goes in the arguments bundle, which the framework keeps when it recreates the
     * fragment, rather than only in a field.
     */
    public static InpatientScheduleFragment newInstance(EncounterContext encounterContext) {
        InpatientScheduleFragment fragment = new InpatientScheduleFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * The widget's host (the bedside page's widget fragment) when there is one, else the activity.
     */
    @Nullable
    private IComponentHost getComponentHost() {
        // The parent fragment is checked first, so a host fragment wins over a host activity; null
        // means taps on events open nothing.
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_schedule_fragment, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        loadingIndicator = view.findViewById(R.id.timeline_schedule_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_schedule_recyclerview);
        messageLabel = view.findViewById(R.id.timeline_schedule_message_label);
        // Runs on every view creation, so a recreated view fetches the schedule again.
        loadSchedule();
    }

    private void loadSchedule() {
        loadingIndicator.setVisibility(View.VISIBLE);
        messageLabel.setVisibility(View.GONE);
        // Without an encounter no request is made, and the generic server error shows at once.
        if (encounterContext == null || encounterContext.getEncounter() == null) {
            showMessage(getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
            return;
        }
        HappeningSoonService.getInstance()
                .getInpatientSchedule(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getLinkSystem())
                .setCompleteListener(this::showSchedule)
                .setErrorListener(exception -> {
                    IComponentHost host = getComponentHost();
                    // A null context means the fragment is detached, and nothing is shown. A host
                    // that handles the error as a session error, returning true, also leaves the
                    // message unset.
                    if (getContext() != null && (host == null || !host.handleSessionError(exception))) {
                        showMessage(getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
                    }
                })
                .run();
    }

    private void showSchedule(GetInpatientScheduleResponse response) {
        Context context = getContext();
        // A response that arrives after detach is dropped.
        if (context == null) {
            return;
        }
        loadingIndicator.setVisibility(View.GONE);
        List<ScheduleSection> sections = new ArrayList<>();
        // A null response or schedule leaves the section list empty, which ends in the empty
        // message below.
        if (response != null && response.getSchedule() != null) {
            //noinspection unchecked
            sections = response.getSchedule().getSections(context.getApplicationContext());
        }
        List<Row> rows = new ArrayList<>();
        for (ScheduleSection section : sections) {
            List<InpatientEvent> events = section.getEvents();
            // Only the first event of each section is flagged, so a day with three events gives
            // rows flagged true, false, false, and the day's name shows once.
            for (int i = 0; i < events.size(); i++) {
                rows.add(new Row(events.get(i), section, i == 0));
            }
        }
        if (rows.isEmpty()) {
            showMessage(getString(R.string.wp_happening_soon_empty));
            return;
        }
        // A new adapter on each load replaces any earlier list.
        recyclerView.setAdapter(new TimelineAdapter(rows));
    }

    private void showMessage(String text) {
        loadingIndicator.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        messageLabel.setText(text);
        messageLabel.setVisibility(View.VISIBLE);
    }

    /**
     * Opens an event's details where the event has them; other events are not selectable.
     */
    @Nullable
    private Fragment detailsFragment(InpatientEvent event) {
        // Only these two event types have details. Every other type gets null, which both leaves
        // the row unclickable and makes a tap do nothing.
        if (event.getType() == InpatientEventType.MEDICATION_ADMINISTRATION) {
            return MedAdminDetailsFragment.newInstance(encounterContext, event);
        }
        if (event.getType() == InpatientEventType.NURSING_TASK) {
            return TaskDetailsFragment.newInstance(encounterContext, event);
        }
        return null;
    }

    private IPETheme theme() {
        // The encounter's organization theme is used when the encounter, its organization and that
        // theme all exist; otherwise the current theme from ContextProvider is used.
        if (encounterContext != null && encounterContext.getOrganization() != null && encounterContext.getOrganization().getTheme() != null) {
            return encounterContext.getOrganization().getTheme();
        }
        return ContextProvider.getCurrentTheme();
    }

    /** An event on the timeline, with its day section and whether it opens that section. */
    private static final class Row {
        /**
         * Row fields are final; a row's section supplies the past flag and the day name at bind
         * time.
         */
        final InpatientEvent event;
        final ScheduleSection section;
        final boolean isFirstOfSection;

        Row(InpatientEvent event, ScheduleSection section, boolean isFirstOfSection) {
            this.event = event;
            this.section = section;
            this.isFirstOfSection = isFirstOfSection;
        }
    }

    /**
     * Inner, not static, so binding can reach the fragment's encounter, theme and host.
     */
    private final class TimelineAdapter extends RecyclerView.Adapter<TimelineEventViewHolder> {
        private final List<Row> rows;

        TimelineAdapter(List<Row> rows) {
            this.rows = rows;
        }

        @NonNull
        @Override
        public TimelineEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_event_view_holder, parent, false);
            return new TimelineEventViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull TimelineEventViewHolder holder, int position) {
            Row row = rows.get(position);
            // The timeline height comes from a dimension resource and is passed to each holder.
            int height = getResources().getDimensionPixelSize(R.dimen.wp_happening_soon_timeline_height);
            // The last flag is true for the final row only: with five rows, only position 4.
            holder.bind(row.event, row.section.isPast(), theme(), row.isFirstOfSection, position == rows.size() - 1,
                    row.section.getName(), height, encounterContext);
            holder.itemView.setOnClickListener(v -> {
                Fragment details = detailsFragment(row.event);
                IComponentHost host = getComponentHost();
                if (details != null && host != null) {
                    // Opened over the page (as the care team widget's provider details), so back returns to it.
                    host.navigateTo(details, NavigationType.INFORMATION_POPOVER);
                }
            });
            // Clickable follows the same check the listener uses, which builds a details fragment
            // just to test whether one exists.
            holder.itemView.setClickable(detailsFragment(row.event) != null);
        }

        @Override
        public int getItemCount() {
            return rows.size();
        }
    }
}
