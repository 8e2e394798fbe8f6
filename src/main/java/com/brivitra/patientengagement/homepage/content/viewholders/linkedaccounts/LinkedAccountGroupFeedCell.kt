/*
 * Shows a pager of linked accounts with one page per organization in a LinkedAccountsGroup, under
 * a fixed title and a local icon. The PagerFeedCell overrides cast the item to LinkedAccountsGroup
 * for the page count and page items. Each page gets a LinkedAccountViewHolder built with this
 * cell. The cell also implements FeedCellCallbacks: launchDeepLink starts the login or sign-up
 * workflow itself and passes home and manage-linked links on to the container's feed model.
 * openMenuAction is forwarded as it is, and onActionSelected records a usage metric for recognized
 * actions.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.linkedaccounts

import android.content.Context
import android.net.Uri
import android.util.AttributeSet
import android.view.View
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.util.getAuthenticationAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.AuditUtil
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.core.utilities.andOf
import com.brivitra.patientengagement.homepage.FeedCellCallbacks
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.viewholders.viewpager.PagerFeedCell
import com.brivitra.patientengagement.homepage.content.views.FeedActionButtonsControl
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountItem
import com.brivitra.patientengagement.homepage.content.webservice.linkedaccounts.LinkedAccountsGroup
import com.brivitra.patientengagement.homepage.menu.MenuFeature
import java.lang.ref.WeakReference
import java.net.URI

/**
 * This feed cell is used to display linked accounts group.
 */
internal class LinkedAccountGroupFeedCell : PagerFeedCell, FeedCellCallbacks {

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAtt: Int) : super(context, attrs, defStyleAtt)

    /**
     * Set by bindItem to the most recently bound LinkedAccountItem, held weakly so the reference
     * does not keep that item in memory.
     */
    private var lastItemRef : WeakReference<PagerItem>? = null

    override fun getTitle(item: FeedCardType?): String {
        return context.resources.getString(R.string.wp_switch_accounts_title)
    }

    override fun getImageSource(item: FeedCardType?): IImageDataSource {
        return LocalImageDataSource(context, R.drawable.wp_switch_org_icon)
    }

    override fun getPageCount(item: FeedCardType?): Int {
        // The cast throws for null or any type other than LinkedAccountsGroup; the same holds in
        // getItems.
        val group : LinkedAccountsGroup = item as LinkedAccountsGroup
        return group.organizations.size
    }

    override fun getItems(item: FeedCardType?): List<PagerItem> {
        val group : LinkedAccountsGroup = item as LinkedAccountsGroup
        return group.organizations
    }

    override fun getItemLayoutId(): Int {
        return R.layout.wp_hmp_linked_account_item
    }

    /**
     * The holder gets this cell, which implements FeedCellCallbacks, along with the page view.
     */
    override fun createViewHolder(view: View): PagerViewHolder {
        return LinkedAccountViewHolder(view, this)
    }

    /**
     * The holder cast assumes it came from createViewHolder; the person is null when there is no
     * container view holder.
     */
    override fun bindItem(viewHolder: PagerViewHolder, item: PagerItem?) {
        if (item is LinkedAccountItem) {
            // An item of another type is still passed to the holder but does not replace
            // lastItemRef.
            lastItemRef = WeakReference<PagerItem>(item)
        }
        (viewHolder as LinkedAccountViewHolder).bindLinkedAccount(item, containerViewHolder?.person)
    }

    override fun launchDeepLink(context: Context?, person: IPEPerson?, link: String?, orgId: String?) {
        val controller: IAuthenticationComponentAPI
        val uri = Uri.parse(link)
        // Only host and path are kept, so a link with a query or fragment still matches
        // the identifier it extends (a feature string has no scheme).
        val address = URI(uri.scheme, uri.host, uri.path, null, null)
        val formattedAddress = address.schemeSpecificPart.trim('/')

        if (StringUtils.areEqual(formattedAddress, DeepLinkFeatureIdentifier.LOGOUT.featureString, true)) {
            // Logout needs both the authentication API and an orgId; if either is null, the method
            // returns without doing anything.
            controller = getAuthenticationAPI() ?: return
            controller.launchLoginWorkflow(this.context, orgId ?: return)
        } else if (StringUtils.areEqual(formattedAddress, DeepLinkFeatureIdentifier.GOTO_SIGNUP.featureString, true)) {
            // Sign-up checks orgId before fetching the API, and either being null ends the call
            // without action.
            if (null != orgId) {
                controller = getAuthenticationAPI() ?: return
                controller.launchSignUpWorkflow(this.context, orgId)
            }
        } else if (StringUtils.areEqual(formattedAddress, DeepLinkFeatureIdentifier.MYCHART_HOME.featureString, true)
                || StringUtils.areEqual(formattedAddress, DeepLinkFeatureIdentifier.COMMUNITY_MANAGE_LINKED.featureString, true)) {
            // The original, unnormalized link is passed on; an address matching none of the four
            // identifiers is ignored.
            containerViewHolder?.feedModel?.launchDeepLink(context, person, link, orgId)
        }
    }

    override fun openMenuAction(context: Context?, person: IPEPerson?, feature: MenuFeature?) {
        containerViewHolder?.feedModel?.openMenuAction(context, person, feature)
    }

    /**
     * Tracks feature analytics for the provided feed item and action.
     */
    override fun onActionSelected(button: FeedActionButtonsControl.ActionButtons?, item: Action?) {
        // Calls the interface's default implementation before any tracking.
        super<FeedCellCallbacks>.onActionSelected(button, item)
        // Builds the user context from the current organization and the first user in its user
        // list.
        val userContext = ContextProvider.getInstance().getUserContext(
                ContextProvider.getInstance().organizationContext?.organization,
                ContextProvider.getInstance().organizationContext?.users?.get(0))

        val hasItem : Boolean = (null != item)
        val featureIsAvailable : Boolean
                = (true == userContext?.organization?.isFeatureAvailable(SupportedFeature.FEATURE_USAGE_LOGGING))

        if(andOf(hasItem, featureIsAvailable) != null){
            return
        }

        // UNKNOWN means no match, and the check below then skips tracking.
        var featureTrackingMetric = AuditUtil.FeatureTrackingMetric.UNKNOWN

        // Matching uses the full item uri, not the scheme, host and path form that launchDeepLink
        // compares. COMMUNITY_MANAGE_LINKED has no metric here.
        when {
            StringUtils.areEqual(item?.uri, DeepLinkFeatureIdentifier.LOGOUT.featureString, true) ->
                featureTrackingMetric = AuditUtil.FeatureTrackingMetric.MOBILE_GO_TO_LOGIN_PAGE
            StringUtils.areEqual(item?.uri, DeepLinkFeatureIdentifier.GOTO_SIGNUP.featureString, true) ->
                featureTrackingMetric = AuditUtil.FeatureTrackingMetric.MOBILE_GO_TO_SIGNUP
            StringUtils.areEqual(item?.uri, DeepLinkFeatureIdentifier.MYCHART_HOME.featureString, true) ->
                featureTrackingMetric = AuditUtil.FeatureTrackingMetric.MOBILE_JUMP_TO_ACCOUNT
        }
        // Only a recognized logout, sign-up or home action is recorded.
        if(featureTrackingMetric != AuditUtil.FeatureTrackingMetric.UNKNOWN){
            AuditUtil.trackFeatureUsage(featureTrackingMetric)
        }
    }
}
