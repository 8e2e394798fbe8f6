package com.brivitra.patientengagement.core.images;

import com.brivitra.patientengagement.core.model.IOrganizationInfo;

/**
 * Interface for an image data source that represents a health care provider
 */
public interface IProviderImageDataSource extends ICacheableImageDataSource {

    /**
     * @return The ProviderID that should be associated with the Provider's profile.
     */
    String getProviderID();

    /**
     * @return The organization the provider belongs to
     */
    IOrganizationInfo getOrganization();

    /**
     * @return Whether or not the provider's image should be obtained from the web service populated from blob
     */
    boolean hasImageOnBlob();

    /**
     * @return Whether or not the provider's ProviderID is encrypted
     */
    boolean isProviderIdEncrypted();

    /**
     * Check to see if the passed in ICacheableImageDataSource is the same as this one.
     *
     * @param imageDataSource An ICacheableImageDataSource to compare to
     * @return True if they're the same, false if they aren't
     */
    @Override
    default boolean matchesDataSource(ICacheableImageDataSource imageDataSource) {
        // Provider ID, blob flag and encryption flag must all agree. Organizations are compared
        // only when both are set, so a source without an organization matches the same provider in
        // any organization. This side's provider ID must be non-null.
        return (imageDataSource instanceof IProviderImageDataSource) &&
                this.getProviderID().equals(((IProviderImageDataSource) imageDataSource).getProviderID()) &&
                (this.getOrganization() == null || ((IProviderImageDataSource) imageDataSource).getOrganization() == null ||
                        this.getOrganization().getOrganizationID().equals(((IProviderImageDataSource) imageDataSource).getOrganization().getOrganizationID())) &&
                this.hasImageOnBlob() == ((IProviderImageDataSource) imageDataSource).hasImageOnBlob() &&
                this.isProviderIdEncrypted() == ((IProviderImageDataSource) imageDataSource).isProviderIdEncrypted();
    }
}
