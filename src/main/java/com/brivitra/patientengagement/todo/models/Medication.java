/*
 * Parcelable holder with no fields. writeToParcel writes nothing and the Parcel constructor reads
 * nothing, so each round trip yields a new, empty Medication.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The medication a medication task is for.
 */
public class Medication implements Parcelable {
    protected Medication(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild Medication objects and arrays when they are read from a Parcel.
     */
    public static final Creator<Medication> CREATOR = new Creator<Medication>() {
        @Override
        public Medication createFromParcel(Parcel in) {
            return new Medication(in);
        }

        @Override
        public Medication[] newArray(int size) {
            return new Medication[size];
        }
    };
}
