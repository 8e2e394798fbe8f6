package com.brivitra.patientengagement.homepage.menu.webservice.items;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.homepage.ImageDataSources;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry of a home page menu or of the shortcuts (homepage/getmenus).
 */
public class MenuItem implements MenuFeature {

    @SerializedName("Id")
    private String id;

    @SerializedName("DisplayText")
    private String displayText;

    @SerializedName("LaunchUri")
    private String launchUri;

    @SerializedName("IconKey")
    private String iconKey;

    @SerializedName("Synonyms")
    private String[] synonyms;

    /**
     * The application the item needs (one of the supported applications sent with the request), or
     * empty when it needs none.
     */
    @SerializedName("ApplicationKey")
    private String applicationKey;

    public MenuItem() {
    }

    MenuItem(String id, String displayText, String launchUri) {
        this.id = id;
        this.displayText = displayText;
        this.launchUri = launchUri;
    }

    @Nullable
    @Override
    public String getId() {
        return id;
    }

    @Nullable
    @Override
    public String getLaunchUri() {
        return launchUri;
    }

    @Nullable
    @Override
    public CharSequence getDisplayText() {
        return displayText;
    }

    @NonNull
    @Override
    public String[] getSynonyms() {
        return synonyms != null ? synonyms : new String[0];
    }

    public void setSynonyms(String[] synonyms) {
        this.synonyms = synonyms;
    }

    @Nullable
    @Override
    public IImageDataSource getIcon(@NonNull Context context) {
        return ImageDataSources.getImageDataSource(context, iconKey);
    }

    /**
     * @return true when the item needs no application or one of the given ones
     */
    boolean isSupported(List<String> applicationKeys) {
        return StringUtils.isNullOrEmpty(applicationKey) || (applicationKeys != null && applicationKeys.contains(applicationKey));
    }
}
