/*
 * Renders a pregnancy progress card in the home feed. bind fills the gestation age, due date and
 * size comparison text, resolves a size comparison image name from the item's icon key, loads that
 * image, and records whether the patient self-enrolled in a care plan. initViews must run before
 * bind, because it looks up the views that bind writes to. When a menu item's launch URI names
 * unenrolling from the pregnancy hub, openMenuAction asks for confirmation first, and only a
 * confirm reaches the base menu handling.
 */
package com.brivitra.patientengagement.homepage.content.viewholders.feedcells

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.ui.MyChartTextView
import com.brivitra.patientengagement.core.session.IPEPerson
import com.brivitra.patientengagement.homepage.ImageDataSources
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.content.webservice.FeedCardType
import com.brivitra.patientengagement.homepage.content.webservice.feeditems.PregnancyHubProgressFeedItem
import com.brivitra.patientengagement.homepage.menu.MenuFeature

class LegacyPregnancyHubProgressFeedCell : FeedCell {
    private var sizeIconView: ImageLoaderImageView? = null
    private var gestationAgeView: MyChartTextView? = null
    private var dueDateView: MyChartTextView? = null
    /**
     * Set in bind and read later by openMenuAction to choose the unenroll message, so it reflects
     * the last bound item.
     */
    private var hasCarePlan: Boolean = false

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Maps a weekly progress size key to its size comparison image descriptor by splitting the
     * key on "w" and parsing the week number. Other keys are returned unchanged.
     */
    private fun resolveSizeIcon(item: PregnancyHubProgressFeedItem): String {
        // The icon key must be non-null: this !! sits outside the try, so a null key throws out of
        // bind instead of giving an empty name.
        val iconName: String = item.sizeComparisonIconKey!!
        if (!iconName.contains("pregnancyhub_progresssizew")) {
            return iconName
        }
        return try {
            // Example: "pregnancyhub_progresssizew12" splits on each "w" into
            // "pregnancyhub_progresssize" and "12", so week 12 picks fruitSizeNames[11], "plum",
            // giving "pregnancyhub_plum". Nothing after the w, a non-number, week 0 or a week
            // above 42 all throw inside the try, and the result is an empty name.
            val iconParts = iconName.split("w".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            val drawableIndex = iconParts[1].toInt()
            "pregnancyhub_" + fruitSizeNames[drawableIndex - 1]
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * The type check comes before super.bind, so for null or any other item type the base cell
     * keeps its state from the previous bind.
     */
    override fun bind(feedItem: FeedCardType?) {
        if (feedItem !is PregnancyHubProgressFeedItem) {
            return
        }

        super.bind(feedItem)
        gestationAgeView?.text = feedItem.gestationAgeDisplayText

        dueDateView?.text = feedItem.dueDateFormattedDisplayText

        displayText.setDisplayText(feedItem.sizeComparisonDisplayText)

        // The resolved name may be empty when parsing failed; the image view loads whatever source
        // ImageDataSources returns, with the other four arguments left null.
        val imgDataSource = ImageDataSources.getImageDataSource(
            context, resolveSizeIcon(feedItem)
        )
        sizeIconView?.loadImage(imgDataSource, null, null, null, null)
        hasCarePlan = feedItem.hasSelfEnrolledInCarePlan
    }

    /**
     * findViewById returns null for an id the inflated layout lacks; the nullable fields and the
     * ?. calls in bind skip such views.
     */
    override fun initViews() {
        super.initViews()
        sizeIconView =
            findViewById<ImageLoaderImageView?>(R.id.wp_pregnancy_hub_progress_size_icon)
        gestationAgeView =
            findViewById<MyChartTextView?>(R.id.wp_pregnancy_hub_progress_gestation_age)
        dueDateView = findViewById<MyChartTextView?>(R.id.wp_pregnancy_hub_progress_due_date_formatted)
    }

    override fun openMenuAction(context: Context?, person: IPEPerson?, menuItem: MenuFeature) {
        // orEmpty turns a null launch URI into an empty string, so a menu item without a URI falls
        // through to the base handling instead of throwing.
        if (menuItem.launchUri.orEmpty().contains("UnenrollFromPregnancyHub")) {
            // The dialog is built on the view's own context; the nullable context parameter is
            // only passed on to the base launch.
            val whatsNewAlert = AlertDialog.Builder(
                getContext()
            )
            whatsNewAlert.setTitle(R.string.wp_home_feed_pregnancyhub_stopalert_title)
            if (hasCarePlan) {
                whatsNewAlert.setMessage(R.string.wp_home_feed_pregnancyhub_stopalert_msg)
            } else {
                whatsNewAlert.setMessage(R.string.wp_home_feed_pregnancyhub_stopalert_msg_nocareplan)
            }
            // Confirm goes through launchFeatureBase. Calling this class's openMenuAction again
            // would match the unenroll URI once more and reopen the dialog.
            whatsNewAlert.setPositiveButton(
                R.string.wp_home_feed_pregnancyhub_stopalert_confirm
            ) { di, i ->
                launchFeatureBase(
                    context, person, menuItem
                )
            }
            // With a null cancel listener, the dialog just closes and nothing is launched.
            whatsNewAlert.setNegativeButton(R.string.wp_home_feed_pregnancyhub_stopalert_cancel, null)
            whatsNewAlert.create().show()
        } else {
            super.openMenuAction(context, person, menuItem)
        }
    }

    private fun launchFeatureBase(context: Context?, person: IPEPerson?, menuItem: MenuFeature) {
        super.openMenuAction(context, person, menuItem)
    }

    /**
     * The table holds 42 names, one for each week from 1 through 42, and the first three weeks
     * share one name.
     */
    companion object {
        // Indexed by week number minus one
        private val fruitSizeNames: Array<String> = arrayOf<String>(
            "smallerthanpoppyseed",
            "smallerthanpoppyseed",
            "smallerthanpoppyseed",
            "poppyseed",
            "sunflowerseed",
            "pea",
            "blueberry",
            "raspberry",
            "cherry",
            "strawberry",
            "lime",
            "plum",
            "peach",
            "lemon",
            "apple",
            "pear",
            "avocado",
            "bellpepper",
            "mango",
            "artichoke",
            "pomegranate",
            "grapefruit",
            "papaya",
            "rutabaga",
            "cauliflower",
            "lettuce",
            "acornsquash",
            "cabbage",
            "durian",
            "coconut",
            "jicama",
            "pineapple",
            "cantaloupe",
            "butternutsquash",
            "honeydewmelon",
            "celery",
            "wintermelon",
            "leek",
            "rhubarb",
            "pumpkin",
            "watermelon",
            "jackfruit"
        )
    }
}
