package com.brivitra.patientengagement.core.session;

import com.brivitra.patientengagement.core.utilities.StringUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Tracks all contexts in memory
 *
 * The ContextProvider class is a singleton that can maintain an in-memory representation of all organizations and contexts managed by the application
 *
 * If a piece of data is placed in this provider it can be accessed by any class in the application for that same context
 */
public class ContextProvider {

    /**
     * Reference to the instance of the ContextProvider
     */
    private static final ContextProvider instance = new ContextProvider();

    /**
     * The active organization
     */
    private IPEOrganization organization;

    /**
     * Maps an organization to its users
     */
    private HashMap usersByOrganization = new HashMap<>();

    /**
     * Maps a user to its patients
     */
    private HashMap patientsByUser = new HashMap<>();

    /**
     * Maps a patient to its encounters
     */
    private HashMap encountersByPatient = new HashMap<>();

    /**
     * Singleton constructor
     */
    private ContextProvider() {

    }

    /**
     * Gets a reference to the ContextProvider singleton
     *
     * @return The ContextProvider object
     */
    public static ContextProvider getInstance() {
        // The instance is created once, when the class loads, so this never returns null.
        return ContextProvider.instance;
    }

    /**
     * Static method to get the current theme instance
     * @return The theme associated with the current organization object
     */
    public static IPETheme getCurrentTheme(){
        // Returns null as soon as any step is missing: no active organization, or a context that
        // yields no organization object.
        if (getInstance() == null){
            return null;
        }
        if (getInstance().getOrganizationContext() == null){
            return null;
        }
        if (getInstance().getOrganizationContext().getOrganization() == null){
            return null;
        }
        return getInstance().getOrganizationContext().getOrganization().getTheme();
    }

    /**
     * Clears all stored data for all contexts
     */
    public void clear() {
        // Drops the active organization and every stored list. setOrganization alone leaves the
        // maps as they are.
        this.organization = null;
        this.usersByOrganization.clear();
        this.patientsByUser.clear();
        this.encountersByPatient.clear();
    }

    /**
     * Gets a BedsideContext object that can be used to locate the data associated with an encounter
     *
     * @param organization  The organization containing the user associated with the encounter
     * @param user  The user that has access to the encounter and that is associated with the BedsideContext
     * @param patient   The patient associated with the encounter
     * @param encounter The encounter associated with the context
     * @return The BedsideContext object, or null if any of the organization, user, patient or encounter objects is missing or can't be found
     */
    public BedsideContext createBedsideContext(final IPEOrganization organization, final IPEUser user, final IPEPatient patient, final IPEEncounter encounter) {
        // These checks guard createBedsideContextForEncounterId, which dereferences organization,
        // user and patient without checking them.
        if (organization == null || user == null || patient == null || encounter == null) {
            return null;
        }
        return createBedsideContextForEncounterId(organization, user, patient, encounter.getIdentifier());
    }

