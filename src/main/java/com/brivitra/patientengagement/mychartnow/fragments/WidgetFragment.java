/*
 * Makes a WidgetFragment that adds no behavior to NowClassicWidgetFragment. It borrows the
 * arguments that NowClassicWidgetFragment.newInstance builds, so the inherited code finds the same
 * keys.
 */
package com.brivitra.patientengagement.mychartnow.fragments;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.mychartnow.models.Feature;

/**
 * A widget of the bedside page (MyChartNowFragment): hosts the feature's fragment as the classic page's
 * NowClassicWidgetFragment does.
 */
public class WidgetFragment extends NowClassicWidgetFragment {

    public static Fragment createWidget(@NonNull PatientContext patientContext,
                                        @NonNull EncounterContext encounterContext,
                                        @NonNull Feature feature) {
        Fragment result = new WidgetFragment();
        // The throwaway instance only serves to build the Bundle, whose arguments are handed to
        // the new WidgetFragment.
        result.setArguments(NowClassicWidgetFragment.newInstance(patientContext, encounterContext, feature).getArguments());
        return result;
    }
}
