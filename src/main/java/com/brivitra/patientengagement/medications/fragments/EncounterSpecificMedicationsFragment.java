/*
 * Loads and shows one encounter's medication list with an administer-warning banner and a filter
 * notice. onCreate reads the encounter context from the arguments. onCreateView finds the views
 * and, only when the context has an organization, themes them and creates the adapter.
 * onViewCreated shows the loading view and starts the request. On success, loading is hidden and
 * updateEmptyState either passes the response to showMedications or shows an empty-list message.
 * On error, the host may handle a session error first; otherwise a toast is shown.
 */
package com.brivitra.patientengagement.medications.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEOrganization;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.ui.MyChartCardView;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.OnWebServiceCompleteListener;
import com.brivitra.patientengagement.core.webservice.OnWebServiceErrorListener;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.medications.MedicationsWebServiceProvider;
import com.brivitra.patientengagement.medications.R;
import com.brivitra.patientengagement.medications.models.service.GetEncounterSpecificMedicationsResponse;
import com.brivitra.patientengagement.medications.viewadapters.EncounterSpecificMedicationsAdapter;

import java.util.HashMap;

/**
 * The Fragment that displays the Encounter Specific Medication List
 */
public class EncounterSpecificMedicationsFragment extends Fragment {

    private View loadingView;
    private MyChartTextView emptyListTextView;
    private RecyclerView recyclerView;
    /**
     * Created only in setUpRecyclerView. It stays null when the context had no organization or the
     * fragment had no context, and then showMedications does nothing.
     */
    private EncounterSpecificMedicationsAdapter adapter;
    /**
     * Read once from the arguments in onCreate and used by every later step.
     */
    private EncounterContext encounterContext;
    private MyChartCardView inpatientWarningView;
    private MyChartCardView filterInfoView;
    private MyChartTextView careTeamWarningText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        encounterContext = readEncounterContextArgument();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        View layout = inflater.inflate(R.layout.wp_med_encounterspecific_list_fragment, container, false);

        recyclerView = layout.findViewById(R.id.wp_recyclerview);
        // The list stays hidden until showMedications has data to show.
        recyclerView.setVisibility(View.GONE);
        emptyListTextView = layout.findViewById(R.id.wp_emptylist_textview);
        loadingView = layout.findViewById(R.id.wp_loadingview);
        inpatientWarningView = layout.findViewById(R.id.wp_warningview_inpatientmeds);
        careTeamWarningText = layout.findViewById(R.id.wp_warningview_careteam);
        filterInfoView = layout.findViewById(com.brivitra.patientengagement.medications.R.id.wp_infoview_filter);

