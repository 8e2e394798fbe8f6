/*
 * Describes a bedside feature as Gson reads it: its activity type, optional server name, link,
 * image URL, visibility and badge data. Display names fall back to the type's default name when
 * the server leaves the name empty. getIcon uses the type's bundled icon, not the image URL. It
 * parcels itself field by field, turning the type into its activity descriptor string and back, so
 * the write order and the read order must match.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.ContextCompat;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

/**
 * One feature the organization offers on the bedside page (a widget, an activity button or a header button),
 * with the name, link and image the server gives it.
 */
public class Feature implements Parcelable, IImageDataSource {
    @SerializedName("Activity")
    private MyChartNowFeatureType _featureType;
    @SerializedName("Name")
    private String _name;
    @SerializedName("DeepLink")
    private String _deepLink;
    @SerializedName("ImageURL")
    private String _imageURL;
    @SerializedName("IsHidden")
    private boolean _isHidden;
    @SerializedName("IsDynamic")
    private boolean _isDynamic;
    @SerializedName("SupportsBadgeCount")
    private boolean _supportsBadgeCount;
    @SerializedName("BadgeCount")
    private int _badgeCount;

    protected Feature(Parcel in) {
        // Reads fields in exactly writeToParcel's order; the type is rebuilt from its descriptor
        // string through enumFromActivity.
        _featureType = MyChartNowFeatureType.enumFromActivity(in.readString());
        _name = in.readString();
        _deepLink = in.readString();
        _imageURL = in.readString();
        _isHidden = in.readByte() != 0;
        _isDynamic = in.readByte() != 0;
        _supportsBadgeCount = in.readByte() != 0;
        _badgeCount = in.readInt();
    }

    public MyChartNowFeatureType getFeatureType() {
        return _featureType;
    }

    /**
     * The name the organization gives the feature, else the feature's own.
     */
    public String getName(Context context, PatientContext patientContext) {
        // Example: a null or empty Name gives the type's default name, while a Name of "Meals" is
        // shown as is.
        return StringUtils.isNullOrEmpty(_name) ? _featureType.getDefaultName(context, patientContext) : _name;
    }

    /**
     * getLabel and getDisplayName both return getName's result.
     */
    public String getLabel(Context context, PatientContext patientContext) {
        return getName(context, patientContext);
    }

    public String getDisplayName(Context context, PatientContext patientContext) {
        return getName(context, patientContext);
    }

    public String getDeepLink() {
        return _deepLink;
    }

    /**
     * Returns the same link as getDeepLink.
     */
    public String getCustomLink() {
        return _deepLink;
    }

    @Override
    public String getImageURL() {
        return _imageURL;
    }

    /**
     * The icon comes from the feature type's drawable resource, not from the server's ImageURL.
     */
    public Drawable getIcon(Context context) {
        return ContextCompat.getDrawable(context, _featureType.getIcon());
    }

    /**
     * Visible unless the server set IsHidden; shouldDisplay gives the same answer.
     */
    public boolean isVisible() {
        return !_isHidden;
    }

    public boolean shouldDisplay() {
        return isVisible();
    }

    public boolean isDynamic() {
        return _isDynamic;
    }

    public boolean supportsBadgeCount() {
        return _supportsBadgeCount;
    }

    /**
     * The encounter argument is not read. The count is the one the server sent, or the last one
     * setBadgeCount stored.
     */
    public int getBadgeCount(EncounterContext encounterContext) {
        return _badgeCount;
    }

    /**
     * The stored value is what getBadgeCount returns and writeToParcel writes from then on.
     */
    public void setBadgeCount(int badgeCount) {
        _badgeCount = badgeCount;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The type is written as its activity descriptor so the constructor can map it back with
        // enumFromActivity.
        dest.writeString(MyChartNowFeatureType.getFeatureActivityDescriptor(_featureType));
        dest.writeString(_name);
        dest.writeString(_deepLink);
        dest.writeString(_imageURL);
        dest.writeByte((byte) (_isHidden ? 1 : 0));
        dest.writeByte((byte) (_isDynamic ? 1 : 0));
        dest.writeByte((byte) (_supportsBadgeCount ? 1 : 0));
        dest.writeInt(_badgeCount);
    }

    public static final Creator<Feature> CREATOR = new Creator<Feature>() {
        @Override
        public Feature createFromParcel(Parcel in) {
            return new Feature(in);
        }

        @Override
        public Feature[] newArray(int size) {
            return new Feature[size];
        }
    };
}
