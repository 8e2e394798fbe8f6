/*
 * Models one entry in the linked-accounts feed card: an organization the user can switch to. An
 * entry is built from a favorited phonebook entry, an active link or a failed link, and later
 * links for the same organization are merged into it. The link constructors delegate to the
 * organization constructor, which resolves the phonebook identifier through resolveIdentifier.
 * applyActiveLink and applyFailedLink fill only missing fields through mergeOrganization and then
 * set the status flags. Those flags, together with organizationId, identifier and the sign-up
 * flags, decide what secondaryAction and getActionIdentifier return, while updateLabels sets the
 * label those actions carry.
 */
package com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts

import android.content.Context
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IH2GManageMyAccountComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.auxiliary.BrandingHelper
import com.brivitra.patientengagement.homepage.content.viewholders.viewpager.PagerFeedCell
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action

class LinkedAccountItem : PagerFeedCell.PagerItem, FeedActionButtonsControl.ActionButtons {

    companion object LinkedAccountKeyResolver {
        // Finds the phonebook identifier of the organization, matching by HSI first and then by key
        fun resolveIdentifier(org: LinkedOrganization): String? {
            getMyChartRefAPI()?.let {
                it.getOrganizations()?.let { orgs ->
                    val target: IPEPhonebookEntry? = if (org.ceLocationHSI.isNullOrBlank() == false) {
                        val targetByHSI = orgs.firstOrNull { fo -> fo.getHsi() == org.ceLocationHSI }
                        if (targetByHSI == null && org.ceLocationId.isNullOrBlank() == false) {
                            orgs.firstOrNull { fo -> fo.getEpicOrganizationKey() == org.ceLocationId }
                        } else {
                            targetByHSI
                        }
                    } else if (org.ceLocationId.isNullOrBlank() == false) {
                        orgs.firstOrNull { fo -> fo.getEpicOrganizationKey() == org.ceLocationId }
                    } else {
                        null
                    }
                    target?.let {
                        return target.getId()
                    }
                }
            }
            return null
        }
    }

    /**
     * Set from the link's hasAlerts; applyActiveLink only ever raises it, so one alerting link
     * keeps it true across merges.
     */
    var isActive: Boolean = false
        private set
    var isFailed: Boolean = false
        private set
    /**
     * Account ids of the subjects whose links were merged into this item; mergeOrganization adds
     * each id only once, and updateLabels reads the list.
     */
    var subjectIds: ArrayList<String> = arrayListOf()
        private set
    /**
     * Phonebook id, taken directly from a favorite entry or resolved by resolveIdentifier for
     * link-based items; resolveSignUp and the group's sort comparator match on it.
     */
    var identifier: String? = null
        private set
    /**
     * The group's indexOfOrganization compares this against a link's ceLocationId to find an
     * existing item for that location.
     */
    var orgKey: String? = null
        private set
    private var orgCode: String? = null
    /**
     * Set only for link-based items; a non-blank value on an item that has not failed makes
     * secondaryAction a home redirect.
     */
    private var organizationId: String? = null
    private var displayName: String
    private var logoutEnabled: Boolean = false
    private var logoutLabel: String? = null
    private var secondaryLabel: String? = null
    private var signUpLabel: String? = null
    var imageUrl: String? = null
        private set
    var detailText: String? = null
        private set
    var linkedOrganization: LinkedOrganization? = null
        private set
    private var canSignUp: Boolean = false
    private var signUpRequired: Boolean = false
    /**
     * Marks the copy made by duplicateAsPayer, keeping it apart from the regular item in lookups,
     * and is passed as a query value in the home redirect.
     */
    var isPayviderPayer: Boolean = false
        private set

    override var primaryAction: Action? = null
        private set
    override var tertiaryAction: Action? = null
        private set