    /**
     * Gets a BedsideContext object that can be used to locate the data associated with an encounter
     *
     * @param organization  The organization containing the user associated with the encounter
     * @param user  The user that has access to the encounter and that is associated with the BedsideContext
     * @param patient   The patient associated with the encounter
     * @param encounterId The encounter identifier associated with the context
     * @return The BedsideContext object, or null if any necessary organization, user, patient or encounter can't be found
     */
    public BedsideContext createBedsideContextForEncounterId(final IPEOrganization organization, final IPEUser user, final IPEPatient patient, final String encounterId) {
        // Each level is resolved by identifier against the stored data, and only after the level
        // above was found. The context is built from the stored objects' identifiers. For example,
        // if the user is not in the list stored for the active organization, the result is null
        // even when the patient and encounter exist.
        final IPEOrganization foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            final IPEPerson foundUser = this.findUser(foundOrganization.getIdentifier(), user.getIdentifier());
            if (foundUser != null) {
                final IPEPerson foundPatient = this.findPatient(foundOrganization.getIdentifier(), foundUser.getIdentifier(), patient.getIdentifier());
                if (foundPatient != null) {
                    final IPEEncounter foundEncounter = this.findEncounter(foundOrganization.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier(), encounterId);
                    if (foundEncounter != null) {
                        return new BedsideContext(foundOrganization.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier(), foundEncounter.getIdentifier());
                    }
                }
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Context Methods

    /**
     * Gets an OrganizationContext for the active organization
     *
     * @return the OrganizationContext associated with the active organization, or null if there is no active organization
     */
    public OrganizationContext getOrganizationContext() {
        // A new object is built on every call, so two calls never return the same reference.
        if (this.organization != null) {
            return new OrganizationContext(this.organization.getIdentifier());
        }
        return null;
    }

    /**
     * Gets a PatientContext object that can be used to locate the data associated with the patient and organization passed in
     * @param organization  The organization to which the PatientContext and patient are associated
     * @param user  The user that has access to the patient and that is associated with the PatientContext
     * @param patient   The patient associated with the PatientContext
     * @return  The PatientContext object, or null if any of the necessary organization, user or patient can't be found
     */
    public PatientContext getPatientContext(final IPEOrganization organization, final IPEUser user, final IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }

        IPEOrganization foundOrganization = null;

        // Uses the same top-down lookup as createBedsideContextForEncounterId but stops at the
        // patient. The result holds the stored objects' identifiers.
        foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            final IPEPerson foundUser = this.findUser(foundOrganization.getIdentifier(), user.getIdentifier());
            if (foundUser != null) {
                final IPEPerson foundPatient = this.findPatient(foundOrganization.getIdentifier(), foundUser.getIdentifier(), patient.getIdentifier());
                if (foundPatient != null) {
                    return new PatientContext(foundOrganization.getIdentifier(), foundUser.getIdentifier(), foundPatient.getIdentifier());
                }
            }
        }

        return null;
    }

    /**
     * Gets a UserContext object that can be used to locate the data associated with the organization and user passed in
     * @param organization  The organization to which the UserContext and user are associated
     * @param user  The user that is associated with the UserContext
     * @return  The UserContext object, or null if either the organization or user can't be found
     */
    public UserContext getUserContext(final IPEOrganization organization, final IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }

        IPEOrganization foundOrganization = null;

        // Stops at the user. The result is null unless the user is in the list stored for the
        // active organization.
        foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            final IPEPerson foundUser = this.findUser(foundOrganization.getIdentifier(), user.getIdentifier());
            if (foundUser != null) {
                return new UserContext(foundOrganization.getIdentifier(), foundUser.getIdentifier());
            }
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Access Methods

    /**
     * Finds an encounter for the organization, user and patient identifier pairs passed in
     *
     * @param organizationIdentifier The unique identifier for the organization to search through
     * @param userIdentifier The unique identifier for the user to search through
     * @param patientIdentifier The unique identifier for the patient to search through
     * @param encounterIdentifier The unique identifier for the encounter to search for
     * @return The Encounter object, or null if the Encounter is not found
     */
    IPEEncounter findEncounter(final String organizationIdentifier, final String userIdentifier, final String patientIdentifier, final String encounterIdentifier) {
        // Each find call resolves again from the organization down. findEncounters returns null if
        // any of these three lookups came back null.
        final List encounters = this.findEncounters(this.findOrganization(organizationIdentifier), this.findUser(organizationIdentifier, userIdentifier),
                this.findPatient(organizationIdentifier, userIdentifier, patientIdentifier));
        if (encounters != null) {
            final Iterator encounterObjectsIterator = encounters.iterator();
            while (encounterObjectsIterator.hasNext()) {
                final IPEEncounter foundEncounter = (IPEEncounter)encounterObjectsIterator.next();
                // If identifiers repeat in the list, the first match in list order wins.
                if (StringUtils.areEqual(foundEncounter.getIdentifier(), encounterIdentifier)) {
                    return foundEncounter;
                }
            }
        }
        return null;
    }

