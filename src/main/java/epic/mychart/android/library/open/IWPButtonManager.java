package epic.mychart.android.library.open;

import android.content.Context;

import epic.mychart.android.library.customobjects.BaseApplication;
import epic.mychart.android.library.springboard.SpringboardItem;
import epic.mychart.android.library.springboard.WPCustomFeature;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A base ButtonManager class for mychart buttons.  This is used to manage which buttons are
 * added.
 *
 */
 public class IWPButtonManager
{
    /**
     * Null until setPatient is called; passed as-is to SpringboardItem.getAvailableFeatures.
     */
    private IWPPatientAccess _patient;

    /**
     * Standard features the server added or hid on the last addWebServiceButtons call.
     * addStandardButtons skips these so no feature gets a second, default button.
     */
    private final Set<SpringboardItem> mAddedFeatureTypes = EnumSet.noneOf(SpringboardItem.class);
    private final Set<SpringboardItem> mRemovedFeatureTypes = EnumSet.noneOf(SpringboardItem.class);

    /** This method adds all of the buttons from the web service.  They can come from the standard feature list
     *  or they can come from custom features.
     */
    public void addWebServiceButtons(Context context, List<IWPFeature> features, Map<String, Integer> badgeNums,
        List<? extends IWPCustomFeature> customFeatures)
    {
        // Cleared first so customizations from an earlier call do not suppress default buttons
        // now.
        mAddedFeatureTypes.clear();
        mRemovedFeatureTypes.clear();
        Set<SpringboardItem> availableFeatures = SpringboardItem.getAvailableFeatures(_patient, SpringboardItem.getAllFeatures());

        // Call this before addStandardButtons; otherwise both sets are empty and every standard
        // feature gets its default button.
        for (IWPCustomFeature feature : customFeatures)
        {
            // first, skip internal features unless this is a branded app
            if (feature instanceof WPCustomFeature &&
                    ((WPCustomFeature) feature).getFeatureType() == WPCustomFeature.FeatureType.INTERNAL &&
                    !BaseApplication.isBrandedApp())
            {
                continue;
            }

            // now check to see if it is a standard feature and is hidden
            if (feature instanceof WPCustomFeature &&
                    ((WPCustomFeature) feature).getFeatureType() == WPCustomFeature.FeatureType.STANDARD)
            {
                WPCustomFeature customFeature = (WPCustomFeature) feature;

                // only add the feature if it isn't hidden
                if (customFeature.isHidden())
                {
                    // Recorded so addStandardButtons leaves this feature out entirely.
                    mRemovedFeatureTypes.add(customFeature.getActivity());
                }
                else
                {

                	addCustomizedStandardButton(context, features, badgeNums, availableFeatures,
                                                customFeature);

                	mAddedFeatureTypes.add(customFeature.getActivity());
                }
            }
            else
            {
                // Non-standard features, and any IWPCustomFeature that is not a WPCustomFeature,
                // are added directly, but only with server security and a feature this app version
                // knows.
                if(feature.hasSecurity() && feature.isValidFeature())
                {
                    features.add(feature);
                }
            }
        }
    }

    /** This method is used to add all of the standard features of MyChart to the list of feature buttons
     */
    public void addStandardButtons(Context context, List<IWPFeature> features, Map<String, Integer> badgeNums)
    {
        Set<SpringboardItem> allFeatures = SpringboardItem.getAllFeatures();
        Set<SpringboardItem> availableFeatures = SpringboardItem.getAvailableFeatures(_patient,
                                allFeatures);

        // go through standard feature types and add button for non-customized buttons.
        for (SpringboardItem feature : SpringboardItem.getSpringboardFeatures())
        {
            if (!isFeatureCustomized(feature))
            {
                feature.addButton(feature.getName(context), features, badgeNums,
                                         availableFeatures);
            }
        }
    }

    // add custom buttons here
    public void addCustomButtons(Context context, List<IWPFeature> features, Map<String, Integer> badgeNums){}


    /**
     * True if the last web-service pass either added or hid this feature.
     */
    private boolean isFeatureCustomized(SpringboardItem featureType)
    {
        return mAddedFeatureTypes.contains(featureType) || mRemovedFeatureTypes.contains(featureType);
    }

	/**
	 * Add a standard button to the list of features with the name from the server.
	 */
    private void addCustomizedStandardButton(Context context, List<IWPFeature> features, Map<String, Integer> notificationCounts,
        Set<SpringboardItem> availableFeatures, WPCustomFeature feature)
    {
        SpringboardItem activity = feature.getActivity();

        String customTitle = feature.getTitle();

        // if the title is empty or null, revert to the default
        if(StringUtil.isNullOrEmpty(customTitle))
        {
            customTitle = activity.getName(context);
        }
        else
        {
            // Called on the SpringboardItem enum constant itself, which has one instance app-wide.
            activity.setName(customTitle);
        }

        activity.addButton(customTitle, features, notificationCounts,
            availableFeatures);
    }

    public void setPatient(IWPPatientAccess patient)
    {
        _patient = patient;
    }

}