    /**
     * Branches are tried in order, so a non-failed item with an organizationId always redirects
     * home. A failed item with canSignUp gets sign-up; with only signUpRequired it gets the
     * community redirect when the component reports linked accounts, and null otherwise. Every
     * other case reaches the logout branch, which needs a non-blank identifier and logoutEnabled,
     * and only the favorite constructor sets logoutEnabled.
     */
    override val secondaryAction: Action? get() {
        if (organizationId?.isBlank() == false && !isFailed) {
            return Action("epichttp://home?isPayviderPayer=${isPayviderPayer}", secondaryLabel, Action.ActionUriType.REDIRECT)
        } else if (isFailed && canSignUp) {
            return Action("epichttp://gotosignup", signUpLabel, Action.ActionUriType.REDIRECT)
        } else if (isFailed && signUpRequired) {
            ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HappyTogether, IH2GManageMyAccountComponentAPI::class.java)?.let {
                if (it.hasLinkedAccounts()) {
                    return Action("epichttp://communitylinked", signUpLabel, Action.ActionUriType.REDIRECT)
                }
            }
        } else {
            if (identifier?.isBlank() == false && logoutEnabled) {
                return Action("epichttp://logout", logoutLabel, Action.ActionUriType.REDIRECT)
            }
        }
        return null
    }

    /**
     * Follows the same order as secondaryAction. Example: a failed item with canSignUp false and
     * signUpRequired true returns null even when its identifier is set.
     */
    fun getActionIdentifier(): String? {
        if (organizationId?.isBlank() == false && !isFailed) {
            return organizationId
        } else if (isFailed && !canSignUp && signUpRequired) {
            return null
        } else if (identifier?.isBlank() == false) {
            return identifier
        }
        return null
    }

    fun getDisplayName(): String {
        linkedOrganization?.let {
            // Payer-facing items (payer copies or payer-only organizations) show the payer
            // coverage name only when the organization has both a payer name and a logo; otherwise
            // displayName is used.
            val name = if ((isPayviderPayer || it.isPayerOnly) && it.hasPayerNameAndLogo()) it.payerCvgName!! else displayName
            if (name != null) {
                return name
            }
        }

        return displayName
    }

    fun isPayerAccount(): Boolean {
        return linkedOrganization?.isPayerOnly == true || isPayviderPayer;
    }

    fun hasSignUpAction(): Boolean {
        return canSignUp || signUpRequired
    }

    /**
     * A favorite-based item has no linked organization and no organizationId, so until a link is
     * merged into it, secondaryAction can only offer logout, labeled with the go-to-login string.
     */
    constructor(favoriteOrg: IPEPhonebookEntry, context: Context) {
        identifier = favoriteOrg.getId();
        orgKey = favoriteOrg.getEpicOrganizationKey();
        orgCode = favoriteOrg.getHsi();
        organizationId = null
        displayName = favoriteOrg.getMyChartBrandName()
        logoutEnabled = true
        logoutLabel = context.resources.getString(R.string.wp_switch_accounts_go_to_login)
        secondaryLabel = null
        isActive = false;
        detailText = favoriteOrg.getTitle();
        isFailed = false;
    }

    /**
     * Shared base for link-based items; isActive and isFailed keep their false defaults until a
     * delegating constructor sets them. A null subjectId leaves subjectIds empty, which makes
     * updateLabels set an empty label.
     */
    constructor(organization: LinkedOrganization, subjectId: String?) {
        linkedOrganization = organization
        orgKey = organization.ceLocationId
        orgCode = organization.ceLocationHSI
        organizationId = organization.getOrganizationID()
        displayName = organization.getOrganizationName()
        imageUrl = organization.getImageURL()
        if (subjectId != null) {
            subjectIds.add(subjectId)
        }
        identifier = LinkedAccountKeyResolver.resolveIdentifier(organization)
    }

    constructor(activeLink: ActiveLink, subjectId: String?) : this(activeLink.organization, subjectId) {
        isActive = activeLink.hasAlerts
        isFailed = false
    }

    /**
     * Marks the item failed and then runs resolveSignUp, which relies on the identifier already
     * resolved by the delegated constructor.
     */
    constructor(context: Context, failedLink: FailedLink, subjectId: String?) : this(failedLink.organization, subjectId) {
        isActive = false
        isFailed = true

        resolveSignUp(context, failedLink)
    }

    /**
     * Requires copy.linkedOrganization to be non-null because it is passed with !!; the
     * assignments that follow then overwrite what the delegated constructor derived, including the
     * resolved identifier.
     */
    constructor(copy: LinkedAccountItem) : this(copy.linkedOrganization!!, null) {
        orgKey = copy.orgKey
        identifier = copy.identifier
        orgCode = copy.orgCode
        organizationId = copy.organizationId
        displayName = copy.displayName
        logoutLabel = copy.logoutLabel
        secondaryLabel = copy.secondaryLabel
        signUpLabel = copy.signUpLabel
        isActive = copy.isActive
        imageUrl = copy.imageUrl
        detailText = copy.detailText
        subjectIds = copy.subjectIds
        isFailed = copy.isFailed
        canSignUp = copy.canSignUp
        signUpRequired = copy.signUpRequired
        isPayviderPayer = copy.isPayviderPayer
    }

    /**
     * signUpRequired mirrors the link's isSignupAllowed. canSignUp can only become true when that
     * flag is set and some organization whose id equals identifier can launch the sign-up
     * workflow. It is reset to false first, so a repeated call through applyFailedLink does not
     * keep a stale true.
     */
    private fun resolveSignUp(context: Context, failedLink: FailedLink) {
        signUpLabel = context.resources.getString(R.string.wp_switch_accounts_go_to_sign_up)
        signUpRequired = failedLink.isSignupAllowed
        if (!signUpRequired) {
            canSignUp = false;
            return;
        }

        canSignUp = false;

        ComponentAPIProvider.getSharedInstance().getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)?.let { mychartRef ->
            mychartRef.getOrganizations()?.let { organizations ->
                val target = organizations.firstOrNull { fo -> fo.getId() == identifier }
                if (target != null && mychartRef.canLaunchSignUpWorkflow(target)) {
                    canSignUp = true
                }
            }
        }
    }

    /**
     * Fills only fields that are still null, so the first link applied supplies the keys, ids,
     * image and organization. displayName is always replaced by the latest organization's name.
     */
    private fun mergeOrganization(organization: LinkedOrganization, subjectId: String?) {
        if (imageUrl == null) {
            imageUrl = organization.getImageURL()
        }
        if (orgKey == null) {
            orgKey = organization.ceLocationId
        }
        if (orgCode == null) {
            orgCode = organization.ceLocationHSI
        }
        if (organizationId == null) {
            organizationId = organization.getOrganizationID()
        }
        if (linkedOrganization == null) {
            linkedOrganization = organization
        }
        if (subjectId != null && subjectIds.contains(subjectId) == false) {
            subjectIds.add(subjectId)
        }
        displayName = organization.getOrganizationName()
    }

    /**
     * The copy keeps every copied field but carries the payer flag, so an indexOfOrganization
     * lookup with isPayer true finds the copy and not the original.
     */
    fun duplicateAsPayer(): LinkedAccountItem {
        val ret = LinkedAccountItem(this)
        ret.isPayviderPayer = true;
        return ret;
    }

    /**
     * With no subjects the label is empty. Otherwise it defaults to the self-account label and
     * switches to the subject-account label in two cases: the current user is among the subjects
     * but is not the user of the current organization context, or that context user is not among
     * the subjects.
     */
    fun updateLabels(context: Context, currentUser: IPEPerson?) {
        if (subjectIds.isEmpty()) {
            secondaryLabel = ""
            return
        }
        val userOrgContext = BrandingHelper.getCurrentUserContext()
        val currOrgUserId = userOrgContext?.user?.identifier
        secondaryLabel = context.resources.getString(R.string.wp_switch_accounts_go_to_self_account)
        if (currentUser != null && subjectIds.contains(currentUser.getIdentifier()) && currentUser.getIdentifier() != currOrgUserId) {
            secondaryLabel = context.resources.getString(R.string.wp_switch_accounts_go_to_subject_account)
        } else if (!subjectIds.contains(currOrgUserId)) {
            secondaryLabel = context.resources.getString(R.string.wp_switch_accounts_go_to_subject_account)
        }
    }

    /**
     * Sets isFailed unconditionally and recomputes the sign-up flags, so the last failed link
     * applied decides them; applyActiveLink never clears isFailed.
     */
    fun applyFailedLink(context: Context, link: FailedLink, subjectId: String?) {
        mergeOrganization(link.organization, subjectId)
        isFailed = true

        resolveSignUp(context, link);
    }

    /**
     * Never clears isActive, so an alert from an earlier merged link is not lost.
     */
    fun applyActiveLink(link: ActiveLink, subjectId: String?) {
        mergeOrganization(link.organization, subjectId)
        if (link.hasAlerts) {
            isActive = true
        }
    }
}
