package com.brivitra.patientengagement.infectioncontrol.fragments;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.onboarding.OnboardingHostFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingPageFragment;
import com.brivitra.patientengagement.core.onboarding.OnboardingView;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.file.FileUtil;
import com.brivitra.patientengagement.infectioncontrol.models.CovidStatus;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Fragment that controls the onboarding process for the covid wallet covid status
 */
public class CovidWalletSelectionFragment extends OnboardingHostFragment {

    /**
     * This key has no ".infectioncontrol" prefix, unlike the others, and is not read in this
     * class. The pages are built from the inherited userContext instead.
     */
    private static final String KEY_USER_CONTEXT = "ONBOARDING.KEY_USER_CONTEXT";
    private static final String KEY_AVAILABLE_HEALTH_CARDS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_AVAILABLE_HEALTH_CARDS";
    private static final String KEY_VACCINE_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_VACCINE_ORG";
    private static final String KEY_TEST_RESULT_ORG = ".infectioncontrol.CovidWalletSelectionFragment.KEY_TEST_RESULT_ORG";
    private static final String KEY_COVID_STATUS = ".infectioncontrol.CovidWalletSelectionFragment.KEY_COVID_STATUS";

    //availability:
    private HashSet availableHealthCards;
    private PEOrganizationInfo vaccineOrg;
    private PEOrganizationInfo testResultOrg;
    private CovidStatus covidStatus;

    /**
     * Gets a new instance of the fragment.
     *
     * @param patientContext the patient context that will include the associated ID for which records will be
     *                       attempted to be saved to the wallet
     * @param availableHealthCards the available health card export methods for the covid status
     * @param vaccineOrg the vaccine organization that should be the context for the vaccination record
     * @param testResultOrg the organization that created the lab test result for the record
     * @param covidStatus the covid status for which certification should be added
     * @return a new instance of this fragment
     */
    public static CovidWalletSelectionFragment newInstance(
            PatientContext patientContext,
            HashSet availableHealthCards,
            PEOrganizationInfo vaccineOrg,
            PEOrganizationInfo testResultOrg,
            CovidStatus covidStatus) {
        CovidWalletSelectionFragment retVal = new CovidWalletSelectionFragment();
        Bundle arguments = new Bundle();

        arguments.putParcelable(KEY_USER_CONTEXT, patientContext);
        // The health cards and the status go in as Serializable, and the context and organizations
        // as Parcelable. onCreate must read each back the same way.
        arguments.putSerializable(KEY_AVAILABLE_HEALTH_CARDS, availableHealthCards);
        arguments.putParcelable(KEY_VACCINE_ORG, vaccineOrg);
        arguments.putParcelable(KEY_TEST_RESULT_ORG, testResultOrg);
        arguments.putSerializable(KEY_COVID_STATUS, covidStatus);
        retVal.setArguments(arguments);
        return retVal;
    }


    @Override
    protected void configureOnboardingView(OnboardingView onboardingView) {
        // Pages appear in list order: intro, wallet detail, then confirmation. The detail page
        // takes the health wallet link, and the confirmation page takes the health cards and both
        // organizations.
        ArrayList<Fragment> fragmentList = new ArrayList<>();

        // add our intro fragment
        OnboardingPageFragment introPage = CovidWalletExportPageFragment.newInstance((PatientContext)userContext, true, false);
        introPage.setPageListener(onboardingView);
        introPage.setComponentHost(componentHost);
        fragmentList.add(introPage);

        // add detail fragment
        CovidWalletDetailFragment detailFragment = CovidWalletDetailFragment.newInstance((PatientContext)userContext, true, false, covidStatus.getHealthWalletLink());
        detailFragment.configureOnboardingView(onboardingView);
        fragmentList.add(detailFragment);

        // add confirmation page
        CovidWalletConfirmFragment confirmFragment = CovidWalletConfirmFragment.newInstance((PatientContext)userContext, true, true, availableHealthCards, vaccineOrg, testResultOrg, covidStatus);
        confirmFragment.configureOnboardingView(onboardingView);
        fragmentList.add(confirmFragment);

        onboardingView.setAdapterFragmentList(fragmentList);
    }


    @Override
    public void onOnboardingComplete(boolean isConfetti) {
        //make sure we clear all temporary files that might have been generated
        FileUtil.clearTemporaryFiles(getContext());
        // Temporary files are cleared on every completion, whatever the confetti flag.
        super.onOnboardingComplete(isConfetti);
    }

    @Override
    public boolean onBackPressed() {
        //when the host does not handle it, finish the onboarding
        if(!super.onBackPressed()) {
            // Always returns true. When the base refuses, the listener is first told that
            // onboarding finished with false.
            onOnboardingComplete(false);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All four values are read only when the vaccine org key is present. newInstance always
        // puts that key, even for a null org, so covidStatus is set before the pages are
        // configured.
        if(getArguments() != null && getArguments().containsKey(KEY_VACCINE_ORG)) {

            vaccineOrg = getArguments().getParcelable(KEY_VACCINE_ORG);
            testResultOrg = getArguments().getParcelable(KEY_TEST_RESULT_ORG);
            covidStatus = (CovidStatus)getArguments().getSerializable(KEY_COVID_STATUS);
            availableHealthCards = (HashSet)getArguments().getSerializable(KEY_AVAILABLE_HEALTH_CARDS);
        }
    }
}
