/*
 * Binds up to three feed actions onto buttons in a LinearLayout and routes their taps to a
 * FeedCellCallbacks listener. On its first call, bindActions finds the child views. It then runs
 * bindButton once per slot. A button and divider given through setOverrides replace the control's
 * own tertiary button and divider, so setOverrides must run before the bindActions it should
 * affect. On a tap, handleClick reports the selection through onActionSelected, then either
 * launches a deep link or passes one of the nested MenuFeature classes to openMenuAction. The
 * whole control hides itself when none of the three buttons ends up visible.
 */
package com.brivitra.patientengagement.homepage.content.views

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import com.brivitra.patientengagement.core.images.IImageDataSource
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.ui.buttons.legacy.LegacyCoreButton
import com.brivitra.patientengagement.core.utilities.UiUtil
import com.brivitra.patientengagement.homepage.FeedCellCallbacks
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.Action.ActionUriType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.FeedItem
import com.brivitra.patientengagement.homepage.menu.MenuFeature

class FeedActionButtonsControl : LinearLayout
{
    // Supplies the three optional actions. The same type is used for the click model that is
    // reported to the listener and carried by UriMenuItem.
    interface ActionButtons {
        val primaryAction: Action?
        val secondaryAction: Action?
        val tertiaryAction: Action?
    }

    /**
     * MenuFeature handed to the menu callback for post actions.
     * Carries the feed item, the launch URI and the URI type of the action.
     */
    class UriMenuItem(private val feedItem: ActionButtons?, override val launchUri: String, private val uriType: ActionUriType) : MenuFeature
    {

        // The constructor accepts any ActionButtons, so this returns null when the container is
        // not a FeedItem.
        fun getFeedItem():FeedItem? = feedItem as? FeedItem

        fun getUriType():ActionUriType = uriType

        // Only the launch URI, URI type and feed item carry data. The id, icon, text and synonyms
        // are always null or empty.
        override val id: String?
            get() = null

        override fun getIcon(context: Context): IImageDataSource? = null

        override val displayText: CharSequence?
            get() = null

        override val synonyms: Array<String>
            get() = emptyArray()
    }

    /**
     * MenuFeature that signals the menu callback to reload.
     */
    class ReloadMenuItem() : MenuFeature
    {
        // Every member is null or empty, so this instance's class is the only information it
        // carries.
        override val id: String?
            get() = null

        override fun getIcon(context: Context): IImageDataSource? = null

        override val launchUri: String?
            get() = null

        override val displayText: CharSequence?
            get() = null

        override val synonyms: Array<String>
            get() = emptyArray()
    }

    /**
     * MenuFeature that signals the menu callback for patient switch actions.
     */
    class PatientSwitchMenuItem() : MenuFeature
    {
        // Every member is null or empty, so this instance's class is the only information it
        // carries.
        override val id: String?
            get() = null

        override fun getIcon(context: Context): IImageDataSource? = null

        override val launchUri: String?
            get() = null

        override val displayText: CharSequence?
            get() = null

        override val synonyms: Array<String>
            get() = emptyArray()
    }

    // These are null until bindViews runs on the first bindActions call.
    private var primaryButton: LegacyCoreButton? = null
    private var secondaryButton: LegacyCoreButton? = null
    private var tertiaryButton: LegacyCoreButton? = null
    private var divider: View? = null
    // Set by setOverrides. When non-null, bindActions uses these in place of the tertiary button
    // and divider.
    private var overrideButton: LegacyCoreButton? = null
    private var overrideDivider: View? = null

