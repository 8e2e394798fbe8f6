package com.brivitra.patientengagement.homepage.header

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.max
import androidx.compose.ui.unit.min
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.ComponentAccessResult
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.SupportedFeature
import com.brivitra.patientengagement.core.utilities.StringUtils
import com.brivitra.patientengagement.homepage.HomePageComponentAPI
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.header.webservice.FunFactsWebService
import com.brivitra.patientengagement.homepage.header.webservice.EpicFunFact
import com.brivitra.patientengagement.homepage.auxiliary.BrandingHelper

class EpicFunFactsViewModel : ViewModel() {
    private val visible = MutableLiveData(false)
    private val prefsKey = "epic.patientengagement.homepage.header.EpicFunFactsViewModel"
    private val factsPerPage = 3
    private var facts: ArrayList<EpicFunFact> = ArrayList()
    private var factsListener: StringCallback? = null
    private var containerHeight: Dp = 0.dp
    private var person: IPEPerson? = null

    // Screen density used to scale sizes
    private var density: Dp = 0.dp

    /**
     * Reads the saved fact index from the shared preferences
     */
    private fun getCurrentIndex(context: Context): Int {
        // The same string serves as both the preferences file name and the key inside it.
        val prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE)
        return prefs.getInt(prefsKey, 0)
    }

    /**
     * Saves the first index of the new facts (where the user left off)
     */
    private fun saveFactIndex(context: Context, index: Int) {
        val prefs = context.getSharedPreferences(prefsKey, Context.MODE_PRIVATE)
        prefs.edit().putInt(prefsKey, index).apply()
    }

    private fun isMenuAllowed(fact: EpicFunFact): Boolean {
        if (!fact.checkMenu) {
            return true
        }
        val menus = HomePageComponentAPI.getStaticMenus()
        // A fact that requires a menu check is hidden when there are no menus or no selected
        // person.
        if (menus == null || menus.isEmpty() || person == null) {
            return false
        }
        // Choose the menu based on the selected person's identifier
        var menuArray = menus[person?.identifier]
        val user = BrandingHelper.getCurrentUserContext()?.user
        if (fact.proxyContext) {
            if (user == null) {
                return false // A proxy-based fact with no proxy context can't be validated so exclude it.
            }
            // Proxy-context facts are matched against the logged-in user's menus rather than the
            // selected person's.
            menuArray = menus[user.identifier]
        }
        if (menuArray != null && menuArray.isNotEmpty()) {
            for (menuGroup in menuArray) {
                for (menuItem in menuGroup.menuItems) {
                    val deepLink = fact.deepLink
                    val click = menuItem.launchUri
                    // The fact is shown only if some menu item's launchUri matches its deep link.
                    if (deepLink != null && StringUtils.areEqual(deepLink, click, true)) {
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * This checks if a fact should be visible on the current context or not
     *
     * @return: true if the fact should be visible, otherwise false
     */
    private fun isFactVisible(
        fact: EpicFunFact,
        context: Context
    ): Boolean {
        // The order matters here: text-only facts skip every check, and facts without a feature
        // check still go through the menu check.
        return if (fact.deepLink == null) {
            // This fact only displays the text, so we can always display it
            true
        } else if (fact.featureCheck == null) {
            // The family access link also requires personalize access
            if (fact.deepLink == "epichttp://" + DeepLinkFeatureIdentifier.FAMILY_ACCESS.featureString && !hasPersonalizeAccess(context)) {
                false
            } else {
                isMenuAllowed(fact) // Check if the menu exists
            }
        } else {
            // This fact triggers a deep link, so make sure we have the required permissions.
            // 1. Check if we have the required org feature
            isDeepLinkAllowed(fact.deepLink, fact.featureCheck) && isMenuAllowed(fact) // 2. Check if the menu exists
        }
    }

    /**
     * This checks if the user has access to the selected link
     *
     * @param deepLink: the deep link the user wants to access
     * @param featureCheck: the feature the user needs enabled in order to go to this link
     *
     * @return: true if the user has permission to access this link otherwise false
     */
    private fun isDeepLinkAllowed(
        deepLink: String,
        featureCheck: SupportedFeature
    ): Boolean {
        // This block looks really scary but it just checks if the user has a feature and if the login supports a feature
        return if (BrandingHelper.getCurrentUserContext()?.organization?.let { org ->
                !org.isFeatureAvailable(featureCheck)
            } == true) {
            // A missing user context or organization does not block the link here. Only an
            // organization that reports the feature as unavailable does.
            false
        } else if (featureCheck == SupportedFeature.TWO_FACTOR_OPT_IN && !isTwoFactorOptInSupported) {
            false
        } else {

            val component =
                ComponentAPIProvider.getSharedInstance().getComponentAPI(
                    ComponentAPIKey.DeepLinkManager,
                    IDeepLinkComponentAPI::class.java
                )

            // A missing deep link component or a null person both fall through to false.
            component?.let { api ->
                person?.let { patient ->
                    api.checkDeepLinkAccess(deepLink, patient) ==
                            ComponentAccessResult.ACCESS_ALLOWED
                }
            } ?: run {
                false
            }
        }
    }

    /**
     * This checks if the person has access to personalize
     *
     * @param context: The context of the view
     * @return: True if they have the required to features and access points to personalize, otherwise false.
     */
    private fun hasPersonalizeAccess(context: Context): Boolean {
        val appAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )

        val myChartAPI = ComponentAPIProvider.getSharedInstance().getComponentAPI(
            ComponentAPIKey.MyChartRef,
            IMyChartRefComponentAPI::class.java
        )

        appAPI?.let {
            myChartAPI?.let { myChart ->
                val userContext = it.getUserContext()
                userContext?.let {
                    val people = it.personList
                    people?.let {
                        // This requires bindView to have set person before facts are selected.
                        val identifier = person!!.identifier
                        // The selected person must be in the current user's person list.
                        val isPersonalizableAccess = people.any { i ->
                            i.identifier == identifier
                        }
                        if (isPersonalizableAccess) {
                            val user = userContext.user
                            user?.let { user ->
                                val patient = user.getPatient()
                                // A user with their own patient record needs only the security
                                // point. Otherwise the MyChart API must also allow record access.
                                if (patient != null) {
                                    return user.hasSecurityPoint("personalize")
                                } else {
                                    if (myChart.areAppPreferencesEnabled(context)) {
                                        return user.hasSecurityPoint("personalize")
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Any missing API, context, list or user ends up here.
        return false
    }

    /**
     * This checks if the user can view the 2FA settings page
     *
     * @return: true if the user can access the settings, otherwise false
     */
    private val isTwoFactorOptInSupported: Boolean
        get() {
            val api = ComponentAPIProvider.getSharedInstance().getComponentAPI(
                ComponentAPIKey.Authentication,
                IAuthenticationComponentAPI::class.java
            )
            // If no authentication API is registered, two-factor opt-in is treated as unsupported.
            return api != null && BrandingHelper.getCurrentUserContext()?.let { api.supportsTwoFactorOptIn(it) } == true
        }

    /**
     * This calculates the scalar of pixels to density pixels
     *
     * @param size: the size in pixels
     */
    fun scaleToDensity(size: Float): Float {
        // density holds the raw multiplier in its Dp value, so the result is that value times
        // size.
        return density.value * size
    }

    /**
     * This calculates the allotted spacing for the imageView. It is calculated by adding
     * 25% of the image's allotted height twice + 50% of the textview's allotted height
     * @param imageHeight: The dp height of the allotted image space
     * @param textHeight: The dp height of the allotted text space
     */
    fun calculateSpacing(imageHeight: Float, textHeight: Float): Float {
        // For example, imageHeight 100 and textHeight 40 give top 25, bottom 20 + 25 = 45, and a
        // total of 70.
        val topSpacing = imageHeight * 0.25f
        val bottomSpacing = textHeight * 0.5f + topSpacing
        return topSpacing + bottomSpacing
    }

    @Composable
    fun getSwoopHeightEstimate(constraints: Constraints, maxHeight: Dp): Dp {
        val textMeasurer = rememberTextMeasurer()
        // A third of the screen height, but at least 350dp
        val screenHeight = max(LocalConfiguration.current.screenHeightDp.dp / 3, 350.dp)

        // Blank lines are measured in the current font, so the estimate follows the user's font
        // scale; the measured height is then doubled.
        val text = "\n\n\n\n"
        // Measure the text to get height
        val textLayoutResult = textMeasurer.measure(text, constraints = constraints)
        val textHeight = with(LocalDensity.current) { textLayoutResult.size.height.toDp() } * 2


        // The text height plus a fixed 90dp is used only when it exceeds the screen-based minimum.
        // maxHeight caps only that branch, not the screenHeight result.
        if ((textHeight + 90.dp) <= screenHeight) {
            return screenHeight
        } else {
            val adjustedHeight = (textHeight + 90.dp)
            return min(adjustedHeight, maxHeight)
        }

    }

    /**
     * This measures the fact text (and the hint button, if any) and returns the image height
     * that fits beside it in the container
     * @param content: the EpicFunFact information
     * @param constraints: The constraints the text is measured with
     */
    @Composable
    fun measureImageHeight(content: EpicFunFact, constraints: Constraints): Dp {
        val textMeasurer = rememberTextMeasurer()
        val hintMeasure = rememberTextMeasurer()
        var text: String = stringResource(id = content.fact)
        if (content.isMyChartHint) {
            val factDescription = stringResource(id = R.string.wp_epicfun_mychart_hint)
            text = "$factDescription $text"
        }
        // The trailing newline adds one extra line to the measured height.
        text += "\n"

        // Measure the text to get height
        val textLayoutResult = textMeasurer.measure(text, constraints = constraints)
        val textHeight = with(LocalDensity.current) { textLayoutResult.size.height.toDp() }
        // This is the average line height; the trailing newline keeps lineCount at least 1.
        val lineHeight = textHeight / textLayoutResult.lineCount


        var totalHeight = textHeight + 5.dp // Adds spacing
        // The button is optional, so always check if it's not null
        if (content.isMyChartHint && content.buttonText != null) {
            val hintButtonText = hintMeasure.measure(stringResource(id = content.buttonText), constraints = constraints)
            totalHeight += with(LocalDensity.current) { hintButtonText.size.height.toDp() } + 30.dp // Spacing between button and text
        }

        // When text and button need more than half the container, the image gets exactly half. For
        // example, with a 400dp container, a total of 250 gives 200. A total of 150 with 20dp
        // lines gives 400 - 150 - 20 = 230.
        if ((totalHeight * 2) > containerHeight) {
            return (containerHeight / 2)
        } else {
            return (containerHeight - totalHeight - lineHeight) // Subtract another line height to add space above and below text
        }
    }

    /**
     * This sets the rendered Compose content for the selected person
     *
     * @param composeView - The container for the rendered Compose view
     * @param viewModel - The view model the rendered facts are read from
     * @param selectedPerson - The selected person
     * @param isVisible - If the viewcard should be displayed or not
     */
    fun bindView(
        composeView: ComposeView,
        viewModel: EpicFunFactsViewModel,
        linkColor: Int,
        textColor: Int,
        selectedPerson: IPEPerson,
        isVisible: Boolean
    ) {
        // person is set before setContent so the visibility checks made while rendering see the
        // new person.
        this.person = selectedPerson
        visible.value = isVisible

        // The content renders from the viewModel argument, not necessarily from this instance.
        composeView.setContent {
            EpicFunFactCollectionView(viewModel, linkColor, textColor)
        }
    }

    /**
     *  Sets the listener for the facts card
     */
    fun setFactsListener(listener: StringCallback) {
        factsListener = listener
    }

    /**
     * This sets the visibility of the card
     * true or false
     */
    fun setVisible(visible: Boolean) {
        this.visible.value = visible
    }


    /**
     * This gets the listener set for the facts card
     */
    fun getFactsListener(): StringCallback? {
        return factsListener
    }

    /**
     * This grabs n facts based on the factPerPage field
     *
     * @param context: here the context is the view from the android API
     *
     * @return: Returns the n selected facts
     */
    fun selectFacts(context: Context): List<EpicFunFact> {
        if (facts.isEmpty()) return emptyList()
        // Load the current index
        val currentIdx = getCurrentIndex(context) % facts.size
        // The saved index is reduced modulo facts.size, so loadFacts must have produced a
        // non-empty list first. An index saved against a longer list wraps around; for example, a
        // stored 7 with 5 facts starts at 2.
        val page = ArrayList<EpicFunFact>()
        // When the loop ends, idx is one past the last fact checked, after wrapping. That is the
        // value saved, so the next call resumes after this page.
        var idx = currentIdx
        var checked = 0
        // Facts failing isFactVisible are skipped and the index wraps, so with fewer than three
        // visible facts the same fact can appear more than once on one page.
        while (page.size < factsPerPage) {
            // 1. Load a single fact
            val tempFact: EpicFunFact = facts[idx]
            // 2. Check if it has permission to be displayed
            if (isFactVisible(tempFact, context)) {
                page.add(tempFact)
            }

            // 3. Increment the index to load the next fact.
            idx++
            idx %= facts.size
            // Stop after a full pass that found no visible fact.
            if (page.isEmpty() && ++checked >= facts.size) break
        }
        // Save the last location
        saveFactIndex(context, idx)
        return page
    }

    /**
     * This loads the funfacts from the webservice
     */
    fun loadFacts() {
        val ws = FunFactsWebService()
        // This replaces the list, but the saved index persists in preferences and is wrapped
        // against the new size on the next selectFacts call.
        facts = ws.load()
    }

    /**
     * This sets the container height for vertical arrangement operations
     *
     * @param height: The height of the container
     */
    fun setContainerHeight(height: Dp) {
        containerHeight = height
    }


    /**
     * This allows a public way to access the number of individual facts to display on the feature
     */
    fun getFactsPerPage(): Int {
        return factsPerPage
    }

    /**
     * This allows a public way to access the current height of the viewcard's container
     */
    fun getContainerHeight(): Dp {
        return containerHeight
    }

    /**
     * This allows a public way to set the density of the screen
     */
    fun setDensity(height: Dp) {
        density = height
    }

    fun getVisible(): LiveData<Boolean> = visible
}
