package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;
import java.util.Objects;

/**
 * Patient Context
 *
 * A PatientContext is a UserContext that contains a specific patient identifier and provides access to patient data
 *
 * This class is intended for internal use to locate person objects in the ContextProvider. Developers should target interfaces such as
 * IPEOrganization, IPEPerson, IPEPatient, and IPEEncounter when desired.
 */
public class PatientContext extends UserContext implements Parcelable {

    /**
     * The identifier for the patient associated with this context
     */
    String _patientIdentifier;

    /**
     * The constructors pass through to the parent and store the patient identifier as given,
     * including null.
     */
    PatientContext() {
        super();
    }

    protected PatientContext(final String organizationIdentifier, final String userIdentifier, final String patientIdentifier) {
        super(organizationIdentifier, userIdentifier);
        this._patientIdentifier = patientIdentifier;
    }

    /**
     * Order matters: the parent's fields are read first, then the patient identifier, mirroring
     * writeToParcel.
     */
    PatientContext(final Parcel parcel) {
        super(parcel);
        this._patientIdentifier = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeString(this._patientIdentifier);
    }

    /**
     * Rebuilds a plain PatientContext. Subclasses declare their own CREATOR so they come back as
     * their own type.
     */
    public static final Creator<PatientContext> CREATOR = new Creator<PatientContext>() {
        @Override
        public PatientContext createFromParcel(final Parcel parcel) {
            return new PatientContext(parcel);
        }

        @Override
        public PatientContext[] newArray(final int size) {
            return new PatientContext[size];
        }
    };

    /**
     * Returns true if the objects are equivalent or false if they aren't
     *
     * Two objects are considered equivalent if all of their user, organization and patient identifiers are equal
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }

        // This is an exact class match, so a subclass instance such as BedsideContext never equals
        // a PatientContext, even with the same three identifiers. Use isSamePatient to ignore the
        // class.
        if (other.getClass().equals(getClass())) {
            return isSamePatient((PatientContext)other);
        }
        else {
            return false;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Access Methods

    /**
     * Gets a list of encounters associated with the organization, user and patient of this context
     *
     * @return A collection containing IPEEncounter objects, or null if no encounters exist
     */
    public List<IPEEncounter> getEncounters() {
        // Returns the provider's stored list itself. It is null if the organization, user or
        // patient is no longer stored, or if no list was set.
        final IPEOrganization organization = this.getOrganization();
        final IPEUser user = this.getUser();
        final IPEPatient patient = this.getPatient();

        if (organization != null && user != null && patient != null) {
            return ContextProvider.getInstance().findEncounters(organization, user, patient);
        }
        return null;
    }

    /**
     * Gets a patient that is associated with this context
     *
     * @return The IPEPatient object, or null if it is not included with this context
     */
    public IPEPatient getPatient() {
        final IPEOrganization organization = this.getOrganization();
        final IPEPerson user = this.getUser();

        if (organization != null && user != null) {
            // Looked up on every call, so the result follows the provider's current state.
            return ContextProvider.getInstance().findPatient(organization.getIdentifier(), user.getIdentifier(), this._patientIdentifier);
        }
        return null;
    }

    @Override
    public int hashCode() {
        // Uses the same three identifiers as isSamePatient, so contexts that compare equal also
        // hash equally.
        return Objects.hash(this._userIdentifier, this._orgIdentifier, this._patientIdentifier);
    }

    public boolean isPatientProxy() {
        // Counts as a proxy when there is no user or the user has no patient of its own. Otherwise
        // the two patients are compared by reference, so a different object with the same
        // identifier also counts as a proxy.
        if (getUser() == null) {
            return true;
        } else {
            if (getUser().getPatient() == null) {
                return true;
            } else {
                return getUser().getPatient() != getPatient();
            }
        }
    }

    /**
     * Checks whether the patient for this Patient Context is the same as that of the one passed in
     *
     * @param patientContext    The patientContext object to compare with
     * @return true if the user, organization and patient identifiers for both objects are the same, false otherwise
     */
    public boolean isSamePatient(final PatientContext patientContext) {
        if (patientContext == null) {
            return false;
        }

        return StringUtils.areEqual(patientContext._userIdentifier, this._userIdentifier) &&
                StringUtils.areEqual(patientContext._orgIdentifier, this._orgIdentifier) &&
                StringUtils.areEqual(patientContext._patientIdentifier, this._patientIdentifier);
    }

}
