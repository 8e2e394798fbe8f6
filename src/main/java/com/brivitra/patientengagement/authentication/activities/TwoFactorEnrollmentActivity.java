/*
 * Runs the two-factor enrollment workflow as a host for its fragments, starting from
 * TwoFactorEnrollmentFragment. createIntent packs a UserContext and TwoFactorInformation as
 * extras. onCreate reads them back, sets the layout, registers the back handler and, on a fresh
 * start, shows the enrollment fragment without a back-stack entry. navigateTo supports replacing
 * the whole flow, drilling down onto the back stack, and showing dialog alerts. finishWithResult
 * broadcasts the outcome, sets result 10000 or RESULT_CANCELED, and closes the activity.
 */
package com.brivitra.patientengagement.authentication.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.authentication.R;
import com.brivitra.patientengagement.authentication.fragments.TwoFactorEnrollmentFragment;
import com.brivitra.patientengagement.authentication.interfaces.AuthInteractionListener;
import com.brivitra.patientengagement.authentication.models.TwoFactorInformation;
import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.general.CoreActivity;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.broadcast.BroadcastManager;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

/**
 * Hosts all fragments used during the two-factor enrollment process.
 */
public class TwoFactorEnrollmentActivity extends CoreActivity implements IComponentHost, AuthInteractionListener {
    /**
     * Constructed enabled, so after registration in onCreate it intercepts every back press.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            // A count of zero means the base screen is showing, whether that is the first fragment
            // or a REPLACEMENT target. Back then finishes as incomplete and canceled.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 0) {
                // Nothing left to go back to: treat back as the user cancelling the workflow.
                finishWithResult(false, true);
            } else {
                getSupportFragmentManager().popBackStack();
            }
        }
    };

    /**
     * @param context         The context to create the intent with
     * @param userContext     The User Context
     * @param twoFactorInformation The 2FA Information
     * @return The intent to launch this activity
     */
    public static Intent createIntent(Context context, UserContext userContext, TwoFactorInformation twoFactorInformation) {
        // These keys must match what onCreate reads: UserContext as a Parcelable and
        // TwoFactorInformation as a Serializable.
        Intent newIntent = new Intent(context, TwoFactorEnrollmentActivity.class);
        newIntent.putExtra("userContext", userContext);
        newIntent.putExtra("twoFactorInformation", twoFactorInformation);
        return newIntent;
    }

    /**
     * Shows the given fragment, optionally adding it to the backstack
     * @param fragment The fragment to display
     * @param useBackstack Whether or not to add to the backstack
     */
    private void showFragment(Fragment fragment, boolean useBackstack) {
        // A null fragment leaves the screen unchanged.
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // A fragment that is already added queues no operation, so the empty transaction is
            // not committed.
            if (!fragment.isAdded()) {
                transaction.replace(R.id.wp_fragment_frame, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                if (useBackstack) {
                    // Each drill-down adds one unnamed entry, which one back press pops.
                    transaction.addToBackStack(null);
                }
            }
            // The commit happens only when isEmpty() returns false.
            if (!transaction.isEmpty()) {
                transaction.commit();
            }
        }
    }

    @Override
    public void showTitle(String title) {
        // No-op in this activity.
    }

    @Override
    public void setNavigationEnabled(boolean enabled) {
        // No-op in this activity.
    }

    @Override
    public void navigateTo(@NonNull Fragment fragment, @NonNull NavigationType navType) {
        switch (navType) {
            case REPLACEMENT:
                // Pops every back-stack entry, including the first. For example, after two
                // drill-downs the stack count goes from 2 to 0. The replacement then shows without
                // an entry, so the next back press cancels the workflow.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                showFragment(fragment, false);
                break;
            case DRILLDOWN:
                showFragment(fragment, true);
                break;
            case ALERT:
                // An ALERT with a fragment that is not a DialogFragment is ignored. Dialogs are
                // shown with an empty tag.
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).show(getSupportFragmentManager(), "");
                }
                break;
        }
    }

    @Override
    public void finishWithResult(boolean isWorkflowComplete, boolean userCanceled) {
        // Listeners match on this exact action string and these extra keys, so they must change
        // together.
        Intent intent = new Intent("com.brivitra.patientengagement.authentication.broadcast.IAuthenticationComponentAPI#ACTION_TWO_FACTOR_COMPLETE");
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_WORKFLOW_COMPLETE", isWorkflowComplete);
        intent.putExtra("IAuthenticationComponentAPI#EXTRA_TWO_FACTOR_USER_CANCELED", userCanceled);
        // The outcome is broadcast before the result is set and the activity finishes, reaching
        // listeners that are not awaiting a result.
        BroadcastManager.sendBroadcast(this, intent);
        // For example, (true, false) yields result code 10000, and the back-press path (false,
        // true) yields RESULT_CANCELED. Both carry the flags intent.
        if (isWorkflowComplete) {
            // Result code reported for a completed workflow
            setResult(10000, intent);
        } else {
            setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e) {
        // Always reports false for service errors.
        return false;
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException e) {
        // Always reports false for session errors.
        return false;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = this.getIntent();
        // When the intent or either extra is missing, no layout, back callback or fragment is set
        // up.
        if (intent != null) {
            UserContext mUserContext = intent.getParcelableExtra("userContext");
            TwoFactorInformation mTwoFactorInfo = (TwoFactorInformation)intent.getSerializableExtra("twoFactorInformation");
            if (mUserContext != null && mTwoFactorInfo != null) {
                setContentView(R.layout.wp_two_factor_enrollment_activity);
                getOnBackPressedDispatcher().addCallback(backPressedCallback);

                // A recreated activity registers its back callback but lets the fragment manager
                // restore its fragments, so adding the first fragment again would duplicate it.
                if (savedInstanceState != null) {
                    return;
                }

                // The enrollment fragment receives the same UserContext and TwoFactorInformation
                // the intent carried.
                Fragment startingFragment = TwoFactorEnrollmentFragment.newInstance(mUserContext, mTwoFactorInfo);
                showFragment(startingFragment, false);
            }
        }
    }

    @Override
    public void navigateWithSharedElements(@NonNull Fragment fragment, @NonNull NavigationType navType, @NonNull Pair<View, String>[] sharedElements) {
        // Shared elements are ignored. The fragment is shown through plain navigateTo.
        navigateTo(fragment, navType);
    }

    /**
     * Takes no action for any fragment ID.
     */
    @Override
    public void closeComponent(int fragmentId) {
        // Not used for this activity
    }
}