    companion object {
        /**
         * GONE rather than INVISIBLE, so hidden buttons take no layout space.
         */
        const val HIDDEN_VISIBILITY = View.GONE

        private fun handleClick(featureSelectionListener: FeedCellCallbacks?, actionContainer: ActionButtons?, model: Action, person: IPEPerson?, organizationId: String?, view: View) {
            // Returns before reporting anything when there is no listener or no context.
            if (featureSelectionListener == null || view.context == null) return

            // This is reported before dispatch, so it fires even for null or UNKNOWN types, which
            // then do nothing else.
            featureSelectionListener.onActionSelected(actionContainer, model)

            when (model.type) {
                null,
                ActionUriType.UNKNOWN -> {
                    return
                }
                // REDIRECT and FDI both open the action's uri as a deep link, scoped by the
                // organization id.
                ActionUriType.REDIRECT,
                ActionUriType.FDI -> {
                    featureSelectionListener.launchDeepLink(view.context, person, model.uri, organizationId)
                }
                ActionUriType.PATIENT_SWITCH -> {
                    featureSelectionListener.openMenuAction(view.context, person, PatientSwitchMenuItem())
                }
                ActionUriType.RELOAD -> {
                    featureSelectionListener.openMenuAction(view.context, person, ReloadMenuItem())
                }
                // All three post types share one path. The UriMenuItem keeps the type so the
                // callback can tell them apart.
                ActionUriType.HARD_POST,
                ActionUriType.SOFT_POST,
                ActionUriType.INVISIBLE_POST -> {
                    featureSelectionListener.openMenuAction(view.context, person, UriMenuItem(actionContainer, model.uri, model.type))
                }
            }
        }

        /**
         * Binds one action to one button. For a null action the button becomes GONE and returns
         * early, so any earlier click listener and text stay on the button. For an action with
         * blank display text, such as "  ", the button is also GONE, but its listener and text are
         * still set.
         */
        fun bindButton(model: Action?, organizationId: String?, person: IPEPerson?, featureSelectionListener: FeedCellCallbacks?, button: LegacyCoreButton, actionContainer: ActionButtons?) {
            if (model == null) {
                button.visibility = HIDDEN_VISIBILITY
                return
            }

            button.visibility = when {
                model.displayText.isNullOrBlank() -> HIDDEN_VISIBILITY
                else -> View.VISIBLE
            }

            // The lambda captures model, person and organization id at bind time, so the button
            // must be bound again to pick up new values.
            button.setOnClickListener { handleClick(featureSelectionListener, actionContainer, model, person, organizationId, it) }
            button.setText(model.displayText ?: "")
        }
    }

    // findViewById returns null for an id missing from the layout. The !! uses in bindActions then
    // throw for the primary, secondary or bound tertiary button.
    private fun bindViews() {
        primaryButton = findViewById(R.id.wp_feed_primary_button)
        secondaryButton = findViewById(R.id.wp_feed_secondary_button)
        tertiaryButton = findViewById(R.id.wp_feed_tertiary_button)
        divider = findViewById(R.id.wp_divider)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    fun getSecondaryButton(): LegacyCoreButton? = secondaryButton

    // Takes effect on the next bindActions. Passing null falls back to the control's own tertiary
    // button and divider.
    fun setOverrides(button: LegacyCoreButton?, divider: View?) {
        this.overrideButton = button
        this.overrideDivider = divider
    }

    // handleClick reports onClickModel, not actionButtons, to the listener and wraps it in
    // UriMenuItem.
    fun bindActions(actionButtons: ActionButtons, organizationId: String?, person: IPEPerson?, featureSelectionListener: FeedCellCallbacks?, onClickModel: ActionButtons?) {
        // Lookup is gated on primaryButton alone, so it runs only until the primary button is
        // found.
        if (primaryButton == null) {
            bindViews()
        }

        val boundTertiaryButton = overrideButton ?: tertiaryButton
        val boundDivider = overrideDivider ?: divider

        bindButton(actionButtons.primaryAction, organizationId, person, featureSelectionListener, primaryButton!!, onClickModel)
        bindButton(actionButtons.secondaryAction, organizationId, person, featureSelectionListener, secondaryButton!!, onClickModel)
        bindButton(actionButtons.tertiaryAction, organizationId, person, featureSelectionListener, boundTertiaryButton!!, onClickModel)

        // This runs after bindButton, so it overrides the visibility chosen from the display text.
        if (actionButtons.tertiaryAction?.isClientStackingHidden == true) {
            boundTertiaryButton.visibility = HIDDEN_VISIBILITY
        }

        // Only a visible tertiary button gets the divider, the branded tint colour for its text
        // and an icon tinted the same colour. No icon is loaded when getImageDataSource returns
        // null.
        if (boundTertiaryButton.visibility == View.VISIBLE) {
            boundDivider?.visibility = View.VISIBLE
            val primaryColor = PEThemeProvider.getTheme().getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
            boundTertiaryButton.setTextColorOverride(primaryColor)
            ImageDataSources.getImageDataSource(context, actionButtons.tertiaryAction?.iconKey ?: "")?.let {
                boundTertiaryButton.loadIconImage(it, false) { drawable ->
                    UiUtil.tintDrawable(drawable, primaryColor)
                    drawable
                }
            }
        } else {
            boundDivider?.visibility = View.GONE
        }

        // Any state other than VISIBLE counts as hidden. Example: primary GONE, secondary
        // INVISIBLE and tertiary VISIBLE leaves the control VISIBLE. If none of the three is
        // VISIBLE, the control becomes GONE.
        visibility = when {
            primaryButton?.visibility != View.VISIBLE &&
                    (secondaryButton?.visibility != View.VISIBLE) &&
                    boundTertiaryButton.visibility != View.VISIBLE ->
                HIDDEN_VISIBILITY
            else ->
                View.VISIBLE
        }
    }
}
