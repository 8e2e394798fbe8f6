/*
 * Supplies the image, title and body text of an onboarding page about exporting to a health wallet
 * by overriding hooks of OnboardingPageFragment, and newInstance fills in the page's arguments
 * through the inherited createArguments.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.infectioncontrol.R;

public class CovidWalletExportPageFragment extends OnboardingPageFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is returned as is, so this page changes only the content given by
        // the overridden getters.
        View v = super.onCreateView(inflater, container, savedInstanceState);

        return v;
    }

    @Override
    protected Drawable getImageDrawable() {
        return getResources().getDrawable(R.drawable.health_wallet);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wp_infection_control_wallet_export_title);
    }

    @Override
    protected String getBody() {
        return getString(R.string.wp_infection_control_wallet_export_description);
    }

    /**
     * CovidWalletSelectionFragment uses this for its intro page, passing true and false, so that
     * page is marked first but not last.
     */
    public static CovidWalletExportPageFragment newInstance(PatientContext patientContext, boolean isFirstPage, boolean isLastPage) {
        CovidWalletExportPageFragment retVal = new CovidWalletExportPageFragment();
        retVal.setArguments(createArguments(patientContext, isFirstPage, isLastPage));
        return retVal;
    }
}
