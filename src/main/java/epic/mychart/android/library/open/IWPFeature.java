package epic.mychart.android.library.open;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;

/**
 * Interface for a feature of MyChart
 *
 */
 public interface IWPFeature
{
    /**
     * Reserved getBadgeNum value distinct from ordinary counts; code reading badges should test
     * for it before treating the number as a count.
     */
    int BADGE_IS_BANG = -1;

    /**
     * Returns the title of the feature.
     * @return Feature name.
     */
    String getTitle();

    /**
     * Returns the feature icon as a Drawable
     * @param context The context from which the icon is returned.
     * @return The icon as a drawable.
     */
    Drawable getIcon(Context context);

    /**
     * Returns the badge number for the button
     * @return The number of items in home screen badge for the notification.
     */
    int getBadgeNum();

    /**
     * Get intent for a feature
     * @return An intent for the feature
     */
    Intent getIntent(Context context);
}
