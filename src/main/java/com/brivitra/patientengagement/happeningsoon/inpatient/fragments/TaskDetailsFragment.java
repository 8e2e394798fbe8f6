/*
 * Shows the details of one nursing task event, loaded when the view is created. The encounter and
 * event come from the arguments set by newInstance. The adapter is created in onViewCreated with
 * this fragment as its provider listener, and the request result is passed to
 * adapter.setTaskDetails. Failures become an error label unless the host treats them as session
 * errors. Provider taps go through onProviderSelected to the care team component's provider
 * details.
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

import com.brivitra.patientengagement.core.component.ComponentAPIKey;
import com.brivitra.patientengagement.core.component.ComponentAPIProvider;
import com.brivitra.patientengagement.core.component.ICareTeamComponentAPI;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientEventListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventDetailsProvider;

/**
 * Shows the details of one nursing task event (TaskDetailsAdapter), loaded from HappeningSoonService, as
 * MedAdminDetailsFragment does for a medication administration. The attaching context must be an IComponentHost.
 */
public class TaskDetailsFragment extends Fragment implements InpatientEventListener {
    private static final String KEY_ENCOUNTER_CONTEXT = ".happeningSoon.TaskDetailsFragment#EncounterContext";
    /**
     * Both keys hold parcelables that are read back in onViewCreated.
     */
    private static final String KEY_EVENT = ".happeningSoon.TaskDetailsFragment#Event";

    /**
     * Set in onAttach, so it is non-null for every later callback; the request callbacks use it
     * without a check.
     */
    private IComponentHost host;
    private EncounterContext encounterContext;
    private InpatientEvent event;
    private View loadingIndicator;
    private MyChartTextView errorLabel;
    private TaskDetailsAdapter adapter;

    public static TaskDetailsFragment newInstance(EncounterContext encounterContext, InpatientEvent event) {
        TaskDetailsFragment fragment = new TaskDetailsFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        bundle.putParcelable(KEY_EVENT, event);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            // Only the attaching context is checked, not a parent fragment, so this fragment must
            // be added under an activity that implements IComponentHost; otherwise attaching
            // throws IllegalStateException.
            host = (IComponentHost) context;
        } else {
            throw new IllegalStateException("TaskDetailsFragment requires a component host");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_task_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The task's name is the title: the adapter's rows after loading do not show it.
        if (host != null && event != null && getContext() != null) {
            host.showTitle(event.getTitle(getContext()));
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getArguments() != null) {
            encounterContext = getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
            event = getArguments().getParcelable(KEY_EVENT);
        }
        loadingIndicator = view.findViewById(R.id.timeline_task_details_loading_indicator);
        errorLabel = view.findViewById(R.id.timeline_task_details_error_label);
        RecyclerView recyclerView = view.findViewById(R.id.timeline_task_details_recyclerview);
        // The adapter is built and attached before the request, and gets this fragment as its
        // InpatientEventListener for provider taps.
        adapter = new TaskDetailsAdapter(encounterContext, getContext(), event, this);
        recyclerView.setAdapter(adapter);
        loadDetails();
    }

    private void loadDetails() {
        loadingIndicator.setVisibility(View.VISIBLE);
        // Without an encounter, its encounter record, or the event, no request is made.
        if (encounterContext == null || encounterContext.getEncounter() == null || event == null) {
            return;
        }
        // The event's ID is sent as EventID, alongside the encounter's identifier and link system.
        HappeningSoonService.getInstance()
                .getTaskEventDetails(encounterContext, encounterContext.getEncounter().getIdentifier(), encounterContext.getEncounter().getLinkSystem(), event.getID())
                .setCompleteListener(response -> {
                    // Only a response that carries details reaches the adapter. A null response or
                    // null details counts as a failure, and only while the fragment is attached.
                    if (response != null && response.getDetails() != null) {
                        loadingIndicator.setVisibility(View.GONE);
                        adapter.setTaskDetails(response.getDetails());
                    } else if (getContext() != null) {
                        handleLoadFailure();
                    }
                })
                .setErrorListener(exception -> {
                    // A session error the host handles ends here; any other error shows the error
                    // label.
                    loadingIndicator.setVisibility(View.GONE);
                    if (!host.handleSessionError(exception)) {
                        handleLoadFailure();
                    }
                })
                .run();
    }

    private void handleLoadFailure() {
        loadingIndicator.setVisibility(View.GONE);
        // The host is asked with a null error first. The generic server error is shown only when
        // the host returns false and the fragment is still attached.
        if (!host.handleSessionError(null) && getContext() != null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
            errorLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Who completed the task opens their details (the care team's), as the administration details do.
     */
    @Override
    public void onProviderSelected(InpatientEventDetailsProvider provider) {
        // The care team component is looked up when the tap happens; when it is absent, or it
        // returns no fragment, the tap does nothing.
        ICareTeamComponentAPI careTeam = ComponentAPIProvider.getSharedInstance()
                .getComponentAPI(ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);
        if (careTeam != null) {
            Fragment fragment = careTeam.getProviderDetailsFragment(encounterContext, provider.getProviderID(), provider.getProviderName());
            if (fragment != null) {
                // Opened as an information popover over these details.
                host.navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }
}
