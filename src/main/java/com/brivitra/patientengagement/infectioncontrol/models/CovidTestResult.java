/*
 * Represents one test result from the status payload, filled by Gson through the @SerializedName
 * keys on its private fields. Getters expose the stored fields, choose a display name and parse
 * date strings. The collect and resulting instants go through DateUtil.parseIsoDate, while the
 * result date uses DateUtil.parseDate. hasResultingInfo combines those two parsed instants with
 * the lab name to decide whether any resulting detail exists.
 */
package com.brivitra.patientengagement.infectioncontrol.models;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class CovidTestResult implements Serializable {

    public boolean canShowH2GDetailsLocally() {
        return _canShowH2GDetailsLocally;
    }

    public Date getCollectDate() {
        return DateUtil.parseIsoDate(_collectInstIso);
    }

    public String getId() {
        return _id;
    }

    public String getKey() {
        return _key;
    }

    /**
     * Prefers NameUTF and falls back to Name only when NameUTF is null or empty. Example: NameUTF
     * "" and Name "PCR" yield "PCR".
     */
    public String getDisplayName() {
        return !StringUtils.isNullOrEmpty(_nameUTF) ? _nameUTF : _name;
    }

    public String getOrderingProviderName() { return _orderingProviderName; }

    public PEOrganizationInfo getOrganizationInfo() {
        return _organizationInfo;
    }

    /**
     * Uses parseDate, where the collect and resulting getters use parseIsoDate.
     */
    public Date getResultDate() {
        return DateUtil.parseDate(_resultDateIso);
    }

    public Date getResultingDate() {
        return DateUtil.parseIsoDate(_resultingInstIso);
    }

    public String getResultingLabName() {
        return _resultingLabName;
    }

    public CovidTestingStatus getStatus() {
        return _status;
    }

    public String getStatusHoursAgo() {
        return _statusHoursAgo;
    }

    /**
     * True if any one of three holds: a collect date parses, a resulting date parses, or the lab
     * name has non-whitespace text. Example: both dates null and a lab name of two spaces give
     * false. Each call parses both dates again.
     */
    public boolean hasResultingInfo() {
        return getCollectDate() != null || getResultingDate() != null || ! StringUtils.isNullOrWhiteSpace(_resultingLabName);
    }

    /**
     * Uses an empty check, so a whitespace-only ComponentId still counts as present, unlike the
     * whitespace check on the lab name.
     */
    public boolean hasComponentId() {
        return !StringUtils.isNullOrEmpty(_componentId);
    }

    public String getComponentId() {
        return _componentId;
    }

    /**
     * Time zone strings are returned as sent; nothing here applies them to the parsed dates.
     */
    public String getCollectTZ() { return _collectTZ; }

    public String getResultingTZ() { return _resultingTZ; }

    /**
     * This flag and HasResultingTime come straight from the payload and stay false when their keys
     * are absent.
     */
    public boolean hasCollectTime() {
        return _hasCollectTime;
    }

    public boolean hasResultingTime() { return _hasResultingTime; }

    //region Private members

    @SerializedName("CanShowH2GDetailsLocally")
    private boolean _canShowH2GDetailsLocally;

    /**
     * Raw instant string parsed by getCollectDate, which hasResultingInfo also depends on.
     */
    @SerializedName("CollectInstISO")
    private String _collectInstIso;

    @SerializedName("Id")
    private String _id;

    @SerializedName("Key")
    private String _key;

    @SerializedName("Name")
    private String _name;

    @SerializedName("NameUTF")
    private String _nameUTF;

    @SerializedName("OrderingProviderName")
    private String _orderingProviderName;

    @SerializedName("OrderingProviderId")
    private String _orderingProviderId;

    @SerializedName("OrganizationInfo")
    private PEOrganizationInfo _organizationInfo;

    @SerializedName("ResultDate")
    private String _resultDateIso;

    @SerializedName("ResultingInstISO")
    private String _resultingInstIso;

    @SerializedName("ResultingLabName")
    private String _resultingLabName;

    @SerializedName("Status")
    private CovidTestingStatus _status;

    @SerializedName("StatusHoursAgo")
    private String _statusHoursAgo;

    @SerializedName("IsHealthWalletSupported")
    private boolean _isHealthWalletSupported;

    @SerializedName("ComponentId")
    private String _componentId;

    @SerializedName("CollectTZ")
    private String _collectTZ;

    @SerializedName("ResultingTZ")
    private String _resultingTZ;

    @SerializedName("HasResultingTime")
    private boolean _hasResultingTime;

    @SerializedName("HasCollectTime")
    private boolean _hasCollectTime;

    //endregion
}
