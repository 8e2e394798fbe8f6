/*
 * Hosts one child component fragment in the R.id.wp_component_frame container, always under the
 * tag "fragmentTag", and carries out the navigation requests that components send.
 * wrapInHostFragment stores only the wrapped fragment's class and arguments. onCreateView later
 * reuses the tagged child, or builds a new instance from those arguments and adds it.
 * navigateWithSharedElements turns each NavigationType into a new activity, a child transaction or
 * a dialog. The activityLaunchPending flag is shared between the shared-element launch path and
 * onActivityResult.
 */
package epic.mychart.android.library.components;

import android.app.ActivityOptions;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.brivitra.patientengagement.core.component.IComponentHost;
import com.brivitra.patientengagement.core.component.NavigationType;
import com.brivitra.patientengagement.core.webservice.WebServiceFailedException;

import epic.mychart.android.library.R;

/**
 * Fragment that hosts child components and handles their navigation requests.
 */
public class ComponentHostFragment extends Fragment implements IComponentHost
{
    /**
     * Set when a shared-element NEW_WORKFLOW launch starts and cleared only in onActivityResult;
     * while it is true, further shared-element launches are dropped.
     */
    private boolean activityLaunchPending = false;

    /**
     * Instantiates and loads the arguments for the first fragment/component that should be loaded inside this fragment.
     * @return Top-level component fragment.
     */
    private Fragment createFragmentFromArguments()
    {
        Fragment fragment = null;
        // With no arguments there is nothing to rebuild, so onCreateView adds no child and the
        // frame stays empty.
        if(getArguments() == null)
        {
            return null;
        }
        Bundle args = getArguments().getBundle("fragmentArguments");
        // Reads back the Class object that wrapInHostFragment stored; a Class is Serializable, so
        // it survives the Bundle.
        Class clazz = (Class) getArguments().getSerializable("fragmentClassName");
        if (clazz != null)
        {
            try
            {
                // Uses the class's no-argument constructor; if instantiation fails, the trace is
                // printed and null is returned.
                fragment = (Fragment) clazz.newInstance();
                // args is null when the wrapped fragment had no arguments.
                fragment.setArguments(args);
            }
            catch (java.lang.InstantiationException | IllegalAccessException eIn)
            {
                eIn.printStackTrace();
            }
        }
        return fragment;
    }

    /**
     * Creates a new ComponentHostFragment and copies the parameters for the fragment to be wrapped into the new ComponentHostFragment's arguments
     * @param fragmentIn The fragment to embed in the host fragment
     * @return The assembled component host fragment
     */
    public static Fragment wrapInHostFragment(Fragment fragmentIn)
    {
        // Only the class and the arguments Bundle are copied, so any state held on fragmentIn
        // outside its arguments is lost when the child is re-created.
        Fragment newFrag = new ComponentHostFragment();
        Bundle args = new Bundle();
        args.putBundle("fragmentArguments", fragmentIn.getArguments());
        args.putSerializable("fragmentClassName", fragmentIn.getClass());
        newFrag.setArguments(args);
        return newFrag;
    }

    @Override
    public void navigateTo(Fragment fragment, NavigationType navType)
    {
        // A null shared-element array sends NEW_WORKFLOW down the plain startActivity branch.
        navigateWithSharedElements(fragment,navType,null);
    }

