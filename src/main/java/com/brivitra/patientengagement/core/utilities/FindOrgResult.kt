package com.brivitra.patientengagement.core.utilities

/**
 * Represents the result of finding an organization within a collection.
 *
 * The FindOrgResult sealed class represents different outcomes when attempting to locate an
 * organization within a list, having different results depending on whether the correct
 * organization is identified, similar organization is identified, or no match is resolved.
 *
 */
sealed class FindOrgResult<T> {
    /**
     * Indicates that the requested organization was found and the org id in the collection exactly matched.
     *
     * @property index Index of the found element in the list.
     * @property result Found element in the list.
     */
    data class Exact<T>(val index: Int, val result: T) : FindOrgResult<T>()

    /**
     * Indicates that the requested organization was found but the org id in the collection did not exactly match.
     *
     * @property index Index of the found element in the list.
     * @property result Found element in the list.
     */
    data class Affiliate<T>(val index: Int, val result: T) : FindOrgResult<T>()

    /**
     * Indicates that the requested organization was not found in the list.
     */
    class NotFound<T> : FindOrgResult<T>()
}
