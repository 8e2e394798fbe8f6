@file:JvmName("OrgResolutionUtilKt")

package com.brivitra.patientengagement.core.utilities

/**
 * Attempts to find an [org ID][orgIdTransform] from a collection of objects, which may contain
 * either the one we want, an affiliate, or none at all.
 *
 * This method will prioritize the search in the following manner:
 * 1. An element whose org ID equals [orgId] (case insensitive) is returned as [FindOrgResult.Exact]
 *    if [websiteName] is omitted or equals the element's website name (case insensitive).
 * 2. Otherwise the first element whose org ID is affiliated with [orgId] and whose website name
 *    equals [websiteName] (case insensitive) is returned as [FindOrgResult.Exact].
 * 3. Otherwise an affiliate match is returned as [FindOrgResult.Affiliate]; a later match whose
 *    org ID contains no "-" replaces an earlier one.
 * 4. If nothing matched, [FindOrgResult.NotFound] is returned.
 *
 * @param orgId The ID to search the collection for; doesn't need to be an exact match
 * @param orgIdTransform Used to extract the Organization id values as [Strings][String] from the collection
 * @param websiteName Optional; used to provide a specific name hint so that the correct element is resolved
 * @param websiteNameTransform Used to extract website names/identifiers from the collection
 * @return The found element and its index wrapped in a [FindOrgResult].
 */
fun <T> List<T>.findOrg(
    orgId: String,
    orgIdTransform: (T) -> String,
    websiteName: String? = null,
    websiteNameTransform: (T) -> String = { "" },
): FindOrgResult<T> {
    var firstAffiliate: FindOrgResult.Affiliate<T>? = null // See step 3
    var firstExactOnNameMatch: FindOrgResult.Exact<T>? = null // See step 2

    this@findOrg.forEachIndexed { index, element ->
        val elementId: String = orgIdTransform(element)
        val elementName: String = websiteNameTransform(element)

        when {
            // Exact org id comparison match (case insensitive)
            elementId.equals(other = orgId, ignoreCase = true) -> {
                // Return exact if a site name was not specified or the names match
                when {
                    // With no website name, the first exact ID match returns at once, even if an
                    // affiliate was recorded earlier.
                    websiteName == null -> return FindOrgResult.Exact(index, element)
                    websiteName.equals(elementName, ignoreCase = true) -> return FindOrgResult.Exact(index, element)
                }
                // An exact ID whose name does not match only competes as an affiliate. A candidate
                // whose ID has no "-" replaces earlier ones, so the last dash-free match wins. If
                // every candidate contains "-", the first one is kept.
                if (firstAffiliate == null || !elementId.contains("-")) {
                    firstAffiliate = FindOrgResult.Affiliate(index, element)
                }
            }

            StringUtils.isAffiliatedOrgId(elementId, orgId) -> {
                // Only the first affiliate whose name matches is kept. Later name matches do not
                // replace it.
                if (firstExactOnNameMatch == null && websiteName != null &&
                    websiteName.equals(elementName, ignoreCase = true)
                ) {
                    firstExactOnNameMatch = FindOrgResult.Exact(index, element)
                }
                if (firstAffiliate == null || !elementId.contains("-")) {
                    firstAffiliate = FindOrgResult.Affiliate(index, element)
                }
            }
        }
    }

    // A name-matched affiliate outranks the plain affiliate candidate. An empty list, or no ID or
    // affiliate match, yields NotFound.
    return firstExactOnNameMatch
        ?: firstAffiliate
        ?: FindOrgResult.NotFound()
}
