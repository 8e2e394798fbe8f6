/*
 * Builds the linked-accounts feed card from the user's favorited organizations and from every
 * subject's active and failed links, merging links for the same location into one
 * LinkedAccountItem. build seeds the list with favorites unless the app is branded, merges active
 * links, sorts, and then merges failed links, so items created only by failed links end up after
 * the sorted part. Each Payvider organization also gets a second, payer-flagged item beside its
 * regular one. A card is returned only if an authentication API exists, the app is not
 * self-submitted, the first subject has an account id, and at least one item results.
 */
package com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts

import android.content.Context
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.Subject

class LinkedAccountsGroup() : FeedCardType() {

    /**
     * Items in display order as produced by build; the list stays empty for a card made with the
     * no-argument constructor.
     */
    var organizations: List<LinkedAccountItem> = listOf()
        private set

    constructor(orgList: List<LinkedAccountItem>) : this() {
        organizations = orgList
    }

    override fun getViewHolderLayoutId(): Int = R.layout.wp_hmp_linked_accounts_group

    override fun shouldShowSideBar(): Boolean {
        return false
    }

    companion object LinkedAccountsFactory {
        fun build(context: Context, subjects: List<Subject>): LinkedAccountsGroup? {
            val myChartRefAPI = getAuthenticationAPI() ?: return null
            val applicationAPI = getApplicationAPI()
            // A self-submitted app skips the whole build and reaches the final null.
            if (applicationAPI == null || !applicationAPI.isSelfSubmittedApp) {
                val subject = subjects.firstOrNull()
                // Only the first subject's account id is checked here, yet the links of every
                // subject are merged below.
                val subjectId = subject?.accountId ?: return null

                val favoriteOrgs = myChartRefAPI.getFavoritedOrgs()
                val userContext = ContextProvider.getInstance().organizationContext
                val currentOrgId: String? = userContext?.organization?.identifier
                val isBrandedApp = getApplicationAPI()?.isBrandedApp == true
                // In a branded app, favorited orgs are left out, so only orgs from active or failed
                // links appear.
                val linkedAccounts: ArrayList<LinkedAccountItem> = if (isBrandedApp) {
                    arrayListOf<LinkedAccountItem>()
                } else {
                    // Leaves out the favorite that is the current organization; when there is no
                    // organization context, currentOrgId is null and every favorite is kept.
                    ArrayList(favoriteOrgs.map(fun(fo: IPEPhonebookEntry): LinkedAccountItem? {
                        if (fo.getId() != currentOrgId)
                            return LinkedAccountItem(fo, context)
                        else
                            return null
                    }).filterNotNull())
                }

                for (subjectAccount in subjects) {
                    subjectAccount.linkedAccounts?.activeLinks?.forEach { activeLink ->
                        var linkedAccountItem: LinkedAccountItem?
                        var encounterStatusIndex = indexOfOrganization(activeLink.organization, linkedAccounts, false)
                        if (encounterStatusIndex != -1) {
                            linkedAccountItem = linkedAccounts[encounterStatusIndex]
                            linkedAccountItem.applyActiveLink(activeLink, subjectAccount.accountId)
                        } else {
                            linkedAccounts.add(LinkedAccountItem(activeLink, subjectAccount.accountId))
                            encounterStatusIndex = linkedAccounts.size - 1
                            linkedAccountItem = linkedAccounts[encounterStatusIndex]
                        }
                        // Payvider organizations also get a separate payer entry
                        if (activeLink.organization.isPayvider) {
                            // The payer item is looked up separately through the payer flag. On
                            // first sight it is duplicated from the regular item that was just
                            // merged or created, so it carries that item's merged fields.
                            val subscriptionStatusIndex = indexOfOrganization(activeLink.organization, linkedAccounts, true)
                            if (subscriptionStatusIndex != -1) {
                                linkedAccounts[subscriptionStatusIndex].apply {
                                    applyActiveLink(activeLink, subjectAccount.accountId)
                                }
                            } else {
                                linkedAccounts.add(linkedAccountItem!!.duplicateAsPayer())
                            }
                        }
                    }
                }

                if (linkedAccounts.size > 1) {
                    // The comparator gets a copy of the list, so each item's position before
                    // sorting stays fixed while sortWith reorders the list itself.
                    linkedAccounts.sortWith(LinkedAccountOrderComparator(favoriteOrgs, ArrayList(linkedAccounts)))
                }

                for (subjectAccount in subjects) {
                    subjectAccount.linkedAccounts?.failedLinks?.forEach { failedLink ->
                        var linkedAccountItem: LinkedAccountItem?
                        var index = indexOfOrganization(failedLink.organization, linkedAccounts, false)
                        if (index != -1) {
                            linkedAccountItem = linkedAccounts[index]
                            linkedAccountItem.applyFailedLink(context, failedLink, subjectAccount.accountId)
                        } else {
                            linkedAccounts.add(LinkedAccountItem(context, failedLink, subjectAccount.accountId))
                            index = linkedAccounts.size - 1
                            linkedAccountItem = linkedAccounts[index]
                        }
                        if (failedLink.organization.isPayvider) {
                            val payerIndex = indexOfOrganization(failedLink.organization, linkedAccounts, true)
                            if (payerIndex != -1) {
                                linkedAccounts[payerIndex].apply {
                                    applyFailedLink(context, failedLink, subjectAccount.accountId)
                                }
                            } else {
                                linkedAccounts.add(linkedAccountItem!!.duplicateAsPayer())
                            }
                        }
                    }
                }

                if (linkedAccounts.isNotEmpty()) {
                    return LinkedAccountsGroup(linkedAccounts)
                }
            }
            return null
        }

        /**
         * Matches orgKey against the link's ceLocationId and also checks the payer flag, so a
         * regular item and its payer copy for the same location are found independently; returns
         * the first match, or -1.
         */
        private fun indexOfOrganization(organization: LinkedOrganization, linkedAccounts: List<LinkedAccountItem>, isPayer: Boolean): Int {
            linkedAccounts.forEachIndexed { index, linkedAccount ->
                val orgKey = linkedAccount.orgKey;
                if (orgKey == organization.ceLocationId && linkedAccount.isPayviderPayer == isPayer) {
                    return index
                }
            }
            return -1
        }

        // Favorited orgs first (in favorite order, those without a linked organization after them), then the rest in list order
        private class LinkedAccountOrderComparator(val favoritedOrgs: List<IPEPhonebookEntry>, val linkedAccounts: ArrayList<LinkedAccountItem>) : Comparator<LinkedAccountItem> {
            /**
             * Each item gets a rank: its favorites position, plus 1000 if it has no linked
             * organization, or its pre-sort position plus 10000 if it is not a favorite. Example:
             * with favorites [A, B], a linked B ranks 1, an unlinked A ranks 1000 and a
             * non-favorite at position 3 ranks 10003, giving B, A, then that item.
             */
            override fun compare(og1: LinkedAccountItem, og2: LinkedAccountItem): Int {
                var ret1 = favoritedOrgs.indexOfFirst { fo -> fo.getId() == og1.identifier };
                var def = linkedAccounts.indexOf(og1);
                if (ret1 != -1) {
                    if (og1.linkedOrganization == null) {
                        ret1 += 1000
                    }
                } else {
                    ret1 = def + 10000
                }

                var ret2 = favoritedOrgs.indexOfFirst { fo -> fo.getId() == og2.identifier };
                def = linkedAccounts.indexOf(og2);
                if (ret2 != -1) {
                    if (og2.linkedOrganization == null) {
                        ret2 += 1000
                    }
                } else {
                    ret2 = def + 10000
                }

                return ret1.compareTo(ret2)
            }
        }
    }
}
