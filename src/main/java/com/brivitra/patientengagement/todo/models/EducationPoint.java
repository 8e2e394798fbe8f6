/*
 * Holds an education task's education ID and type as read from JSON by Gson, using the names in
 * the SerializedName annotations. It can be passed as a Parcelable. The Parcel constructor reads
 * fields in the same order that writeToParcel writes them: first the ID string, then the type as a
 * Serializable.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

/**
 * The education an education task points at, and how the patient answered it.
 */
public class EducationPoint implements Parcelable {
    public enum EducationType {
        GENERIC, QUESTIONS, UNDERSTAND
    }

    @SerializedName("ID")
    private String id;
    @SerializedName("EducationType")
    private EducationType educationType;

    protected EducationPoint(Parcel in) {
        id = in.readString();
        // Enums are Serializable, so the type travels as a Serializable and is cast back on
        // reading. This read must stay second to match writeToParcel.
        educationType = (EducationType) in.readSerializable();
    }

    public String getId() {
        return id;
    }

    public EducationType getEducationType() {
        return educationType;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeSerializable(educationType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EducationPoint> CREATOR = new Creator<EducationPoint>() {
        @Override
        public EducationPoint createFromParcel(Parcel in) {
            return new EducationPoint(in);
        }

        @Override
        public EducationPoint[] newArray(int size) {
            return new EducationPoint[size];
        }
    };
}
