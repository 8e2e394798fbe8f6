package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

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
     * @return The colour of the provider's portrait (the theme's tint)
     */
    default int getTintColor(Context context) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        return theme != null ? theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR) : Color.GRAY;
    }

    /**
     * @return Whether the provider is pinned at the top of the list (the primary care provider, the attending)
     */
    boolean isFeatured();
}
