package com.brivitra.patientengagement.core.mychartweb;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.model.PEOrganizationInfo;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.PatientContext;
import com.brivitra.patientengagement.core.session.UserContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Args for a {@link MyChartWebViewFragment}.
 */

public class MyChartWebArgs implements Parcelable {

    /**
     * Not set by any constructor, only through setDeeplink, but it is still carried through the
     * parcel.
     */
    private String deeplink = null;
    private final UserContext userContext;
    private final PatientContext patientContext;
    private final EncounterContext encounterContext;
    private final String contentUrl;
    private final List<Parameter> parameters;
    private final PEOrganizationInfo organizationInfo;

    /**
     * Constructs a new instance of a MyChartWebArgs
     *
     * @param userContext    user context to be passed through
     * @param patientContext patient context to be passed through (Can be null is user is a
     *                       patient)
     * @param contentUrl     url of mychart page to be loaded
     * @param parameters     additional query parameters to be added to url, should not contain any
     *                       parameters that can be inferred from any other parameter
     */
    public MyChartWebArgs(@NonNull UserContext userContext,
                          @Nullable PatientContext patientContext,
                          @NonNull String contentUrl,
                          @Nullable List<Parameter> parameters) {
        this(userContext, patientContext, null, contentUrl, parameters, new PEOrganizationInfo());
    }

    /**
     * Constructs a new instance of a MyChartWebArgs
     *
     * @param userContext      user context to be passed through
     * @param patientContext   patient context to be passed through (Can be null is user is a
     *                         patient)
     * @param encounterContext encounter context to be passed through
     * @param contentUrl       url of mychart page to be loaded
     * @param parameters       additional query parameters to be added to url, should not contain
     *                         any parameters that can be inferred from any other parameter
     */
    public MyChartWebArgs(UserContext userContext,
                          @Nullable PatientContext patientContext,
                          EncounterContext encounterContext,
                          @NonNull String contentUrl,
                          @Nullable List<Parameter> parameters) {
        this(userContext, patientContext, encounterContext, contentUrl, parameters, new PEOrganizationInfo());
    }

    /**
     * Constructs a new instance of a MyChartWebArgs for the given organization, without an
     * encounter
     */
    public MyChartWebArgs(@NonNull UserContext userContext,
                          @Nullable PatientContext patientContext,
                          @NonNull String contentUrl,
                          @Nullable List<Parameter> parameters,
                          @Nullable PEOrganizationInfo orgInfo) {
        this(userContext, patientContext, null, contentUrl, parameters, orgInfo);
    }

    /**
     * Constructs a new instance of a MyChartWebArgs
     *
     * @param userContext      user context to be passed through
     * @param patientContext   patient context to be passed through (Can be null is user is a
     *                         patient)
     * @param encounterContext encounter context to be passed through
     * @param contentUrl       url of mychart page to be loaded
     * @param parameters       additional query parameters to be added to url, should not contain
     *                         any parameters that can be inferred from any other parameter
     * @param orgInfo          PEOrganizationInfo
     */
    public MyChartWebArgs(@NonNull UserContext userContext,
                          @Nullable PatientContext patientContext,
                          @Nullable EncounterContext encounterContext,
                          @NonNull String contentUrl,
                          @Nullable List<Parameter> parameters,
                          @Nullable PEOrganizationInfo orgInfo) {
        this.userContext = userContext;
        // When no patient is given and the user is itself a PatientContext, the user is reused as
        // the patient.
        if (patientContext != null) {
            this.patientContext = patientContext;
        } else if (userContext instanceof PatientContext) {
            this.patientContext = (PatientContext) userContext;
        } else {
            this.patientContext = null;
        }

        // This must run after patientContext is resolved, because the encounter falls back to that
        // resolved patient when the patient is also an EncounterContext.
        if (encounterContext != null) {
            this.encounterContext = encounterContext;
        } else if (this.patientContext instanceof EncounterContext) {
            this.encounterContext = (EncounterContext) this.patientContext;
        } else {
            this.encounterContext = null;
        }
        this.contentUrl = contentUrl;
        // A supplied list is kept as-is, not copied. addParameter therefore adds to the caller's
        // list, which must be mutable.
        this.parameters = parameters != null ? parameters : new ArrayList<Parameter>();
        this.organizationInfo = orgInfo;
    }

    /**
     * Mutates the list shared with the caller when one was passed in.
     */
    void addParameter(Parameter parameter) {
        this.parameters.add(parameter);
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public PEOrganizationInfo getOrganizationInfo() {
        return organizationInfo;
    }

    public String getDeeplink() {
        return deeplink;
    }

    public List<Parameter> getParameters() {
        return parameters;
    }

    public PatientContext getPatientContext() {
        return patientContext;
    }

    /**
     * Returns the patient when one is known, otherwise the logged-in user.
     */
    public IPEPerson getPerson() {
        if (patientContext != null && patientContext.getPatient() != null) {
            return patientContext.getPatient();
        } else {
            return userContext.getUser();
        }
    }

    public UserContext getUserContext() {
        return userContext;
    }

    public void setDeeplink(String deeplink) {
        this.deeplink = deeplink;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the read order in MyChartWebArgs(Parcel). Reordering
        // either side corrupts every field after the change.
        dest.writeParcelable(userContext, flags);
        dest.writeParcelable(patientContext, flags);
        dest.writeParcelable(encounterContext, flags);
        dest.writeString(contentUrl);
        dest.writeString(deeplink);
        dest.writeTypedList(parameters);
        dest.writeParcelable(organizationInfo, flags);
    }

    private MyChartWebArgs(Parcel in) {
        userContext = in.readParcelable(UserContext.class.getClassLoader());
        patientContext = in.readParcelable(PatientContext.class.getClassLoader());
        encounterContext = in.readParcelable(EncounterContext.class.getClassLoader());
        contentUrl = in.readString();
        deeplink = in.readString();
        List<Parameter> readParameters = new ArrayList<Parameter>();
        in.readTypedList(readParameters, Parameter.CREATOR);
        // An empty read yields a fresh ArrayList either way, so addParameter always has a mutable
        // list.
        if (!readParameters.isEmpty()) {
            parameters = readParameters;
        }
        else {
            parameters = new ArrayList<Parameter>();
        }
        // Unlike the public constructors, this can leave organizationInfo null if null was
        // written.
        organizationInfo = in.readParcelable(PEOrganizationInfo.class.getClassLoader());
    }

    public static final Parcelable.Creator<MyChartWebArgs> CREATOR = new Parcelable.Creator<MyChartWebArgs>() {

        @Override
        public MyChartWebArgs createFromParcel(Parcel in) {
            return new MyChartWebArgs(in);
        }

        @Override
        public MyChartWebArgs[] newArray(int size) {
            return new MyChartWebArgs[size];
        }
    };

    public EncounterContext getEncounterContext() {
        return this.encounterContext;
    }
}
