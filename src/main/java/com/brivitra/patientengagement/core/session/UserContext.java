package com.brivitra.patientengagement.core.session;

import android.os.Parcel;
import android.os.Parcelable;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.List;
import java.util.Objects;

/**
 * User Context
 *
 * A UserContext is an OrganizationContext that contains a specific user identifier and provides access to user data
 *
 * This class is intended for internal use to locate person objects in the ContextProvider. Developers should target interfaces such as
 * IPEOrganization, IPEPerson, IPEPatient, and IPEEncounter when desired.
 */
public class UserContext extends OrganizationContext implements Parcelable {

    /**
     * The identifier for the user associated with this context
     */
    String _userIdentifier;

    UserContext() {
        super();
    }

    protected UserContext(final String organizationIdentifier, final String userIdentifier) {
        super(organizationIdentifier);
        this._userIdentifier = userIdentifier;
    }

    /**
     * Reads the parent's fields first, then the user identifier, mirroring writeToParcel.
     */
    UserContext(final Parcel parcel) {
        super(parcel);
        this._userIdentifier = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        super.writeToParcel(parcel, flags);

        parcel.writeString(this._userIdentifier);
    }

    public static final Creator<UserContext> CREATOR = new Creator<UserContext>() {
        @Override
        public UserContext createFromParcel(final Parcel parcel) {
            return new UserContext(parcel);
        }

        @Override
        public UserContext[] newArray(final int size) {
            return new UserContext[size];
        }
    };

    /**
     * Two objects are considered equivalent if they are both plain UserContexts with the same user and organization identifiers
     */
    @Override
    public boolean equals(final Object other) {
        if (other == null || !other.getClass().equals(UserContext.class)) {
            return false;
        }
        return isSameUser((UserContext) other);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this._userIdentifier, this._orgIdentifier);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Access Methods

    /**
     * Gets the user associated with this context
     *
     * @return The IPEUser object, or null if it is not stored in the ContextProvider
     */
    public IPEUser getUser() {
        final IPEOrganization organization = this.getOrganization();
        if (organization != null) {
            return ContextProvider.getInstance().findUser(organization.getIdentifier(), this._userIdentifier);
        }
        return null;
    }

    /**
     * Gets the patients the user of this context has access to
     *
     * @return A list of IPEPatient objects, or null if none are stored
     */
    @SuppressWarnings("unchecked")
    public List<IPEPatient> getPatients() {
        final IPEOrganization organization = this.getOrganization();
        final IPEUser user = this.getUser();
        if (organization != null && user != null) {
            return ContextProvider.getInstance().findPatients(organization, user);
        }
        return null;
    }

    /**
     * Gets the people whose records the user of this context has access to (the same list as getPatients)
     *
     * @return A list of IPEPerson objects, or null if none are stored
     */
    @SuppressWarnings("unchecked")
    public List<IPEPerson> getPersonList() {
        return (List<IPEPerson>) (List<?>) this.getPatients();
    }

    /**
     * @return true if the user has access to the record of any patient other than the user's own
     */
    public boolean hasProxySubjects() {
        final List<IPEPatient> patients = this.getPatients();
        final IPEUser user = this.getUser();
        if (patients == null || user == null) {
            return false;
        }
        for (IPEPatient patient : patients) {
            if (user.getPatient() == null || !StringUtils.areEqual(patient.getIdentifier(), user.getPatient().getIdentifier())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the user for this context is the same as that of the one passed in
     *
     * @param userContext The UserContext object to compare with
     * @return true if the user and organization identifiers of both objects are the same, false otherwise
     */
    public boolean isSameUser(final UserContext userContext) {
        if (userContext == null) {
            return false;
        }

        return StringUtils.areEqual(userContext._userIdentifier, this._userIdentifier) &&
                StringUtils.areEqual(userContext._orgIdentifier, this._orgIdentifier);
    }
}
