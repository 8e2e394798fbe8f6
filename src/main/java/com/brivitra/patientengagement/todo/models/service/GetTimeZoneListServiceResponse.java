package com.brivitra.patientengagement.todo.models.service;

import com.brivitra.patientengagement.todo.models.TimeZoneInfo;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class GetTimeZoneListServiceResponse {
    @SerializedName("TimeZones")
    private ArrayList<String> _timeZones;
    /**
     * Starts empty so getTimeZones returns an empty list, not a failure, when no zones were set.
     */
    public GetTimeZoneListServiceResponse() {
        _timeZones = new ArrayList<>();
    }

    /**
     * Gets the list of valid time zones returned by the server, and creates TimeZoneInfo objects from them.
     */
    public ArrayList getTimeZones() {
        // Builds a new list on each call, one TimeZoneInfo per string, in server order.
        ArrayList rtnList = new ArrayList<TimeZoneInfo>();
        for (String timeZoneString : _timeZones) {
            rtnList.add(new TimeZoneInfo(timeZoneString));
        }

        return rtnList;
    }
}