        // Theming and adapter set-up happen only when there is an organization. Without one, the
        // list gets no layout manager or adapter and the views keep their layout colors.
        if (encounterContext != null && encounterContext.getOrganization() != null) {
            IPETheme theme =  encounterContext.getOrganization().getTheme();
            setUpRecyclerView(theme);
            layout.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
            inpatientWarningView.setCardBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.WARNING_BACKGROUND_COLOR));
            filterInfoView.setCardBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.INFORMATIONAL_BACKGROUND_COLOR));
        }

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Loading is shown before the request, and both listeners hide it again.
        loadingView.setVisibility(View.VISIBLE);

        // With a context but no encounter, loadMedications reports success with null at once, so
        // the empty message is shown. With no context at all, updateEmptyState returns early and
        // only the loading view changes.
        loadMedications(encounterContext, new OnWebServiceCompleteListener<GetEncounterSpecificMedicationsResponse>() {
            @Override
            public void onWebServiceComplete(GetEncounterSpecificMedicationsResponse result) {
                loadingView.setVisibility(View.GONE);
                updateEmptyState(result, encounterContext);
            }
        }, new OnWebServiceErrorListener() {
            @Override
            public void onWebServiceError(WebServiceFailedException ex) {
                loadingView.setVisibility(View.GONE);

                // Only the context is checked as host here; getComponentHost, which also tries the
                // parent fragment, is not used.
                IComponentHost componentHost = null;
                if(getContext() instanceof IComponentHost){
                    componentHost = (IComponentHost)getContext();
                }

                // When the host handles the session error, it takes over and no toast is shown.
                if(componentHost != null && componentHost.handleSessionError(ex)){
                    return;
                }

                showServerErrorToast();
            }
        });
    }

    /**
     * Prefers the parent fragment over the context; the result is handed to the adapter and may be
     * null.
     */
    private IComponentHost getComponentHost(){
        if(getParentFragment() instanceof IComponentHost){
            return (IComponentHost)getParentFragment();
        }

        if(getContext() instanceof IComponentHost){
            return (IComponentHost)getContext();
        }

        return null;
    }

    /**
     * Stores the context in a new argument bundle so onCreate can read it back, including when the
     * fragment is recreated from its arguments.
     */
    public static EncounterSpecificMedicationsFragment newInstance(EncounterContext encounterContext){
        EncounterSpecificMedicationsFragment encounterSpecificMedicationsFragment = new EncounterSpecificMedicationsFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        encounterSpecificMedicationsFragment.setArguments(args);
        return encounterSpecificMedicationsFragment;
    }

    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.medications.fragments.EncounterSpecificMedicationsFragment.KEY_ENCOUNTER_CONTEXT";

    private EncounterContext readEncounterContextArgument(){
        // Returns null when there are no arguments or no entry under the key.
        if(getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)){
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private void loadMedications(EncounterContext context, OnWebServiceCompleteListener<GetEncounterSpecificMedicationsResponse> onWebServiceCompleteListener, OnWebServiceErrorListener onWebServiceErrorListener) {
        // Reports success with null instead of an error when there is no encounter, so the screen
        // ends in its empty state.
        if(context == null || context.getEncounter() == null){
            onWebServiceCompleteListener.onWebServiceComplete(null);
            return;
        }

        // The two request parameters carry the encounter's identifier and unique identifier. The
        // listeners are attached before run.
        MedicationsWebServiceProvider.getInstance().createMedicationsService(context)
                    .addParameter("NowEncounterCSN", context.getEncounter().getIdentifier())
                    .addParameter("NowEncounterUCI", context.getEncounter().getUniqueIdentifier())
                    .setCompleteListener(onWebServiceCompleteListener)
                    .setErrorListener(onWebServiceErrorListener)
                    .run();
    }

    private void setUpRecyclerView(IPETheme theme) {

        if(getContext() == null){
            return;
        }

        // Tells the RecyclerView that changes in its content do not change its own size.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        // The adapter starts with an empty response; the real data arrives through loadResponse in
        // showMedications.
        adapter = new EncounterSpecificMedicationsAdapter(getContext(),encounterContext, new GetEncounterSpecificMedicationsResponse(), getComponentHost(), this);
        recyclerView.setAdapter(adapter);

        if(theme != null){
            recyclerView.setBackgroundColor(theme.getBrandedColor(getContext(), IPETheme.BrandedColor.BACKGROUND_COLOR));
        }
    }

    private void showMedications(GetEncounterSpecificMedicationsResponse medications) {
        // Nothing is shown when the adapter was never created or the fragment is detached.
        if(adapter == null || getContext() == null) {
            return;
        }

        adapter.loadResponse(getContext(), medications);

        // Redraws every row after loadResponse.
        adapter.notifyDataSetChanged();

        // With the administer warning, the banner text is set and the inpatient card is shown.
        // Otherwise the list's padding is set to zero on all sides and the card keeps its layout
        // visibility.
        if(medications.shouldShowAdministerWarning()) {
            careTeamWarningText.setText(getBannerText());
            inpatientWarningView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setPadding(0, 0, 0, 0);
        }
        recyclerView.setVisibility(View.VISIBLE);

    }

    /**
     * A null encounter context or a detached fragment leaves every view as it is.
     */
    private void updateEmptyState(GetEncounterSpecificMedicationsResponse result, EncounterContext encounterContext) {

        if(encounterContext == null || getContext() == null) {
            return;
        }

        // The filter notice follows isFiltered whether or not there are medications; a null result
        // hides it.
        if (result != null && result.isFiltered()) {
            filterInfoView.setVisibility(View.VISIBLE);
        } else {
            filterInfoView.setVisibility(View.GONE);
        }

        // Any medications end here with the list shown. A null or empty result falls through to
        // the empty message.
        if(result != null && result.hasMedications()) {
            emptyListTextView.setVisibility(View.GONE);
            showMedications(result);
            return;
        }

        // A proxy with a patient sees a message that includes the patient's nickname; everyone
        // else sees the generic message.
        if (encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
            emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label_proxy, encounterContext.getPatient().getNickname()));
        } else {

            emptyListTextView.setText(getString(R.string.wp_medications_encounterspecific_no_meds_label));
        }

        emptyListTextView.setVisibility(View.VISIBLE);

    }

    /**
     * An organization custom string takes priority, and a missing or empty one falls back to the
     * app string. The proxy variant passes the nickname under the key PatientNickname. A proxy
     * with a null patient takes the non-proxy branch.
     */
    private String getBannerText() {
        if (encounterContext == null) {
            return "";
        }

        IPEOrganization org = encounterContext.getOrganization();
        String bannerTranslation = "";
        if (encounterContext.isPatientProxy() && encounterContext.getPatient() != null) {
            if (org != null) {
                HashMap<String, String> keyValArgs = new HashMap<>();
                keyValArgs.put("PatientNickname", encounterContext.getPatient().getNickname());
                bannerTranslation = org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_PROXY_TEXT, keyValArgs);
            }
            if (StringUtils.isNullOrEmpty(bannerTranslation)) {
                return getString(R.string.wp_medications_encounterspecific_administer_warning_label_proxy, encounterContext.getPatient().getNickname());
            }
        } else {
            if (org != null) {
                bannerTranslation = org.getCustomString(getContext(), IPEOrganization.OrganizationCustomString.MEDICATIONS_HOSPITAL_ADMISSION_BANNER_TEXT);
            }
            if (StringUtils.isNullOrEmpty(bannerTranslation)) {
                return getString(R.string.wp_medications_encounterspecific_administer_warning_label);
            }
        }
        return bannerTranslation;
    }

    /**
     * Skipped when detached, since the toast needs a context.
     */
    private void showServerErrorToast() {
        if(getContext() == null){
            return;
        }

        Toast.makeText(getContext(), com.brivitra.patientengagement.medications.R.string.wp_generic_servererror, Toast.LENGTH_SHORT).show();
    }
}
