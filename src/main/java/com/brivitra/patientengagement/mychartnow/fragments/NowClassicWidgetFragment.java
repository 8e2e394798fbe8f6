/*
 * Embeds one feature's launch fragment as a child in its holder view, under a header showing the
 * feature's name. The patient context, encounter context and feature come from the arguments
 * bundle that newInstance fills. It acts as an IComponentHost for that child: navigation and error
 * handling are forwarded to the nearest outer host, title and navigation-enable calls are ignored,
 * and closeComponent removes a child. The child is launched on the first onResume that has all its
 * inputs, and the launched flag, together with a check of the holder, prevents a second launch.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;

public class NowClassicWidgetFragment extends Fragment implements IComponentHost {

    private static final String KEY_PATIENT_CONTEXT = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_PATIENT_CONTEXT";
    private static final String KEY_ENCOUNTER_CONTEXT = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_ENCOUNTER_CONTEXT";
    private static final String KEY_FEATURE = ".mychartnow.MyChartNowClassicWidgetFragment.KEY_FEATURE";

    /**
     * This field is not saved, so a recreated instance starts false; on its first resume it keeps
     * a restored child fragment instead of launching again.
     */
    private boolean launched = false;

    /**
     * Prefers the parent fragment over the hosting context. With neither, callers drop navigation
     * requests and report errors as unhandled.
     */
    private IComponentHost getComponentHost() {
        if (getParentFragment() instanceof IComponentHost) {
            return (IComponentHost) getParentFragment();
        } else if (getContext() instanceof IComponentHost) {
            return (IComponentHost) getContext();
        }
        return null;
    }

    private EncounterContext getEncounterContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_ENCOUNTER_CONTEXT)) {
            return getArguments().getParcelable(KEY_ENCOUNTER_CONTEXT);
        }
        return null;
    }

    private Feature getFeature() {
        if (getArguments() != null && getArguments().containsKey(KEY_FEATURE)) {
            return getArguments().getParcelable(KEY_FEATURE);
        }
        return null;
    }

    private PatientContext getPatientContext() {
        if (getArguments() != null && getArguments().containsKey(KEY_PATIENT_CONTEXT)) {
            return getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        }
        return null;
    }

    /**
     * All three inputs go into the arguments, the only place the getters read them from.
     */
    public static Fragment newInstance(@NonNull PatientContext patientContext,
                                       @NonNull EncounterContext encounterContext,
                                       @NonNull Feature feature) {
        Fragment result = new NowClassicWidgetFragment();

        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        args.putParcelable(KEY_ENCOUNTER_CONTEXT, encounterContext);
        args.putParcelable(KEY_FEATURE, feature);
        result.setArguments(args);
        return result;
    }

    @Override
    public void navigateTo(Fragment fragment, @NonNull NavigationType navigationType) {
        // The host is looked up again on each call, so a change in the parent or context is picked
        // up.
        if (getComponentHost() != null) {
            getComponentHost().navigateTo(fragment, navigationType);
        }
    }

    @Override
    public void showTitle(String title) {
        // ignore
    }

    @Override
    public void setNavigationEnabled(boolean isEnabled) {
        // ignore
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException e) {
        // Returns false when no outer host exists, meaning the error is not handled here.
        return getComponentHost() != null && getComponentHost().handleSessionError(e);
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        return getComponentHost() != null && getComponentHost().handleServiceError(e);
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, @NonNull NavigationType navigationType, @NonNull Pair<View, String>[] sharedElements) {
        if (getComponentHost() != null) {
            getComponentHost().navigateWithSharedElements(fragment, navigationType, sharedElements);
        }
    }

    @Override
    public void closeComponent(int fragmentId) {
        // Acts only when a fragment found under fragmentId exists and is added; otherwise nothing
        // happens.
        Fragment fragment = getChildFragmentManager().findFragmentById(fragmentId);
        if (fragment != null && fragment.isAdded()) {
            getChildFragmentManager().beginTransaction().remove(fragment).commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.wp_mychart_now_widget_fragment, container, false);
        Feature feature = getFeature();
        String title = null;
        // With no feature, or a null or empty name, title stays empty and the header is hidden.
        if (feature != null) {
            title = feature.getName(fragmentView.getContext(), getPatientContext());
        }

        MyChartTextView header = fragmentView.findViewById(R.id.wp_mychart_now_widget_header);
        if (!StringUtils.isNullOrEmpty(title)) {
            header.setText(title);
            header.setVisibility(View.VISIBLE);
        } else {
            header.setVisibility(View.GONE);
        }
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once launched is true, later resumes do nothing, so coming back to this fragment does
        // not replace its child.
        if (!launched) {
            // A child already in the holder, as after recreation restores it, is kept and the flag
            // is set without launching again.
            if (getChildFragmentManager().findFragmentById(R.id.wp_mychart_now_widget_holder) != null) {
                launched = true;
                return;
            }
            Feature feature = getFeature();
            // Returning before launched is set means the next resume retries, for example once a
            // missing context becomes available.
            if (feature == null) {
                return;
            }

            PatientContext patientContext = getPatientContext();
            EncounterContext encounterContext = getEncounterContext();
            Context context = getContext();
            if (patientContext == null || encounterContext == null || context == null) {
                return;
            }

            // The feature's own name is passed as the title for the launched fragment.
            Fragment featureFragment = feature.getFeatureType().getLaunchFragment(patientContext, encounterContext, context, feature.getName(context, patientContext));
            // A null launch fragment leaves launched false, so the launch is attempted again on
            // every resume.
            if (featureFragment != null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                // replace puts the child into the holder; launched is set only after the commit
                // has been queued.
                ft.replace(R.id.wp_mychart_now_widget_holder, featureFragment);
                ft.commit();
                launched = true;
            }
        }
    }
}
