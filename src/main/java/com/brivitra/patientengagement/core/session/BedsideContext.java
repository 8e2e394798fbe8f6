/*
 * Holds the organization, user, patient and encounter identifiers of one encounter and adds no
 * fields of its own to EncounterContext, so looking up the live objects and parceling both go
 * through the superclasses. ContextProvider creates one only after it has found all four objects
 * in memory. This class adds the Parcelable CREATOR and an equals that compares the four
 * identifiers.
 */
package com.brivitra.patientengagement.core.session;

import android.os.Parcel;

import com.brivitra.patientengagement.core.utilities.StringUtils;

/**
 * Bedside Context
 */
public class BedsideContext extends EncounterContext {
    BedsideContext() {
        super();
    }

    BedsideContext(final String organizationIdentifier, final String userIdentifier, final String patientIdentifier, final String encounterIdentifier) {
        super(organizationIdentifier, userIdentifier, patientIdentifier, encounterIdentifier);
    }

    /**
     * Each superclass constructor reads its own fields in the order writeToParcel wrote them,
     * ending with the patient identifier and then the encounter identifier.
     */
    BedsideContext(final Parcel parcel) {
        super(parcel);
    }

    @Override
    public int describeContents() {
        // Zero marks the parcel as holding no file descriptors; only identifier strings are
        // written.
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        // Writes nothing after the inherited fields, so the Parcel layout stays exactly what the
        // Parcel constructor reads back.
        super.writeToParcel(parcel, flags);
    }

    public static final Creator<BedsideContext> CREATOR = new Creator<BedsideContext>() {
        @Override
        public BedsideContext createFromParcel(final Parcel parcel) {
            return new BedsideContext(parcel);
        }

        @Override
        public BedsideContext[] newArray(final int size) {
            return new BedsideContext[size];
        }
    };

    /**
     * Returns true if the objects are equivalent or false if they aren't
     *
     * Two objects are considered equivalent if all of their user, organization, patient and encounter identifiers are equal
     */
    @SuppressWarnings("SimplifiableIfStatement")
    @Override
    public boolean equals(final Object other) {
        if (other == null) {
            return false;
        }

        // Matches the exact class, so a PatientContext or a subclass carrying the same four
        // identifiers is never equal to this object.
        if (other.getClass().equals(BedsideContext.class)) {
            final BedsideContext otherBedsideContext = (BedsideContext)other;
            return StringUtils.areEqual(otherBedsideContext._userIdentifier, this._userIdentifier) &&
                    StringUtils.areEqual(otherBedsideContext._orgIdentifier, this._orgIdentifier) &&
                    StringUtils.areEqual(otherBedsideContext._patientIdentifier, this._patientIdentifier) &&
                    StringUtils.areEqual(otherBedsideContext.encounterIdentifier, this.encounterIdentifier);
        }
        else {
            return false;
        }
    }
}