    @Override
    public void navigateWithSharedElements(Fragment fragment, NavigationType navType, Pair[] sharedElementViews)
    {
        // Once the fragment is detached, getContext is null and the request is ignored.
        if (getContext() != null)
        {
            switch (navType)
            {
                case NEW_WORKFLOW:
                    if (sharedElementViews != null && sharedElementViews.length > 0)
                    {
                        if (!activityLaunchPending)
                        {
                            // debounce multiple clicks on same element from launching the activity multiple times
                            activityLaunchPending = true;
                            Intent componentIntent = ComponentActivity.createIntentWithOptions(getActivity(), fragment, false, false, true);
                            // Animate the shared elements into the new activity.
                            Bundle activityAnimation = ActivityOptions
                                    .makeSceneTransitionAnimation(getActivity(), sharedElementViews).toBundle();
                            // Started for a result only so that onActivityResult runs and clears
                            // activityLaunchPending.
                            startActivityForResult(componentIntent, 1, activityAnimation);
                        }
                    }
                    else
                    {
                        // This path has no debounce, so each request starts another activity.
                        startActivity(ComponentActivity.createIntent(getActivity(), fragment));
                        break;
                    }
                    break;
                case REPLACEMENT:
                    // Popping with a null name and POP_BACK_STACK_INCLUSIVE clears every child
                    // back-stack entry, so the replacement becomes the new root and Back cannot
                    // return to earlier components.
                    getChildFragmentManager().popBackStack(null, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    transaction.commit();
                    break;
                case DRILLDOWN:
                    transaction = getChildFragmentManager().beginTransaction();
                    transaction.replace(R.id.wp_component_frame, fragment, "fragmentTag");
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // The back-stack entry is what closeComponent pops to return to the previous
                    // component.
                    transaction.addToBackStack(null);
                    transaction.commit();
                    break;
                case INFORMATION_POPOVER:
                    // Masks out the screen size class; LARGE and XLARGE get the popup activity,
                    // while SMALL and NORMAL get a full ComponentActivity.
                    if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE)
                    {
                        startActivity(ComponentPopupActivity.createIntent(getActivity(), fragment));
                    }
                    else
                    {
                        startActivity(ComponentActivity.createIntent(getActivity(), fragment));
                    }
                    break;
                case ALERT:
                    if (fragment instanceof DialogFragment)
                    {
                        DialogFragment alert = (DialogFragment) fragment;
                        // Shown through the fragment manager this host belongs to, not the child
                        // manager. A fragment that is not a DialogFragment is ignored.
                        alert.show(getFragmentManager(), "alertTag");
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void closeComponent(int fragmentId)
    {
        // Check if the current fragment has same id as fragmentId, if yes, pop it out.
        Fragment currentFragment = getChildFragmentManager().findFragmentByTag("fragmentTag");
        // Pops a single entry, and only when the current child's container id equals
        // fragmentId and the back stack is not empty.
        if (currentFragment != null && currentFragment.getId() == fragmentId)
        {
            if (getChildFragmentManager().getBackStackEntryCount() > 0)
            {
                getChildFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void showTitle(String title)
    {
    }

    @Override
    public void setNavigationEnabled(boolean enabled)
    {

    }

    @Override
    public boolean handleServiceError(WebServiceFailedException e)
    {
        return false;
    }

    @Override
    public boolean handleSessionError(WebServiceFailedException e)
    {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Cleared for any request and result code, including a cancelled launch.
        activityLaunchPending = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Not attached here; the framework attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.wp_com_component_fragment, container, false);

        // Reuse the existing child fragment, or create it from the arguments.
        FragmentTransaction transaction;
        Fragment fragment = null;
        androidx.fragment.app.FragmentManager fragmentManager = getChildFragmentManager();
        transaction = fragmentManager.beginTransaction();
        // After a configuration change the child manager restores the tagged child, so it is
        // looked up first to avoid adding a duplicate.
        fragment = fragmentManager.findFragmentByTag("fragmentTag");

        if (fragment == null)
        {
            fragment = createFragmentFromArguments();
        }

        if (fragment != null)
        {
            // A restored child is already added, so the transaction stays empty and the isEmpty
            // check below skips the commit.
            if (!fragment.isAdded())
            {
                transaction.add(R.id.wp_component_frame, fragment, "fragmentTag");
            }

            if (!transaction.isEmpty())
            {
                transaction.commit();
            }
        }

        return rootView;
    }
}
