/*
 * Hosts the onboarding flow inside a component host and reports its end back to the hosting
 * activity. onAttach captures the host from the context, onCreate reads the user context from the
 * arguments, and onCreateView inflates the OnboardingView, hides the support action bar and
 * collapses the app bar. onViewCreated collects listeners, lets subclasses supply pages through
 * configureOnboardingView, initializes the view with the child fragment manager and registers
 * every collected listener. On completion it sets a result on the activity and asks the host to
 * dismiss this fragment by its id.
 */
package com.brivitra.patientengagement.core.onboarding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.R;
import com.brivitra.patientengagement.core.component.IComponentFragment;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

public class OnboardingHostFragment extends Fragment implements IOnboardingListener, IComponentFragment {

    /**
     * Set only when the attaching context implements IComponentHost. onCreateView and
     * onOnboardingComplete use it without a null check, so they require such a host.
     */
    protected IComponentHost componentHost;
    protected UserContext userContext;
    protected OnboardingView onboardingView;
    /**
     * Survives view recreation because it belongs to the fragment instance; the target fragment is
     * added at most once.
     */
    protected List<IOnboardingListener> listeners = new ArrayList<>();

    /**
     * Subclasses override this to supply the page fragments; the base version installs an empty
     * list. It runs before initializeWithFragmentManager.
     */
    protected void configureOnboardingView(OnboardingView onboardingView) {
        // Add Onboarding Pages here
        onboardingView.setAdapterFragmentList(new ArrayList<Fragment>());
    }

    public OnboardingView getOnboardingView() {
        return onboardingView;
    }

    @Override
    public void onOnboardingComplete(boolean onboardingActionCompleted) {
        Intent resultIntent = new Intent();
        // The result code is RESULT_OK either way. Only this extra carries whether an onboarding
        // action was completed.
        resultIntent.putExtra("ONBOARDING_ACTION_COMPLETE", onboardingActionCompleted);
        // getActivity() must be non-null here, so completion has to happen while the fragment is
        // attached.
        getActivity().setResult(Activity.RESULT_OK, resultIntent);
        componentHost.dismissComponent(getId());
    }

    @Override
    public void onHostShown() {
        //Do nothing
    }

    @Override
    public boolean onBackPressed() {
        // Delegates to the view, and the view's answer is returned to the host as the back-press
        // result.
        return onboardingView.goBackIfPossible();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof IComponentHost) {
            componentHost = (IComponentHost) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // If the key is absent, userContext stays null and is passed to the view as null.
        if (bundle != null && bundle.containsKey("ONBOARDING.KEY_USER_CONTEXT")) {
            userContext = bundle.getParcelable("ONBOARDING.KEY_USER_CONTEXT");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout root must be an OnboardingView, or this cast throws.
        onboardingView = (OnboardingView) inflater.inflate(R.layout.wp_core_onboarding_activity, container, false);

        // Hides the activity's support action bar when there is one; nothing in this class shows
        // it again.
        if(getContext() instanceof  AppCompatActivity && getContext() != null ) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            if(activity.getSupportActionBar() != null)
                activity.getSupportActionBar().hide();
        }

        // Requires componentHost from onAttach.
        componentHost.setAppBarExpanded(false);

        return onboardingView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The contains check keeps the target fragment from being added again when the view is
        // recreated and this method runs a second time.
        if (getTargetFragment() != null && getTargetFragment() instanceof IOnboardingListener
                && !listeners.contains(getTargetFragment())) {
            listeners.add((IOnboardingListener) getTargetFragment());
        }

        // Pages must be set before initialization, which receives the user context, this fragment
        // and the child fragment manager.
        configureOnboardingView(onboardingView);

        onboardingView.initializeWithFragmentManager(userContext, this, getChildFragmentManager());

        // Each newly inflated view gets every collected listener again, since the list outlives
        // the view.
        for (IOnboardingListener listener : listeners) {
            onboardingView.addOnboardingListener(listener);
        }
    }
}
