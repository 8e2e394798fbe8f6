/*
 * Holds one reason of an encounter as Gson fills it from the server's Name and IsPrincipal fields.
 * It carries itself through a Parcel so it can travel inside a parcelled NowEncounter.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * A reason (problem) the encounter is for; the principal one names the visit problem in the header.
 */
public class EncounterReason implements Parcelable {
    @SerializedName("Name")
    private String _name;
    @SerializedName("IsPrincipal")
    private boolean _isPrincipal;

    protected EncounterReason(Parcel in) {
        _name = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false. Fields are read in the order
        // writeToParcel writes them: name first, then the flag.
        _isPrincipal = in.readByte() != 0;
    }

    public String getName() {
        return _name;
    }

    public boolean isPrincipal() {
        return _isPrincipal;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_name);
        dest.writeByte((byte) (_isPrincipal ? 1 : 0));
    }

    public static final Creator<EncounterReason> CREATOR = new Creator<EncounterReason>() {
        @Override
        public EncounterReason createFromParcel(Parcel in) {
            return new EncounterReason(in);
        }

        @Override
        public EncounterReason[] newArray(int size) {
            return new EncounterReason[size];
        }
    };
}
