package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.Objects;

/**
 * Encounter Context
 *
 * An EncounterContext is a PatientContext that contains a specific encounter identifier and provides access to encounter data
 *
 * This class is intended for internal use to locate encounter objects in the ContextProvider. Developers should target interfaces such as
 * IPEOrganization, IPEPerson, IPEPatient, and IPEEncounter when desired.
 */
public abstract class EncounterContext extends PatientContext implements Parcelable {
    /**
     * The identifier for the encounter associated with this context
     */
    String encounterIdentifier;

    /**
     * This class is abstract and declares no CREATOR. Concrete subclasses such as BedsideContext
     * supply one.
     */
    EncounterContext() {
        super();
    }

    EncounterContext(final String organizationIdentifier, final String userIdentifier, final String patientIdentifier, final String encounterIdentifier) {
        super(organizationIdentifier, userIdentifier, patientIdentifier);
        this.encounterIdentifier = encounterIdentifier;
    }

    /**
     * Reads the encounter identifier after the parent's fields, matching the write order in
     * writeToParcel. Changing either order breaks unparcelling.
     */
    EncounterContext(final Parcel parcel) {
        super(parcel);
        this.encounterIdentifier = parcel.readString();
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeString(this.encounterIdentifier);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Access Methods

    /**
     * Gets an encounter that is associated with this context
     *
     * @return The IPEEncounter object, or null if it is not included with this context
     */
    public IPEEncounter getEncounter() {
        // Resolved through ContextProvider on every call, so the result follows the provider's
        // current data. It is null when any level is no longer stored.
        final IPEOrganization organization = this.getOrganization();
        final IPEPerson user = this.getUser();
        final IPEPerson patient = this.getPatient();

        if (organization != null && user != null && patient != null) {
            return ContextProvider.getInstance().findEncounter(organization.getIdentifier(), user.getIdentifier(), patient.getIdentifier(), this.encounterIdentifier);
        }
        return null;
    }

    /**
     * Checks whether the encounter for this Encounter Context is the same as that of the one passed in
     *
     * @param encounterContext    The EncounterContext object to compare with
     */
    public boolean isSameEncounter(EncounterContext encounterContext) {

        if (encounterContext == null) {
            return false;
        }

        // Compares identifiers only and does not check the class of the argument.
        return isSamePatient(encounterContext) && StringUtils.areEqual(encounterContext.encounterIdentifier, this.encounterIdentifier);
    }

    @Override
    public int hashCode() {
        // The fourth hash input comes from the provider lookup, not from encounterIdentifier. It
        // is the stored encounter's unique identifier if non-empty, else its identifier, else a
        // fixed empty value when no encounter is found. The hash can therefore change when the
        // provider's data changes.
        String stringForHashing = "";

        if (getEncounter() != null) {
            if (!StringUtils.isNullOrEmpty(getEncounter().getUniqueIdentifier())) {
                stringForHashing = getEncounter().getUniqueIdentifier();
            } else if (!StringUtils.isNullOrEmpty(getEncounter().getIdentifier())) {
                stringForHashing = getEncounter().getIdentifier();
            }
        }

        return Objects.hash(this._userIdentifier, this._orgIdentifier, this._patientIdentifier, stringForHashing);
    }

}
