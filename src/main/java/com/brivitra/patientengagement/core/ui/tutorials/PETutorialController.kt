package com.brivitra.patientengagement.core.ui.tutorials

import android.content.Context
import androidx.annotation.RawRes
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.session.PatientContext
import org.json.JSONException
import org.json.JSONObject

/**
 * Shows a feature's tutorial the first time the feature is opened for a person.
 *
 * A tutorial is a raw JSON resource: `{"id": "...", "pages": [{"title": "...", "body": "..."}]}`.
 * It is shown page by page in a dialog; finishing or skipping it marks it as seen, so it is not
 * shown again for that person.
 */
object PETutorialController {

    private const val PREFERENCES = "PETutorialController"

    /**
     * Reads the tutorial in [tutorialResource].
     *
     * @return The tutorial, or null when there is no context or the resource cannot be read
     */
    @JvmStatic
    fun loadTutorial(context: Context?, @RawRes tutorialResource: Int, patientContext: PatientContext?): PETutorialUIModel? {
        if (context == null) return null
        return try {
            val json = context.resources.openRawResource(tutorialResource).bufferedReader().use { it.readText() }
            val tutorial = JSONObject(json)
            val pagesJson = tutorial.getJSONArray("pages")
            val pages = (0 until pagesJson.length()).map { index ->
                val page = pagesJson.getJSONObject(index)
                PETutorialUIModel.Page(page.optString("title"), page.optString("body"))
            }
            PETutorialUIModel(tutorial.getString("id"), pages, patientContext?.getPatient()?.getIdentifier())
        } catch (e: JSONException) {
            null
        } catch (e: android.content.res.Resources.NotFoundException) {
            null
        }
    }

    /**
     * Shows the tutorial over [fragment] from the page where it was left, unless it was already
     * seen or is on screen.
     */
    @JvmStatic
    fun showTutorial(tutorial: PETutorialUIModel?, fragment: Fragment) {
        val context = fragment.context ?: return
        if (tutorial == null || tutorial.pages.isEmpty() || tutorial.dialog != null) return
        if (isSeen(context, tutorial)) return
        showPage(context, tutorial)
    }

    /**
     * Takes the tutorial off screen, keeping its page for the next [showTutorial].
     */
    @JvmStatic
    fun pauseTutorial(tutorial: PETutorialUIModel?) {
        val dialog = tutorial?.dialog ?: return
        tutorial.dialog = null
        dialog.setOnDismissListener(null)
        dialog.dismiss()
    }

    private fun showPage(context: Context, tutorial: PETutorialUIModel) {
        val page = tutorial.pages[tutorial.currentPage]
        val isLast = tutorial.currentPage == tutorial.pages.size - 1
        val builder = AlertDialog.Builder(context)
            .setTitle(page.title)
            .setMessage(page.body)
            .setPositiveButton(if (isLast) R.string.wp_core_onboarding_complete else R.string.wp_core_onboarding_next) { _, _ ->
                tutorial.dialog = null
                if (isLast) {
                    markSeen(context, tutorial)
                } else {
                    tutorial.currentPage++
                    showPage(context, tutorial)
                }
            }
        if (!isLast) {
            builder.setNegativeButton(R.string.wp_core_onboarding_skip) { _, _ ->
                tutorial.dialog = null
                markSeen(context, tutorial)
            }
        }
        val dialog = builder.create()
        // Dismissing by back or an outside tap ends the tutorial as if it were skipped.
        dialog.setOnDismissListener {
            if (tutorial.dialog === dialog) {
                tutorial.dialog = null
                markSeen(context, tutorial)
            }
        }
        tutorial.dialog = dialog
        dialog.show()
    }

    private fun seenKey(tutorial: PETutorialUIModel): String = "${tutorial.tutorialId}#${tutorial.personId.orEmpty()}"

    private fun isSeen(context: Context, tutorial: PETutorialUIModel): Boolean =
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(seenKey(tutorial), false)

    private fun markSeen(context: Context, tutorial: PETutorialUIModel) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(seenKey(tutorial), true).apply()
    }
}
