package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.Objects;

/**
 * Organization Context
 *
 * An OrganizationContext holds the identifier of an organization and provides access to the organization's data
 * stored in the ContextProvider.
 *
 * This class is intended for internal use to locate objects in the ContextProvider. Developers should target interfaces such as
 * IPEOrganization, IPEPerson, IPEPatient, and IPEEncounter when desired.
 */
public class OrganizationContext implements Parcelable {

    /**
     * The identifier for the organization associated with this context
     */
    String _orgIdentifier;

    OrganizationContext() {
    }

    OrganizationContext(final String organizationIdentifier) {
        this._orgIdentifier = organizationIdentifier;
    }

    OrganizationContext(final Parcel parcel) {
        this._orgIdentifier = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        parcel.writeString(this._orgIdentifier);
    }

    public static final Creator<OrganizationContext> CREATOR = new Creator<OrganizationContext>() {
        @Override
        public OrganizationContext createFromParcel(final Parcel parcel) {
            return new OrganizationContext(parcel);
        }

        @Override
        public OrganizationContext[] newArray(final int size) {
            return new OrganizationContext[size];
        }
    };

    @Override
    public boolean equals(final Object other) {
        if (other == null || !other.getClass().equals(OrganizationContext.class)) {
            return false;
        }
        return Objects.equals(((OrganizationContext) other)._orgIdentifier, this._orgIdentifier);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this._orgIdentifier);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Access Methods

    /**
     * Gets the organization associated with this context
     *
     * @return The IPEOrganization object, or null if it is not the active organization of the ContextProvider
     */
    public IPEOrganization getOrganization() {
        return ContextProvider.getInstance().findOrganization(this._orgIdentifier);
    }

    /**
     * Gets the users stored for the organization of this context
     *
     * @return A list of IPEUser objects, or null if none are stored
     */
    @SuppressWarnings("unchecked")
    public List<IPEUser> getUsers() {
        final IPEOrganization organization = this.getOrganization();
        if (organization != null) {
            return ContextProvider.getInstance().findUsers(organization);
        }
        return null;
    }
}
