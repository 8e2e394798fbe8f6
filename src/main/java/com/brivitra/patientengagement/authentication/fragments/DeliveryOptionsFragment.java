/*
 * Screen where the user chooses which delivery method two-factor codes go to. onCreateView uses
 * the TwoFactorInformation from the arguments when present. Otherwise it shows a loading view,
 * requests the information through AuthenticationServiceFactory, and builds the list once the
 * answer arrives. Each delivery method gets one button, and a tap opens
 * TwoFactorAuthenticationFragment with the user context, the chosen method, the workflow and the
 * information the buttons were built from. The host is taken from the attaching context and may be
 * absent, in which case taps do nothing.
 */
package com.brivitra.patientengagement.authentication.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.authentication.AuthenticationServiceFactory;
import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.enums.TwoFactorDeliveryMethod;
import com.brivitra.patientengagement.authentication.enums.TwoFactorWorkflow;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.ui.MyChartTextView;
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton;
import com.brivitra.patientengagement.core.utilities.ToastUtil;
import com.brivitra.patientengagement.core.webservice.IWebService;

/**
 * Lists the delivery methods the organization offers, so the user can choose where codes go. The
 * code entry screen follows for the chosen method. Without two-factor information it is loaded
 * first.
 */
public class DeliveryOptionsFragment extends Fragment {
    /**
     * Argument keys written in newInstance and read back by the getters below; changing one side
     * alone loses that argument.
     */
    private static final String USER_CONTEXT_KEY = "userContext";
    private static final String TWO_FACTOR_WORKFLOW_KEY = "twoFactorWorkflow";
    private static final String TWO_FACTOR_INFORMATION_KEY = "twoFactorInformation";

    private IComponentHost componentHost;
    /**
     * Starts as the argument value and is replaced by the loaded result when the arguments carried
     * none; the chosen method's screen receives this field.
     */
    private TwoFactorInformation twoFactorInformation;
    private LinearLayout methodsContainer;
    private View loadingView;

    public static DeliveryOptionsFragment newInstance(UserContext userContext, TwoFactorWorkflow twoFactorWorkflow, TwoFactorInformation twoFactorInformation) {
        DeliveryOptionsFragment fragment = new DeliveryOptionsFragment();
        Bundle args = new Bundle();
        args.putParcelable(USER_CONTEXT_KEY, userContext);
        args.putSerializable(TWO_FACTOR_WORKFLOW_KEY, twoFactorWorkflow);
        args.putSerializable(TWO_FACTOR_INFORMATION_KEY, twoFactorInformation);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A context that is not an IComponentHost leaves componentHost null, and
        // onDeliveryMethodSelected then ignores taps.
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wp_two_factor_delivery_options_fragment, container, false);
        MyChartTextView titleTextView = rootView.findViewById(R.id.wp_title_text_view);
        methodsContainer = rootView.findViewById(R.id.wp_delivery_methods_container);
        loadingView = rootView.findViewById(R.id.wp_loading_view);
        titleTextView.setText(R.string.wp_two_factor_delivery_options_title);

        // Passed-in information skips the network request. loadingView must already be found here,
        // because loadTwoFactorInformation shows it at once.
        twoFactorInformation = getArguments() != null ? (TwoFactorInformation) getArguments().getSerializable(TWO_FACTOR_INFORMATION_KEY) : null;
        if (twoFactorInformation != null) {
            showDeliveryMethods();
        } else {
            loadTwoFactorInformation();
        }
        return rootView;
    }

    private void loadTwoFactorInformation() {
        loadingView.setVisibility(View.VISIBLE);
        IWebService webService = AuthenticationServiceFactory.getInstance().getTwoFactorInformation(getUserContext(), false, getWorkflow());
        // Both listeners end in the same handler; an error passes null, which the handler treats
        // like any non-TwoFactorInformation result and reports with a toast.
        webService.setCompleteListener(this::onTwoFactorInformationLoaded);
        webService.setErrorListener(exception -> onTwoFactorInformationLoaded(null));
        webService.run();
    }

    private void onTwoFactorInformationLoaded(Object result) {
        // The answer can arrive after the fragment is detached; with no context it returns before
        // touching views or building a toast.
        if (getContext() == null) {
            return;
        }
        loadingView.setVisibility(View.GONE);
        if (result instanceof TwoFactorInformation) {
            twoFactorInformation = (TwoFactorInformation) result;
            showDeliveryMethods();
        } else {
            ToastUtil.makeText(getContext(), getString(R.string.wp_two_factor_delivery_options_load_failure), Toast.LENGTH_LONG).show();
        }
    }

    private void showDeliveryMethods() {
        // A null method list leaves the container empty, with the loading view already hidden and
        // no message shown.
        if (twoFactorInformation.getSystemDeliveryMethods() == null) {
            return;
        }
        for (TwoFactorDeliveryMethod method : twoFactorInformation.getSystemDeliveryMethods()) {
            LegacyCoreButton methodButton = new LegacyCoreButton(requireContext());
            methodButton.setText(VerificationFragment.getDeliveryMethodLabel(method));
            // Each lambda captures its own loop variable, so every button opens the screen for the
            // method it was labeled with.
            methodButton.setOnClickListener(view -> onDeliveryMethodSelected(method));
            methodsContainer.addView(methodButton);
        }
    }

    private void onDeliveryMethodSelected(TwoFactorDeliveryMethod method) {
        if (componentHost != null) {
            componentHost.navigateTo(TwoFactorAuthenticationFragment.newInstance(getUserContext(), method, getWorkflow(), twoFactorInformation), NavigationType.DRILLDOWN);
        }
    }

    private TwoFactorWorkflow getWorkflow() {
        // A missing workflow becomes UNKNOWN, so callers never receive null.
        TwoFactorWorkflow workflow = getArguments() != null ? (TwoFactorWorkflow) getArguments().getSerializable(TWO_FACTOR_WORKFLOW_KEY) : null;
        return workflow != null ? workflow : TwoFactorWorkflow.UNKNOWN;
    }

    private UserContext getUserContext() {
        return getArguments() != null ? getArguments().getParcelable(USER_CONTEXT_KEY) : null;
    }
}