    /**
     * Gets encounters associated with the organization, user and patient passed in
     *
     * @param organization  The organization to which the encounters are associated
     * @param user  The user that has access to the encounters
     * @param patient   The patient associated with the encounters
     * @return A List containing Encounter objects, or null if no encounters exist or if the specified organization, user or patient can't be found
     */
    List findEncounters(final IPEOrganization organization, final IPEUser user, final IPEPatient patient) {
        if (organization == null || user == null || patient == null) {
            return null;
        }

        // The map key is the stored patient object returned by findPatient, the same object that
        // setEncountersForPatient used as the key.
        final IPEOrganization foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            if (this.findUser(foundOrganization.getIdentifier(), user.getIdentifier()) != null) {
                final IPEPatient foundPatient = this.findPatient(foundOrganization.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
                if (foundPatient != null) {
                    // Returns the stored list itself, the same object given to
                    // setEncountersForPatient, or null if no list was set for this patient.
                    return (List)this.encountersByPatient.get(foundPatient);
                }
            }
        }

        return null;
    }

    /**
     * Finds the active organization if it has the specified organization identifier
     *
     * @param organizationIdentifier    The unique identifier for the organization being retrieved
     * @return  The Organization object, or null if the active organization doesn't have that identifier
     */
    IPEOrganization findOrganization(final String organizationIdentifier) {
        // Only the single active organization can match. Any other identifier yields null, which
        // makes everything stored under it unreachable.
        if (this.organization != null && StringUtils.areEqual(organizationIdentifier, this.organization.getIdentifier())) {
            return this.organization;
        }
        return null;
    }

    /**
     * Finds a patient for the organization, user and patient identifier pairs passed in
     *
     * @param organizationIdentifier The unique identifier for the organization to search through
     * @param userIdentifier The unique identifier for the user to search through
     * @param patientIdentifier The unique identifier for the patient being retrieved
     * @return The Patient object, or null if the patient is not found
     */
    IPEPatient findPatient(final String organizationIdentifier, final String userIdentifier, final String patientIdentifier) {
        // findPatients null-checks its arguments, so an unknown organization or user ends up here
        // as a null list.
        final List patients = this.findPatients(this.findOrganization(organizationIdentifier), this.findUser(organizationIdentifier, userIdentifier));
        if (patients != null) {
            final Iterator patientObjectsIterator = patients.iterator();
            while (patientObjectsIterator.hasNext()) {
                final IPEPatient foundPatient = (IPEPatient)patientObjectsIterator.next();
                // If patient identifiers repeat, the first match in list order wins.
                if (StringUtils.areEqual(foundPatient.getIdentifier(), patientIdentifier)) {
                    return foundPatient;
                }
            }
        }
        return null;
    }

    /**
     * Gets patients associated with the organization and user pairs passed in
     *
     * @param organization  The organization to which the patients are associated
     * @param user  The user that has access to the patients
     * @return A List containing Patient objects, or null if no patients exist or if the specified organization or user can't be found
     */
    List findPatients(final IPEOrganization organization, final IPEUser user) {
        if (organization == null || user == null) {
            return null;
        }

        final IPEOrganization foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            final IPEUser foundUser = this.findUser(foundOrganization.getIdentifier(), user.getIdentifier());
            if (foundUser != null) {
                // Returns the stored list itself, or null if none was set for this user.
                return (List)this.patientsByUser.get(foundUser);
            }
        }

