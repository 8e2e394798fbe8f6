package com.brivitra.patientengagement.core.utilities

/**
 * How an organization was found in a collection (see [FindOrgResult]).
 */
enum class OrgSource {
    Exact,
    Affiliate,
}
