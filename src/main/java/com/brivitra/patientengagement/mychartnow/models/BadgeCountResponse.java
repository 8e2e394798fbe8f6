package com.brivitra.patientengagement.mychartnow.models;

import com.google.gson.annotations.SerializedName;

/**
 * The number of new items of one bedside activity, shown on its button.
 */
public class BadgeCountResponse {
    @SerializedName("Count")
    private int _count;

    public int getCount() {
        return _count;
    }

    public int getBadgeCount() {
        return _count;
    }
}
