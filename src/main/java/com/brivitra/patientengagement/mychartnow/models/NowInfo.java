/*
 * Holds the patient's bedside page as Gson reads it: a top-level kind of stay plus the encounter.
 * It parcels both so that fragments such as WelcomeMessageDialog can receive it through their
 * arguments.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The bedside (now) page of a patient: the kind of stay and the encounter it shows.
 */
public class NowInfo implements Parcelable {
    @SerializedName("ContextID")
    private NowContextID _contextId;
    @SerializedName("Encounter")
    private NowEncounter _encounter;

    protected NowInfo(Parcel in) {
        _contextId = NowContextID.getValueFromString(in.readString());
        // NowEncounter's class loader lets the nested parcelable be found when reading.
        _encounter = in.readParcelable(NowEncounter.class.getClassLoader());
    }

    public NowContextID getContextId() {
        return _contextId;
    }

    public NowEncounter getEncounter() {
        return _encounter;
    }

    /**
     * The kind of stay of the encounter shown, else of the page.
     */
    public NowContextID getEncounterType() {
        // Example: an encounter with its own ContextID wins. With no encounter, or one without a
        // ContextID, the page's ContextID is used, which may be null.
        return _encounter != null && _encounter.getContextId() != null ? _encounter.getContextId() : _contextId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A missing kind of stay is written as a null string, which the constructor reads back.
        dest.writeString(_contextId == null ? null : NowContextID.getStringFromValue(_contextId));
        dest.writeParcelable(_encounter, flags);
    }

    public static final Creator<NowInfo> CREATOR = new Creator<NowInfo>() {
        @Override
        public NowInfo createFromParcel(Parcel in) {
            return new NowInfo(in);
        }

        @Override
        public NowInfo[] newArray(int size) {
            return new NowInfo[size];
        }
    };
}
