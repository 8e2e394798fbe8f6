package com.brivitra.patientengagement.careteam.models;

import android.content.Context;
import android.graphics.Color;

import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.google.gson.annotations.SerializedName;

/**
 * A member of the treatment team of a hospital stay, as getEncounterSpecificProviders sends it.
 */
public class EncounterSpecificListableProvider implements ListableProvider {
    @SerializedName("ProviderID")
    protected String providerID;
    @SerializedName("Name")
    protected String name;
    @SerializedName("Role")
    protected String role;
    @SerializedName("PhotoURL")
    protected String photoUrl;
    /** The attending and other leads are pinned first. */
    @SerializedName("IsFeatured")
    protected boolean featured;
    /** Whether the provider's details can be opened. */
    @SerializedName("IsSelectable")
    protected boolean selectable = true;

    @Override
    public String getProviderID() {
        return providerID;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getRoleText(Context context) {
        return role;
    }

    @Override
    public int getTintColor(Context context) {
        IPETheme theme = ContextProvider.getCurrentTheme();
        return theme != null ? theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR) : Color.GRAY;
    }

    @Override
    public boolean isFeatured() {
        return featured;
    }

    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public String getImageURL() {
        return photoUrl;
    }
}
