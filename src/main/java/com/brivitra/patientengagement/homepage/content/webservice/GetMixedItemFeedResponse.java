/*
 * Holds the server's feed response as a list of Subject entries that Gson fills from the Subjects
 * array.
 */
package com.brivitra.patientengagement.homepage.content.webservice;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response for getting feed item list
 */

public class GetMixedItemFeedResponse {

    @SerializedName("Subjects")
    private List<Subject> _subjects;

    public List getSubjects() {
        return _subjects;
    }
}
