/*
 * Carries a treatment team member's id, name, role, photo URL and biography. It is filled by Gson
 * from the JSON names, copied from a 2018 list entry, or rebuilt from a Parcel. writeToParcel and
 * the Parcel constructor must handle the five strings in the same order, because a Parcel holds no
 * field names. CREATOR is how Android reads one back, as when EncounterProviderDetailFragment
 * takes details from its arguments.
 */
package com.brivitra.patientengagement.careteam.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * What a treatment team member's details show: name, role, photo and biography (getEncounterSpecificProviderBio's
 * Provider, or taken from a 2018 list entry).
 */
public class EncounterSpecificProviderBioDetails implements Parcelable {
    @SerializedName("ProviderID")
    private String providerID;
    @SerializedName("Name")
    private String name;
    @SerializedName("Role")
    private String role;
    @SerializedName("PhotoURL")
    private String photoUrl;
    @SerializedName("Biography")
    private String biography;

    /**
     * Android looks up this static field to rebuild instances from a Parcel. newArray gives typed
     * arrays of the requested size.
     */
    public static final Creator<EncounterSpecificProviderBioDetails> CREATOR = new Creator<EncounterSpecificProviderBioDetails>() {
        @Override
        public EncounterSpecificProviderBioDetails createFromParcel(Parcel in) {
            return new EncounterSpecificProviderBioDetails(in);
        }

        @Override
        public EncounterSpecificProviderBioDetails[] newArray(int size) {
            return new EncounterSpecificProviderBioDetails[size];
        }
    };

    /**
     * The subclasses' implicit constructors call this no-argument constructor.
     */
    public EncounterSpecificProviderBioDetails() {
    }

    /**
     * Copies all five fields. The photo comes through getImageURL, which in the list entry returns
     * the same photoUrl, so the copy matches the entry.
     */
    public EncounterSpecificProviderBioDetails(EncounterSpecificListableProvider2018 provider) {
        providerID = provider.getProviderID();
        name = provider.getName();
        role = provider.getRole();
        photoUrl = provider.getImageURL();
        biography = provider.getBiography();
    }

    /**
     * Reads in the order writeToParcel writes: providerID, name, role, photoUrl, biography.
     * Changing either order alone would shift every field into the wrong one.
     */
    private EncounterSpecificProviderBioDetails(Parcel in) {
        providerID = in.readString();
        name = in.readString();
        role = in.readString();
        photoUrl = in.readString();
        biography = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(providerID);
        dest.writeString(name);
        dest.writeString(role);
        dest.writeString(photoUrl);
        dest.writeString(biography);
    }

    @Override
    public int describeContents() {
        // Zero because the five strings include no file descriptors.
        return 0;
    }

    public String getProviderID() {
        return providerID;
    }

    public String getName() {
        return name;
    }

    public String getRole() {
        return role;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public String getBiography() {
        return biography;
    }
}
