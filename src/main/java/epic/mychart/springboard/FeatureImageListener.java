package epic.mychart.springboard;

import android.graphics.Bitmap;

import epic.mychart.customobjects.WPCallInformation;
import epic.mychart.utilities.WPAsyncListener;

/**
 * TaskCompletedListener for a feature image.
 */
public class FeatureImageListener extends WPAsyncListener<Bitmap>
{
	// The home activity
	private final MainActivity activity;
	
	// The feature to update
	private final WPCustomFeature feature;
	
	/**
	 * <summary>
	 * Create a new FeatureImageListener for the passed origFeature and parent activity
	 * </summary>
	 * 
	 * <param name="mainActivity">The parent activity resources will be used from</param>
	 * <param name="origFeature">The original feature to update</param>
	 */
	public FeatureImageListener(MainActivity mainActivity, WPCustomFeature origFeature)
	{
		this.feature = origFeature;
		this.activity = mainActivity;
	}

	/**
	 * <summary>
	 * When the image has been downloaded, set it on the feature and let the activity know
	 * </summary>
	 * 
	 * <param name="data">The downloaded image</param>
	 */
	@Override
	public void onTaskCompleted(final Bitmap data) throws Throwable
	{
		// In case the activity was closed when the image was retrieved, don't load showing
		if(!activity.isFinishing())
		{
			// The image is set on the feature before the activity is told, so whatever the
			// activity does next already sees it.
			feature.setFeatureImage(activity.getFeatureImageDir(), data);
			activity.completeImageAndDisplayDataIfDone();
		}
	}

	/**
	 * <summary>
	 * When the image has failed to download properly, let the activity know
	 * </summary>
	 * 
	 * <param name="callInfo">The callInfo which contains the exception that occurred</param>
	 */
	@Override
	public void onTaskFailed(final WPCallInformation callInfo) throws Throwable
	{
		// In case the activity was closed when the image was retrieved, don't load showing
		if(!activity.isFinishing())
		{
			// A failed download leaves the feature's image unchanged but still notifies the
			// activity, just as success does.
			activity.completeImageAndDisplayDataIfDone();
		}
	}
}
