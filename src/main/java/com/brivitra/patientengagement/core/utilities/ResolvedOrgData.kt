package com.brivitra.patientengagement.core.utilities

/**
 * Immutable Data Wrapper of [resolvedElement] in an entire collection
 * based on its [source].
 *
 * @property resolvedElement Item within the collection of the [T][Element] type
 * @property index Index of the found element in its initial collection
 * @property source Source of the found Item within its initial collection
 */
data class ResolvedOrgData<out Element>(
    val resolvedElement: Element,
    val index: Int,
    val source: OrgSource,
)
