/*
 * Models the encounter a bedside page shows, both as Gson reads it and as the session's
 * IPEEncounter. CSN and UCI serve as its identifiers, and its kind of stay doubles as the
 * encounter type. Dates stay as ISO strings until the kind of stay formats them, and alert types
 * become minimal IPEAlert objects on request. It parcels all of its fields in a fixed order,
 * turning the kind of stay and the alert types into strings.
 */
package com.brivitra.patientengagement.mychartnow.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.alerts.IPEAlert;
import com.brivitra.patientengagement.core.session.IPEEncounter;
import com.brivitra.patientengagement.core.session.IPEPatient;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.utilities.DateUtil;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.webservice.annotation.UrlType;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * The encounter (hospital stay or emergency visit) a bedside page shows, with its reasons and the features
 * (widgets, activities, header buttons) the organization offers for it.
 */
public class NowEncounter implements IPEEncounter, Parcelable {
    @SerializedName("CSN")
    private String _identifier;
    @SerializedName("UCI")
    private String _uniqueIdentifier;
    @SerializedName("ContextID")
    private NowContextID _contextId;
    @SerializedName("Title")
    private String _title;
    @SerializedName("LocationName")
    private String _locationName;
    @SerializedName("StartISO")
    private String _startISO;
    @SerializedName("EndISO")
    private String _endISO;
    @SerializedName("HeaderIconType")
    private int _headerIconType;
    @SerializedName("Reasons")
    private ArrayList<EncounterReason> _reasons;
    @SerializedName("Features")
    private ArrayList<Feature> _features;
    @SerializedName("LinkSystem")
    private String _linkSystem;
    @SerializedName("AlertTypes")
    private ArrayList<IPEAlert.PEAlertType> _alertTypes;

    protected NowEncounter(Parcel in) {
        _identifier = in.readString();
        _uniqueIdentifier = in.readString();
        // The kind of stay is rebuilt from the string writeToParcel wrote through getNowContextId.
        _contextId = NowContextID.getValueFromString(in.readString());
        _title = in.readString();
        _locationName = in.readString();
        _startISO = in.readString();
        _endISO = in.readString();
        _headerIconType = in.readInt();
        // Both lists are rebuilt with their item types' CREATORs, in the same order writeTypedList
        // wrote them.
        _reasons = in.createTypedArrayList(EncounterReason.CREATOR);
        _features = in.createTypedArrayList(Feature.CREATOR);
        _linkSystem = in.readString();
        _alertTypes = new ArrayList<>();
        // Alert types travel as enum names, and valueOf turns each one back, so the names must
        // match PEAlertType constants.
        for (String type : in.createStringArrayList()) {
            _alertTypes.add(IPEAlert.PEAlertType.valueOf(type));
        }
    }

    @Override
    public String getIdentifier() {
        return _identifier;
    }

    @Override
    public String getUniqueIdentifier() {
        return _uniqueIdentifier;
    }

    @Override
    public String getEncounterType() {
        // The encounter type is the kind of stay's string form, the same as getNowContextId, and
        // null when no ContextID came.
        return getNowContextId();
    }

    @Override
    public String getLinkSystem() {
        return _linkSystem;
    }

    @Override
    public String getNowContextId() {
        // Null when the server sent no ContextID.
        return _contextId == null ? null : NowContextID.getStringFromValue(_contextId);
    }

    /**
     * The encounter is served by the patient's own server.
     */
    @Override
    public String getWebServiceUrl(UrlType urlType) {
        // Returns null for every UrlType.
        return null;
    }

    /**
     * The stay's alerts (one a type the server lists), which belong to the stay's patient.
     */
    @Override
    public List<IPEAlert> getAlerts(IPEPatient patient) {
        // Each listed type becomes a lambda whose only answer is that type, and the patient
        // argument is not read. Example: two AlertTypes entries give two alerts, and no AlertTypes
        // gives an empty list.
        List<IPEAlert> alerts = new ArrayList<>();
        if (_alertTypes != null) {
            for (IPEAlert.PEAlertType type : _alertTypes) {
                alerts.add(() -> type);
            }
        }
        return alerts;
    }

    public NowContextID getContextId() {
        return _contextId;
    }

    public String getLocationName() {
        return _locationName;
    }

    public int getHeaderIconType() {
        return _headerIconType;
    }

    /**
     * Unlike getFeatures, this returns null when the server sent no Reasons.
     */
    public ArrayList<EncounterReason> getReasons() {
        return _reasons;
    }

    public ArrayList<Feature> getFeatures() {
        // Never returns null. A missing Features list gives a fresh empty list that is not stored,
        // so additions to it are lost.
        return _features == null ? new ArrayList<>() : _features;
    }

    /**
     * The server's title, else the short description of the kind of stay.
     */
    public CharSequence getTitle(Context context, PatientContext patientContext) {
        // A non-empty server title wins. With no kind of stay, the title is returned even when it
        // is null or empty. Example: Title "" with a ContextID gives the short description.
        if (!StringUtils.isNullOrEmpty(_title) || _contextId == null) {
            return _title;
        }
        return _contextId.getShortDescription(context, patientContext);
    }

    public CharSequence getStartDateText(Context context) {
        // The ISO text is parsed by DateUtil and formatted by the kind of stay; with no kind of
        // stay the result is null.
        return _contextId == null ? null : _contextId.getStartDateString(context, DateUtil.parseIsoDate(_startISO));
    }

    public CharSequence getEndDateText(Context context) {
        return _contextId == null ? null : _contextId.getEndDateString(context, DateUtil.parseIsoDate(_endISO));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(_identifier);
        dest.writeString(_uniqueIdentifier);
        // Written through getNowContextId so that a missing kind of stay becomes a null string.
        dest.writeString(getNowContextId());
        dest.writeString(_title);
        dest.writeString(_locationName);
        dest.writeString(_startISO);
        dest.writeString(_endISO);
        dest.writeInt(_headerIconType);
        dest.writeTypedList(_reasons);
        dest.writeTypedList(_features);
        dest.writeString(_linkSystem);
        ArrayList<String> alertTypes = new ArrayList<>();
        // A missing list is written as an empty one, so a parcelled copy has an empty alert list,
        // not a null one.
        for (IPEAlert.PEAlertType type : _alertTypes == null ? new ArrayList<IPEAlert.PEAlertType>() : _alertTypes) {
            alertTypes.add(type.name());
        }
        dest.writeStringList(alertTypes);
    }

    public static final Creator<NowEncounter> CREATOR = new Creator<NowEncounter>() {
        @Override
        public NowEncounter createFromParcel(Parcel in) {
            return new NowEncounter(in);
        }

        @Override
        public NowEncounter[] newArray(int size) {
            return new NowEncounter[size];
        }
    };
}
