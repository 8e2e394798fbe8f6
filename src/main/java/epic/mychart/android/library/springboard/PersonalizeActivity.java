/*
 * Hosts the launchpad personalize fragment in a titled post-login screen and reports back to the
 * caller which patient indexes were changed. The fragment is looked up or created in
 * onPostLoginCreate, and it is attached only when the base class calls loadContent. Back presses
 * and the unsaved-changes check both ask the fragment for its state. setChangedPatients, which the
 * fragment calls, builds the activity result.
 */
package epic.mychart.android.library.springboard;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.dialogs.DialogHelper;
import epic.mychart.android.library.interfaces.Listeners;
import epic.mychart.android.library.utilities.AppSettings;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * This is the activity wrapper for the Personalize Launchpad Fragment.
 */
public class PersonalizeActivity extends TitledMyChartActivity implements Listeners.ChangeListener, PersonalizeFragment.Listener
{
    // Fragment.
    private PersonalizeFragment fragment;

    // Patient indexes returned as the activity result.
    private HashSet<Integer> selectedPatientIndexes = new HashSet<>(AppSettings.getPatientIndexes());

    /**
     * Creates an intent for this activity.
     * @param context Context object to retrieve the intent from.
     * @return Intent for this activity.
     */
    public static Intent createIntent(Context context)
    {
        return new Intent(context, PersonalizeActivity.class);
    }

    @Override
    protected void onPostLoginCreate(Bundle savedInstanceState)
    {
        super.onPostLoginCreate(savedInstanceState);

        if (fragment == null)
        {
            // After recreation, the fragment manager may still hold the earlier fragment under
            // this tag. The tag must match the one used in addFragment, and reusing the fragment
            // avoids adding a second copy.
            fragment = (PersonalizeFragment)getSupportFragmentManager().findFragmentByTag(".springboard.WPPersonalizeActivity#_personalizeFragment");
        }

        // A new instance is not attached here; addFragment attaches it later.
        if (fragment == null)
        {
            // Create a new instance.
            fragment = PersonalizeFragment.newInstance();
        }
    }

    @Override
    public void onBackPressed()
    {
        // While the fragment is attached, back proceeds only when canLeave returns true; otherwise
        // the press is swallowed.
        if (fragment != null && fragment.isAdded())
        {
            if (fragment.canLeave())
            {
                super.onBackPressed();
            }
        }
        else
        {
            super.onBackPressed();
        }
    }

    private void addFragment()
    {
        // Add the "fragment" to the view.
        if (!fragment.isAdded())
        {
            // The isAdded check keeps repeated loadContent calls from adding the same fragment
            // twice.
            getSupportFragmentManager().beginTransaction()
            .add(R.id.wp_personalize_root, fragment, ".springboard.WPPersonalizeActivity#_personalizeFragment").commit();
        }
    }

    @Override
    protected void onSaveState(Bundle b)
    {

    }

    @Override
    protected void setUpContent(Bundle b)
    {

    }

    @Override
    protected Object getRetainedState()
    {
        return null;
    }

    @Override
    protected boolean handleSession(Object savedState)
    {
        return false;
    }

    @Override
    protected void onContentReady()
    {
        setTitle(getString(R.string.wp_personalize_title));
    }

    @Override
    protected void loadContent()
    {
        addFragment();
    }

    @Override
    protected boolean isDataAvailable()
    {
        return false;
    }

    @Override
    protected boolean hasCachedContent()
    {
        return false;
    }

    @Override
    protected int getLayoutResId()
    {
        // This layout must contain the wp_personalize_root container that addFragment adds into.
        return R.layout.wp_personalize;
    }

    @Override
    protected void onContentFailed()
    {

    }

    @Override
    public void setChangedPatients(HashSet<Integer> patientIndexes)
    {
        // The set starts with every index from AppSettings.getPatientIndexes() and only grows. The
        // result therefore lists those indexes plus each index reported across all calls, with the
        // set removing duplicates.
        selectedPatientIndexes.addAll(patientIndexes);

        Intent fragActionResultIntent = new Intent();
        fragActionResultIntent.putIntegerArrayListExtra(".springboard.WPPersonalizeFragment#changedPtNdxs", new ArrayList<>(selectedPatientIndexes));
        // The result is replaced on every call, so only the latest accumulated list reaches the
        // caller when the activity finishes.
        this.setResult(RESULT_OK, fragActionResultIntent);
    }

    @Override
    protected boolean hasUnsavedChanges()
    {
        // No fragment, or one that is not attached yet, counts as nothing unsaved.
        return fragment != null && fragment.isAdded() && !fragment.isSaved();
    }

    @Override
    protected void showUnsavedChangesDialog()
    {
        DialogHelper.DialogCallbacks callback = new DialogHelper.DialogCallbacks()
        {
            @Override
            public void onPositive(DialogInterface dialog, int which)
            {
                // Confirming discards the unsaved changes by logging out; going back or cancelling
                // leaves the screen as it is.
                logout();
            }

            @Override
            public void onNegative(DialogInterface dialog, int which)
            {

            }

            @Override
            public void onCancel(DialogInterface dialog)
            {

            }
        };
        DialogHelper.showDialog(this, 0, R.string.wp_fragment_personalize_alert_unsaved_change_logout, R.string.titledmychartactivity_logout,
                R.string.generic_goback, callback);
    }
}
