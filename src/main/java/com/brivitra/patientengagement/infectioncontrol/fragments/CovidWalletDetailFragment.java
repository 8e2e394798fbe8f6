/*
 * Middle page of the wallet export flow: a fixed image, title and body, plus an action that opens
 * the status's health wallet link. newInstance stores the link in the arguments. getActionTitle
 * and onActionClicked both read it back through getHealthWalletLink, so the action's label and its
 * target come from the same object.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidResourceLink;

/**
 * The wallet export's second page: what a health wallet keeps, with the organization's page about it.
 */
public class CovidWalletDetailFragment extends OnboardingPageFragment {
    private static final String KEY_HEALTH_WALLET_LINK = ".infectioncontrol.CovidWalletDetailFragment.KEY_HEALTH_WALLET_LINK";

    public static CovidWalletDetailFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast, CovidResourceLink healthWalletLink) {
        CovidWalletDetailFragment fragment = new CovidWalletDetailFragment();
        Bundle arguments = createArguments(patientContext, canGoBack, isLast);
        arguments.putSerializable(KEY_HEALTH_WALLET_LINK, healthWalletLink);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void configureOnboardingView(OnboardingView onboardingView) {
        setPageListener(onboardingView);
    }

    private CovidResourceLink getHealthWalletLink() {
        // Returns null when the arguments or the link are missing, instead of throwing.
        return getArguments() == null ? null : (CovidResourceLink) getArguments().getSerializable(KEY_HEALTH_WALLET_LINK);
    }

    @Override
    protected Drawable getImageDrawable() {
        return getResources().getDrawable(R.drawable.health_wallet);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wp_infection_control_wallet_detail_title);
    }

    @Override
    protected String getBody() {
        return getString(R.string.wp_infection_control_wallet_detail_description);
    }

    @Override
    protected String getActionTitle() {
        CovidResourceLink link = getHealthWalletLink();
        // With no link, the action title is an empty string rather than null.
        return link == null ? "" : link.getTitle();
    }

    @Override
    public void onActionClicked() {
        // Builds a view intent from the link's URL with IntentUtil and starts it.
        startActivity(IntentUtil.createViewIntent(getHealthWalletLink().getUrl()));
    }
}
