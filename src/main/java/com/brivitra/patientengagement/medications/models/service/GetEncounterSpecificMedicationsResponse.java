/*
 * Holds the encounter's medications as Gson reads them from the server's JSON, keyed by the
 * SerializedName strings. Each list getter goes through orEmpty, so callers never see null for a
 * list missing from the reply. hasMedications builds on those getters to tell whether any section
 * has content. Boolean flags absent from the reply stay false.
 */
package com.brivitra.patientengagement.medications.models.service;

import com.brivitra.patientengagement.medications.models.EncounterSpecificLinkedMedicationsGroup;
import com.brivitra.patientengagement.medications.models.EncounterSpecificMedication;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The encounter's medications: upcoming and as-needed ones (single or linked) and those already given.
 */
public class GetEncounterSpecificMedicationsResponse {
    @SerializedName("UpcomingMedications")
    private ArrayList<EncounterSpecificMedication> _upcomingNonLinkedMedications;
    @SerializedName("UpcomingLinkedMedications")
    private ArrayList<EncounterSpecificLinkedMedicationsGroup> _upcomingLinkedMedications;
    @SerializedName("AsNeededMedications")
    private ArrayList<EncounterSpecificMedication> _asNeededNonLinkedMedications;
    @SerializedName("AsNeededLinkedMedications")
    private ArrayList<EncounterSpecificLinkedMedicationsGroup> _asNeededLinkedMedications;
    @SerializedName("GivenMedications")
    private ArrayList<EncounterSpecificMedication> _givenMedications;
    /**
     * The elements have no declared type, so Gson fills them with its generic forms of JSON values
     * (maps, lists, strings, numbers).
     */
    @SerializedName("Alerts")
    private ArrayList<Object> _alertList;
    @SerializedName("HasScheduleNotes")
    private boolean _hasScheduleNotes;
    @SerializedName("ShowAdministerWarning")
    private boolean _showAdministerWarning;
    @SerializedName("IsFiltered")
    private boolean _isFiltered;

    /**
     * Returns the stored list itself when present, so changes made through a getter persist in
     * this response. A missing list yields a new empty list on every call, so anything added to it
     * is lost.
     */
    private static <T> ArrayList<T> orEmpty(ArrayList<T> list) {
        return list == null ? new ArrayList<>() : list;
    }

    public ArrayList<EncounterSpecificMedication> getUpcomingNonLinkedMedications() {
        return orEmpty(_upcomingNonLinkedMedications);
    }

    public ArrayList<EncounterSpecificLinkedMedicationsGroup> getUpcomingLinkedMedications() {
        return orEmpty(_upcomingLinkedMedications);
    }

    public ArrayList<EncounterSpecificMedication> getAsNeededNonLinkedMedications() {
        return orEmpty(_asNeededNonLinkedMedications);
    }

    public ArrayList<EncounterSpecificLinkedMedicationsGroup> getAsNeededLinkedMedications() {
        return orEmpty(_asNeededLinkedMedications);
    }

    public List<EncounterSpecificMedication> getGivenMedications() {
        return orEmpty(_givenMedications);
    }

    public List getAlertList() {
        return orEmpty(_alertList);
    }

    public boolean hasScheduleNotes() {
        return _hasScheduleNotes;
    }

    public boolean shouldShowAdministerWarning() {
        return _showAdministerWarning;
    }

    public boolean isFiltered() {
        return _isFiltered;
    }

    /**
     * True when any of the five medication lists has an entry, for example a reply with only one
     * given medication; the alerts and the flags are not consulted.
     */
    public boolean hasMedications() {
        return !getUpcomingNonLinkedMedications().isEmpty() || !getUpcomingLinkedMedications().isEmpty()
                || !getAsNeededNonLinkedMedications().isEmpty() || !getAsNeededLinkedMedications().isEmpty()
                || !getGivenMedications().isEmpty();
    }
}
