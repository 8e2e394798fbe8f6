package com.brivitra.patientengagement.careteam.models;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

/**
 * A member of the treatment team of a hospital stay, as getEncounterSpecificProviders sends it (its ID, name, role,
 * photo and, from 2018, biography).
 */
public class EncounterSpecificListableProvider extends EncounterSpecificProviderBioDetails implements ListableProvider {
    /** The attending and other leads are pinned first. */
    @SerializedName("IsFeatured")
    protected boolean featured;
    /** Whether the provider's details can be opened. */
    @SerializedName("IsSelectable")
    protected boolean selectable = true;

    @Override
    public String getRoleText(Context context) {
        return getRole();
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
        return getPhotoUrl();
    }
}
