package com.brivitra.patientengagement.core.model;

import java.util.Date;

/**
 * Information about an organization that a piece of data comes from (the local one or a linked
 * external one).
 */
public interface IOrganizationInfo {
    String getOrganizationID();

    String getOrganizationName();

    /**
     * @return true if the organization is represented externally rather than locally
     */
    boolean isExternal();

    String getLogoUrl();

    String getPayerName();

    byte[] getPayerLogoData();

    int getOrganizationLinkType();

    int getLinkStatus();

    Date getLastRefreshDate();
}
