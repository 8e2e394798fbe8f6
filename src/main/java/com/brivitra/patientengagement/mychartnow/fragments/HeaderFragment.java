/*
 * Hosts the bedside page's header in an empty frame that exists from the start. The real header, a
 * NowClassicHeaderFragment, is swapped into that frame only when setButtonFeatures is called with
 * the loaded page. The patient context travels in the fragment's arguments so that it survives
 * recreation, and setButtonFeatures reads it back from there.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.R;
import com.brivitra.patientengagement.mychartnow.models.Feature;
import com.brivitra.patientengagement.mychartnow.models.NowInfo;

import java.util.ArrayList;

/**
 * The header of the bedside page (MyChartNowFragment): made before the stay is loaded, it shows the stay's
 * header, as the classic page's NowClassicHeaderFragment does, once setButtonFeatures hands it the page and its
 * header buttons.
 */
public class HeaderFragment extends Fragment {

    /**
     * Key under which createFragment stores the patient context and setButtonFeatures reads it
     * back.
     */
    private static final String KEY_PATIENT_CONTEXT = "com.brivitra.patientengagement.mychartnow.fragments.HeaderFragment.KEY_PATIENT_CONTEXT";

    public static Fragment createFragment(PatientContext patientContext) {
        Fragment result = new HeaderFragment();
        Bundle args = new Bundle();
        args.putParcelable(KEY_PATIENT_CONTEXT, patientContext);
        result.setArguments(args);
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The frame gets the holder id so the child transaction in setButtonFeatures can use it as
        // its container.
        View view = new FrameLayout(inflater.getContext());
        view.setId(R.id.header_fragment_holder);
        return view;
    }

    public void setButtonFeatures(NowInfo nowInfo, ArrayList<Feature> features) {
        PatientContext patientContext = getArguments() == null ? null : getArguments().getParcelable(KEY_PATIENT_CONTEXT);
        // Nothing is shown when the arguments lack a patient context, the page is null, or the
        // fragment is not attached, since the child fragment manager needs an attached fragment. A
        // later call with data replaces the header again.
        if (patientContext != null && nowInfo != null && isAdded()) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.header_fragment_holder, NowClassicHeaderFragment.newInstance(patientContext, nowInfo, features))
                    .commit();
        }
    }
}
