package com.brivitra.patientengagement.core.deeplink;

/**
 * A screen that can be launched in the context of a remote (linked) organization.
 */
public interface IRemoteOrganizationSupport {

    /**
     * @return true if the screen supports being launched for a remote organization
     */
    boolean supportsH2GLaunchContext();

    /**
     * @return true if the screen shows remote organization content itself rather than in the remote organization's context
     */
    default boolean launchesH2GContextLocally() {
        return false;
    }
}
