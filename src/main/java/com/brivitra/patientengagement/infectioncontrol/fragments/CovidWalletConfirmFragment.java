/*
 * Last page of the wallet export flow. It states which health cards will be exported and, when its
 * complete button is pressed, asks for a wallet export link and opens it. newInstance stores the
 * offered card set and both candidate organizations in the arguments. getBody and onNextClicked
 * read the set back through getHealthCards, so the same set decides both the text and which
 * organizations the request names. The flow moves on through super.onNextClicked only after a
 * non-empty link has been opened; any failure shows a toast and leaves the page where it is.
 */
package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.os.Bundle;
import android.widget.Toast;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.IntentUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;
import com.brivitra.patientengagement.infectioncontrol.R;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;
import com.brivitra.patientengagement.infectioncontrol.models.GetCovidWalletExportResponse;
import com.brivitra.patientengagement.infectioncontrol.utilities.CovidStatusUtil;
import com.brivitra.patientengagement.infectioncontrol.webservice.InfectionControlWebServiceProvider;

import java.util.HashSet;

/**
 * The wallet export's last page: the health cards to be added. Its button asks the organization for the wallet export
 * of those cards and hands the answer's link to the wallet app.
 */
public class CovidWalletConfirmFragment extends OnboardingPageFragment {
    /**
     * Keys for the card set and the two organizations. newInstance writes them, and getHealthCards
     * and onNextClicked read them.
     */
    private static final String KEY_HEALTH_CARDS = ".infectioncontrol.CovidWalletConfirmFragment.KEY_HEALTH_CARDS";
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidWalletConfirmFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidWalletConfirmFragment.KEY_TEST_RESULT_ORG";

    /**
     * Either organization may be null; onNextClicked reads one only when its card is in the set.
     */
    public static CovidWalletConfirmFragment newInstance(PatientContext patientContext, boolean canGoBack, boolean isLast, HashSet availableHealthCards,
                                                         PEOrganizationInfo vaccineOrg, PEOrganizationInfo testResultOrg, CovidStatus covidStatus) {
        CovidWalletConfirmFragment fragment = new CovidWalletConfirmFragment();
        Bundle arguments = createArguments(patientContext, canGoBack, isLast);
        arguments.putSerializable(KEY_HEALTH_CARDS, availableHealthCards);
        arguments.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        arguments.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        fragment.setArguments(arguments);
        return fragment;
    }

    public void configureOnboardingView(OnboardingView onboardingView) {
        setPageListener(onboardingView);
    }

    /**
     * Returns the set stored by newInstance, which holds HEALTH_CARD_* strings.
     */
    private HashSet getHealthCards() {
        return (HashSet) getArguments().getSerializable(KEY_HEALTH_CARDS);
    }

    @Override
    protected String getTitle() {
        return getString(R.string.wp_infection_control_wallet_confirm_title);
    }

    @Override
    protected String getBody() {
        HashSet cards = getHealthCards();
        // Both cards give the combined text. Otherwise a set with vaccination picks the
        // vaccination text, and any other set, including an empty one, gets the test-result text.
        if (cards.contains(CovidStatusUtil.HEALTH_CARD_VACCINATION) && cards.contains(CovidStatusUtil.HEALTH_CARD_TEST_RESULT)) {
            return getString(R.string.wp_infection_control_wallet_confirm_both);
        }
        return getString(cards.contains(CovidStatusUtil.HEALTH_CARD_VACCINATION) ? R.string.wp_infection_control_wallet_confirm_vaccination
                : R.string.wp_infection_control_wallet_confirm_test_result);
    }

    @Override
    protected String getCompleteButtonTitle() {
        return getString(R.string.wp_infection_control_wallet_export_button);
    }

    @Override
    public void onNextClicked() {
        HashSet cards = getHealthCards();
        // A set holding only TestResult sends false and a null id for the vaccine side, even when
        // a vaccine organization was stored.
        PEOrganizationInfo vaccineOrg = cards.contains(CovidStatusUtil.HEALTH_CARD_VACCINATION) ? getArguments().getParcelable(KEY_VACCINE_ORG) : null;
        PEOrganizationInfo testResultOrg = cards.contains(CovidStatusUtil.HEALTH_CARD_TEST_RESULT) ? getArguments().getParcelable(KEY_TEST_RESULT_ORG) : null;
        IWebService service = InfectionControlWebServiceProvider.getInstance().createCovidWalletExportService((PatientContext) userContext,
                vaccineOrg != null && vaccineOrg.isExternal(), vaccineOrg == null ? null : vaccineOrg.getOrganizationID(),
                testResultOrg != null && testResultOrg.isExternal(), testResultOrg == null ? null : testResultOrg.getOrganizationID());
        service.setCompleteListener(response -> {
            String walletUrl = response == null ? null : ((GetCovidWalletExportResponse) response).getWalletUrl();
            // The answer can arrive after the page has lost its context, and getString, the toast
            // and startActivity all need it.
            if (getContext() == null) {
                return;
            }
            // A null or empty link is handled like a failure: a toast is shown and the flow
            // doesn't advance.
            if (StringUtils.isNullOrEmpty(walletUrl)) {
                ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_LONG).show();
                return;
            }
            // The link is opened first, and only then does the base class move the flow on.
            startActivity(IntentUtil.createViewIntent(walletUrl));
            super.onNextClicked();
        });
        // An error only shows the toast, and only while a context exists; the page stays as it is.
        service.setErrorListener(e -> {
            if (getContext() != null) {
                ToastUtil.makeText(getContext(), getString(R.string.wp_infection_control_wallet_export_failed), Toast.LENGTH_LONG).show();
            }
        });
        service.run();
    }
}
