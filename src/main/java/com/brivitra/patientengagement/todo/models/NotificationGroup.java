/*
 * Parcelable holder with no fields. Writing it to a Parcel stores nothing, and reading it back
 * through CREATOR gives a new instance that has no state.
 */
package com.brivitra.patientengagement.todo.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The part of the day (bucket) a task instance is due in.
 */
public class NotificationGroup implements Parcelable {
    protected NotificationGroup(Parcel in) {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used when the group is read from a Parcel or when an array of groups is needed.
     */
    public static final Creator<NotificationGroup> CREATOR = new Creator<NotificationGroup>() {
        @Override
        public NotificationGroup createFromParcel(Parcel in) {
            return new NotificationGroup(in);
        }

        @Override
        public NotificationGroup[] newArray(int size) {
            return new NotificationGroup[size];
        }
    };
}
