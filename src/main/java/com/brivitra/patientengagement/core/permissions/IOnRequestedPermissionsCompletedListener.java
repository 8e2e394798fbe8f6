package com.brivitra.patientengagement.core.permissions;

/**
 * Told when a host app that handles permission requests itself has finished them.
 */
public interface IOnRequestedPermissionsCompletedListener extends IOnProminentDisclosuresCompleted {

    @Override
    default void onSkipped() {
    }
}
