package com.brivitra.patientengagement.core.permissions;

/**
 * Told how the user answered the prominent disclosures shown before a permission request.
 */
public interface IOnProminentDisclosuresCompleted {

    /** The user accepted the disclosures (or none had to be shown): the permissions may be requested. */
    void onCompleted();

    /** The user skipped the disclosures: the permissions are not requested. */
    void onSkipped();

    /** The disclosures will be shown once the activity resumes; the answer comes later. */
    default void onAwaiting() {
    }
}
