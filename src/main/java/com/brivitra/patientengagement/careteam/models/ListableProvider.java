package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import com.brivitra.patientengagement.core.images.IImageDataSource;

/**
 * A provider shown in a care team list: a portrait (its photo, else its initial on its colour), a name and a role.
 */
public interface ListableProvider extends IImageDataSource {
    String getProviderID();

    String getName();

    /**
     * @return The provider's role on the care team, as shown under the name
     */
    String getRoleText(Context context);

    /**
     * @return The colour of the provider's portrait
     */
    int getTintColor(Context context);

    /**
     * @return Whether the provider is pinned at the top of the list (the primary care provider, the attending)
     */
    boolean isFeatured();
}
