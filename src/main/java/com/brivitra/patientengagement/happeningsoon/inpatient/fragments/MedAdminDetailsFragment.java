/*
 * Shows the medication administration details of one inpatient event. newInstance stores the
 * encounter context and event as arguments, and onAttach captures the activity as the component
 * host. onViewCreated reads the arguments, installs a MedAdminDetailsAdapter with no details, then
 * calls loadDetails. The service response is pushed into the adapter through setDetails, while
 * failures go to the host's session-error handling and otherwise to the error label. When a row
 * reports a selected provider, the fragment opens the care team provider details through the host.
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
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.happeningsoon.HappeningSoonService;
import com.brivitra.patientengagement.happeningsoon.R;
import com.brivitra.patientengagement.happeningsoon.inpatient.interfaces.InpatientEventListener;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.GetInpatientMedAdminEventDetailsResponse;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEvent;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientEventDetailsProvider;
import com.brivitra.patientengagement.happeningsoon.inpatient.models.InpatientMedAdminEventDetails;

public class MedAdminDetailsFragment extends Fragment implements InpatientEventListener {
    private IComponentHost host;
    private EncounterContext encounterContext;
    private View loadingIndicator;
    private RecyclerView recyclerView;
    private MyChartTextView errorLabel;
    private InpatientEvent event;

    public static MedAdminDetailsFragment newInstance(EncounterContext encounterContext,
                                                       InpatientEvent event) {
        MedAdminDetailsFragment medDetailsFragment = new MedAdminDetailsFragment();
        Bundle bundle = new Bundle();
        // These argument keys must match the ones read back in onViewCreated.
        bundle.putParcelable(
                ".happeningSoon.MedAdminDetailsFragment#EncounterContext",
                encounterContext);
        bundle.putParcelable(
                ".happeningSoon.MedAdminDetailsFragment#Event",
                event);
        medDetailsFragment.setArguments(bundle);
        return medDetailsFragment;
    }

    /**
     * Only an attached MedAdminDetailsAdapter receives the details; the loading indicator and
     * error label are hidden either way.
     */
    private void showDetails(GetInpatientMedAdminEventDetailsResponse response) {
        InpatientMedAdminEventDetails details;

        if (response != null) {
            details = response.getDetails();

            if (recyclerView.getAdapter() != null &&
                    recyclerView.getAdapter() instanceof MedAdminDetailsAdapter) {
                ((MedAdminDetailsAdapter)recyclerView.getAdapter()).setDetails(details);
            }
        }

        hideLoading();
        hideErrorLabel();
    }

    /**
     * When no care team component is registered, or it returns no fragment, nothing happens;
     * otherwise the provider details open as an information popover through the host.
     */
    private void openCareTeam(InpatientEventDetailsProvider provider) {
        ICareTeamComponentAPI careTeamComponentAPI =
                ComponentAPIProvider.getSharedInstance().getComponentAPI(
                        ComponentAPIKey.CareTeam, ICareTeamComponentAPI.class);

        if (careTeamComponentAPI != null) {
            Fragment fragment = careTeamComponentAPI.getProviderDetailsFragment(encounterContext, provider.getProviderID(),
                    provider.getProviderName());

            if (fragment != null) {
                this.host.navigateTo(fragment, NavigationType.INFORMATION_POPOVER);
            }
        }
    }

    /**
     * The indicator is shown before the checks, so when the encounter context, event or encounter
     * is missing the method returns with it still visible and sends no request.
     */
    private void loadDetails() {
        showLoading();

        if (encounterContext == null || event == null) {
            return;
        }

        if (encounterContext.getEncounter() == null) {
            return;
        }

        String linkId = encounterContext.getEncounter().getIdentifier();
        String linkSystem = encounterContext.getEncounter().getLinkSystem();

        // The request is keyed by the encounter's identifier and link system plus the event ID.
        HappeningSoonService.getInstance().getMedAdminEventDetails(encounterContext, linkId, linkSystem, event.getID())
                .setCompleteListener(new OnWebServiceCompleteListener<GetInpatientMedAdminEventDetailsResponse>() {
                    @Override
                    public void onWebServiceComplete(GetInpatientMedAdminEventDetailsResponse response) {
                        // A response without details counts as a failure; the context check skips
                        // failure handling when the fragment is no longer attached.
                        if (response != null && response.getDetails() != null) {
                            showDetails(response);
                        } else {
                            if(getContext() != null) {
                               handleLoadFailure();
                            }
                        }
                    }
                })
                .setErrorListener(new OnWebServiceErrorListener() {
                    @Override
                    public void onWebServiceError(WebServiceFailedException exception) {
                        hideLoading();
                        // The host gets the first chance to handle the exception as a session
                        // error; only if it declines does the failure path show the error label.
                        if(!host.handleSessionError(exception)) {
                            handleLoadFailure();
                        }
                    }
                })
                .run();
    }


    private void hideErrorLabel() {
        errorLabel.setVisibility(View.GONE);
    }

    private void hideLoading() {
        loadingIndicator.setVisibility(View.GONE);
    }

    private void showLoading() {
        loadingIndicator.setVisibility(View.VISIBLE);
    }

    private void handleLoadFailure() {
        hideLoading();

        // Passing null lets the host decide, for a response without details, before the generic
        // error text is shown.
        if(!host.handleSessionError(null)) {
            showErrorLabel();
        }
    }

    private void showErrorLabel() {
        errorLabel.setVisibility(View.VISIBLE);
        if(getContext() != null) {
            errorLabel.setText(getContext().getString(com.brivitra.patientengagement.core.R.string.wp_generic_servererror));
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // host must be set here because the error handlers and navigation call it without null
        // checks.
        if (context instanceof IComponentHost) {
            host = (IComponentHost)context;
        } else {
            throw new IllegalStateException("MedAdminDetailsFragment requires a component host");
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.timeline_med_admin_details_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The title is set again on each resume.
        if (host != null && getContext() != null) {
            host.showTitle(getContext().getString(R.string.wp_happening_soon_details_view_title));
        }
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            encounterContext = bundle.getParcelable(
                    ".happeningSoon.MedAdminDetailsFragment#EncounterContext");
            event = bundle.getParcelable(
                    ".happeningSoon.MedAdminDetailsFragment#Event");
            // The background takes the organization's branded color when the encounter context has
            // an organization.
            if (encounterContext.getOrganization() != null) {
                view.setBackgroundColor(encounterContext.getOrganization().getTheme().getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            }
        }

        // Views are looked up before loadDetails, which uses the loading indicator and, on
        // failure, the error label.
        loadingIndicator = view.findViewById(R.id.timeline_med_admin_details_loading_indicator);
        recyclerView = view.findViewById(R.id.timeline_med_admin_details_recyclerview);
        errorLabel = view.findViewById(R.id.timeline_med_admin_details_error_label);


        // details starts as null, so until the response arrives the list shows only the event
        // header row.
        MedAdminDetailsAdapter adapter = new MedAdminDetailsAdapter(
                encounterContext,
                null,
                getContext(),
                event,
                this,
                host,
                this);
        recyclerView.setAdapter(adapter);

        loadDetails();
    }

    @Override
    public void onProviderSelected(InpatientEventDetailsProvider provider) {
        openCareTeam(provider);
    }
}