        return null;
    }

    /**
     * Finds a user with the specified organization and user identifiers if it exists
     *
     * @param organizationIdentifier    The unique identifier of the organization to search through
     * @param userIdentifier   The unique identifier of the user to search for
     * @return  The user object being retrieved, or null if the user can't be found
     */
    IPEUser findUser(final String organizationIdentifier, final String userIdentifier) {
        final IPEOrganization foundOrganization = this.findOrganization(organizationIdentifier);
        // A null userIdentifier never matches.
        if (foundOrganization != null && userIdentifier != null) {
            // A key that maps to null is treated the same as a missing key.
            if (this.usersByOrganization.containsKey(foundOrganization) && this.usersByOrganization.get(foundOrganization) != null) {
                // The list is raw and each element is cast. An element that is not an IPEUser
                // throws ClassCastException here.
                final Iterator userObjectsIterator = ((List)this.usersByOrganization.get(foundOrganization)).iterator();
                while (userObjectsIterator.hasNext()) {
                    final IPEUser foundUser = (IPEUser)userObjectsIterator.next();
                    if (StringUtils.areEqual(foundUser.getIdentifier(), userIdentifier)) {
                        return foundUser;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Gets users associated with the organization passed in
     *
     * @param organization  The organization to which the users are associated
     * @return A List containing User objects, or null if no users exist or if the specified organization can't be found
     */
    List findUsers(final IPEOrganization organization) {
        if (organization == null) {
            return null;
        }

        final IPEOrganization foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            // Returns the stored list itself, or null if none was set.
            return (List)this.usersByOrganization.get(foundOrganization);
        }

        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Data Setter Methods

    /**
     * Sets a list of encounters associated with an organization, user and patient and adds them to the context provider
     *
     * @param organization  The organization containing the user with access to the patient and encounters
     * @param user  The user with access to the patient and encounters
     * @param patient   The patient associated with the encounters
     * @param encounters    The list of encounters to add to the context provider
     */
    public void setEncountersForPatient(final IPEOrganization organization, final IPEUser user, final IPEPatient patient, final List encounters) {
        // The call is silently ignored unless the organization, user and patient are already
        // stored. So setOrganization, setUsersForOrganization and setPatientsForUser must be
        // called first.
        if (organization == null || user == null || patient == null) {
            return;
        }

        if (this.findOrganization(organization.getIdentifier()) != null) {
            if (this.findUser(organization.getIdentifier(), user.getIdentifier()) != null) {
                final IPEPatient foundPatient = this.findPatient(organization.getIdentifier(), user.getIdentifier(), patient.getIdentifier());
                if (foundPatient != null) {
                    // Removing first means a null list clears the entry instead of storing null. A
                    // non-null list replaces the old one and is stored as given.
                    if (this.encountersByPatient.containsKey(foundPatient)) {
                        this.encountersByPatient.remove(foundPatient);
                    }
                    if (encounters != null) {
                        this.encountersByPatient.put(foundPatient, encounters);
                    }
                }
            }
        }
    }

    /**
     * Sets an organization object to be managed by the context provider
     *  @param organization The organization object to be managed by the context provider
     */
    public void setOrganization(final IPEOrganization organization) {
        // The maps are not cleared here. Call clear() to drop data kept for a previous
        // organization.
        this.organization = organization;
    }

    /**
     * Sets a list of patients associated with an organization and user and adds them to the context provider
     *
     * @param organization  The organization associated with the user's patients
     * @param user  The user with access to the patients
     * @param patients   The list of patients to add to the context provider
     */
    public void setPatientsForUser(final IPEOrganization organization, final IPEUser user, final List patients) {
        if (organization == null || user == null) {
            return;
        }

        // Ignored unless the user is already in the list stored by setUsersForOrganization.
        if (this.findOrganization(organization.getIdentifier()) != null) {
            final IPEUser foundUser = this.findUser(organization.getIdentifier(), user.getIdentifier());
            if (foundUser != null) {
                // Removing first means a null list leaves this user with no entry, so findPatients
                // returns null.
                if (this.patientsByUser.containsKey(foundUser)) {
                    this.patientsByUser.remove(foundUser);
                }
                if (patients != null) {
                    this.patientsByUser.put(foundUser, patients);
                }
            }
        }
    }

    /**
     * Sets a list of users associated with an organization and adds it to the context provider
     *
     * @param organization  The organization associated with the users
     * @param users   The list of users to add to the context provider
     */
    public void setUsersForOrganization(final IPEOrganization organization, final List users) {
        if (organization == null) {
            return;
        }

        // Ignored unless this identifier matches the active organization set by setOrganization.
        final IPEOrganization foundOrganization = this.findOrganization(organization.getIdentifier());
        if (foundOrganization != null) {
            // The key is the stored active organization object, not the argument, because findUser
            // and findUsers look up by that object.
            if (this.usersByOrganization.containsKey(foundOrganization)) {
                this.usersByOrganization.remove(foundOrganization);
            }
            if (users != null) {
                this.usersByOrganization.put(foundOrganization, users);
            }
        }
    }
}
