/*
 * Holds one administered vaccine dose as read from a server JSON payload by Gson, whose
 * @SerializedName keys map onto the private fields. Getters return the fields as stored, except
 * the administration date, which stays a string and is parsed through DateUtil whenever it is
 * read. CovidStatus reads its reconciliation and health wallet flags to answer questions about the
 * whole vaccine list.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class CovidAdministeredVaccine implements Serializable {
    public boolean getCanBeReconciled() {
        return _canBeReconciled;
    }

    /**
     * Parses the stored string on every call rather than caching a Date, so repeated calls repeat
     * the parse.
     */
    public Date getAdministrationDate() {
        return DateUtil.parseDate(_administrationDateIso);
    }

    public int getDoseNumber() {
        return _doseNumber;
    }

    public String getGivenBy() {
        return _givenBy;
    }

    public boolean isHealthWalletSupported() {
        return _isHealthWalletSupported;
    }

    public boolean isReconciled() {
        return _isReconciled;
    }

    public String getLocation() {
        return _location;
    }

    public String getLotNumber() {
        return _lotNumber;
    }

    public String getManufacturer() {
        return _manufacturer;
    }

    public String getName() {
        return _name;
    }

    public String getUri() {
        return _uri;
    }

    public boolean hasJustBeenAdded() {
        return _hasJustBeenAdded;
    }

    public boolean hasJustBeenDiscarded() {
        return _hasJustBeenDiscarded;
    }

    /**
     * Read only here; CovidStatus's helpers use getCanBeReconciled, isReconciled and
     * isHealthWalletSupported instead.
     */
    public boolean hasPendingReconciliation() {
        return _hasPendingReconciliation;
    }

    //region Private properties
    @SerializedName("CanBeReconciled")
    private boolean _canBeReconciled;

    /**
     * Every boolean field here stays false, and _doseNumber stays 0, when the payload omits its
     * key, so a missing flag reads the same as an explicit false.
     */
    @SerializedName("IsReconciled")
    private boolean _isReconciled;

    @SerializedName("HasPendingReconciliation")
    private boolean _hasPendingReconciliation;

    /**
     * Kept as the raw server string; getAdministrationDate converts it on demand.
     */
    @SerializedName("AdministrationDate")
    private String _administrationDateIso;

    @SerializedName("DoseNumber")
    private int _doseNumber;

    @SerializedName("GivenBy")
    private String _givenBy;

    @SerializedName("Location")
    private String _location;

    @SerializedName("LotNumber")
    private String _lotNumber;

    @SerializedName("Manufacturer")
    private String _manufacturer;

    @SerializedName("Name")
    private String _name;

    @SerializedName("URI")
    private String _uri;

    @SerializedName("IsHealthWalletSupported")
    private boolean _isHealthWalletSupported;

    @SerializedName("HasJustBeenAdded")
    private boolean _hasJustBeenAdded;

    @SerializedName("HasJustBeenDiscarded")
    private boolean _hasJustBeenDiscarded;
    //endregion
}
