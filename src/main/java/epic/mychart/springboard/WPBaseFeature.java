/*
 * Pairs a drawable resource id with an activity class. getIntent builds an explicit Intent for
 * that class, carrying the inherited extras Bundle under "extras_springboard", and getIcon
 * resolves the drawable through the context's resources. The two shorter constructors chain to the
 * full one, defaulting the badge number to 0 and the extras to a new empty Bundle.
 */
package epic.mychart.springboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

/**
 * A feature that represents a drawable resource and an activity class.
 */
public class WPBaseFeature extends WPFeature {
	private final int src;
	private final Class<?> activityClass;

	public WPBaseFeature(String title, int icon, Class<?> activityClass,
			boolean canTriggerBadgeUpdate) {
		this(title, icon, activityClass, canTriggerBadgeUpdate, 0);
	}

	public WPBaseFeature(String title, int icon, Class<?> activityClass,
			boolean canTriggerBadgeUpdate, int badgeNum) {
		this(title, icon, activityClass, canTriggerBadgeUpdate, badgeNum, new Bundle());
	}

	public WPBaseFeature(String title, int icon, Class<?> activityClass,
			boolean canTriggerBadgeUpdate, int badgeNum, Bundle extras) {

		super(title, canTriggerBadgeUpdate, badgeNum, extras);

		this.src = icon;
		this.activityClass = activityClass;
	}

	@Override
	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, activityClass);
		intent.putExtra("extras_springboard", this.getExtras());
		return intent;
	}

	@Override
	public Drawable getIcon(Context context) {
		// The drawable is looked up again on every call, not cached.
		return context.getResources().getDrawable(src);
	}
}
