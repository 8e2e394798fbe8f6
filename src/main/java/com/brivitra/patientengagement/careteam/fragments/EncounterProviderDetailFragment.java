/*
 * Shows one treatment team member's portrait, name, role and biography. The factory methods store
 * the encounter context, provider id, name, featured flag and, optionally, ready-made details in
 * the fragment's arguments. onCreateView reads them back and shows the name at once. It then
 * either fills the rest from the passed details, or asks the server for the bio and fills it in
 * when the answer comes, if the fragment is still added. showDetails relies on the root view and
 * encounter context that onCreateView sets first.
 */
package com.brivitra.patientengagement.careteam.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.careteam.CareTeamServiceLocator;
import com.brivitra.patientengagement.careteam.ICareTeamWebServiceAPI;
import com.brivitra.patientengagement.careteam.R;
import com.brivitra.patientengagement.careteam.models.EncounterSpecificProviderBioDetails;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.ui.ProviderImageView;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * The details of a member of a hospital stay's treatment team: portrait, name, role and biography. Given only the
 * provider's id, the details are loaded (getEncounterSpecificProviderBio).
 */
public class EncounterProviderDetailFragment extends Fragment {
    /**
     * Each argument key carries the full class name, which keeps it apart from other keys in the
     * same bundle.
     */
    private static final String KEY_ENCOUNTER_CONTEXT = "com.brivitra.patientengagement.careteam.fragments.EncounterProviderDetailFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_PROVIDER_ID = "com.brivitra.patientengagement.careteam.fragments.EncounterProviderDetailFragment.KEY_PROVIDER_ID";
    private static final String KEY_PROVIDER_NAME = "com.brivitra.patientengagement.careteam.fragments.EncounterProviderDetailFragment.KEY_PROVIDER_NAME";
    private static final String KEY_BIO_DETAILS = "com.brivitra.patientengagement.careteam.fragments.EncounterProviderDetailFragment.KEY_BIO_DETAILS";
    private static final String KEY_IS_FEATURED = "com.brivitra.patientengagement.careteam.fragments.EncounterProviderDetailFragment.KEY_IS_FEATURED";

    /**
     * Read from the arguments in onCreateView. showDetails passes it to the portrait loader, so it
     * has to be set before showDetails runs.
     */
    private EncounterContext encounterContext;
    /**
     * The inflated layout. showDetails looks up its views here, so it works only after
     * onCreateView has run.
     */
    private View root;

    /**
     * Everything goes into the arguments bundle, so Android can rebuild the fragment with the same
     * values after recreation.
     */
    public static EncounterProviderDetailFragment newInstance(EncounterContext encounterContext, String providerId, String providerName, boolean isFeatured) {
        Bundle args = new Bundle();
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putString(KEY_PROVIDER_ID, providerId);
        args.putString(KEY_PROVIDER_NAME, providerName);
        args.putBoolean(KEY_IS_FEATURED, isFeatured);
        EncounterProviderDetailFragment fragment = new EncounterProviderDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static EncounterProviderDetailFragment newInstanceWithBioDetails(EncounterContext encounterContext, EncounterSpecificProviderBioDetails details, boolean isFeatured) {
        EncounterProviderDetailFragment fragment = newInstance(encounterContext, details.getProviderID(), details.getName(), isFeatured);
        // requireArguments returns the bundle that newInstance just set. The details therefore
        // join the same arguments, and onCreateView shows them without a server call.
        fragment.requireArguments().putParcelable(KEY_BIO_DETAILS, details);
        return fragment;
    }

    /**
     * Identical to newInstanceWithBioDetails; it only delegates.
     */
    public static EncounterProviderDetailFragment newBioDetailInstance(EncounterContext encounterContext, EncounterSpecificProviderBioDetails details, boolean isFeatured) {
        return newInstanceWithBioDetails(encounterContext, details, isFeatured);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.wp_careteam_encounter_provider_detail_fragment, container, false);
        Bundle args = requireArguments();
        // If this is null and no details were passed, nothing is loaded and only the name from the
        // arguments shows.
        encounterContext = args.getParcelable(KEY_ENCOUNTER_CONTEXT);
        // Present only when the fragment was built by newInstanceWithBioDetails or
        // newBioDetailInstance.
        EncounterSpecificProviderBioDetails details = args.getParcelable(KEY_BIO_DETAILS);
        ((TextView) root.findViewById(R.id.wp_careteam_encounter_provider_detail_name)).setText(args.getString(KEY_PROVIDER_NAME));
        // Passed details take precedence: when they are present, no request is made at all.
        if (details != null) {
            showDetails(details);
        } else if (encounterContext != null) {
            // A context without an encounter gives a null CSN here instead of a
            // NullPointerException.
            String csn = encounterContext.getEncounter() == null ? null : encounterContext.getEncounter().getIdentifier();
            ((IWebService<ICareTeamWebServiceAPI.GetEncounterSpecificProviderBioResponse>) CareTeamServiceLocator.getInstance()
                    .getEncounterSpecificProviderBio(encounterContext, null, csn, args.getString(KEY_PROVIDER_ID)))
                    .setCompleteListener(response -> {
                        // The answer can arrive after the fragment has been removed. isAdded keeps
                        // showDetails from touching a detached fragment. A null response or null
                        // provider leaves the view showing just the name.
                        if (isAdded() && response != null && response.getProvider() != null) {
                            showDetails(response.getProvider());
                        }
                    })
                    .run();
        }
        return root;
    }

    /**
     * Replaces the name set from the arguments with the one in the details. It needs root and
     * encounterContext from onCreateView.
     */
    private void showDetails(EncounterSpecificProviderBioDetails details) {
        ProviderImageView portrait = root.findViewById(R.id.wp_careteam_encounter_provider_detail_image);
        // The photo URL is handed over as a supplier, with the subtle text colour, rather than as
        // a fixed string.
        portrait.loadPortraitWithColor(() -> details.getPhotoUrl(), details.getName(), encounterContext,
                portrait.getContext().getResources().getColor(R.color.wp_SubtleTextColor), 2);
        ((TextView) root.findViewById(R.id.wp_careteam_encounter_provider_detail_name)).setText(details.getName());
        ((TextView) root.findViewById(R.id.wp_careteam_encounter_provider_detail_role)).setText(details.getRole());
        ((TextView) root.findViewById(R.id.wp_careteam_encounter_provider_detail_bio)).setText(details.getBiography());
    }
}
