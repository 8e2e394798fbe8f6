package com.brivitra.patientengagement.core.ui.tutorials

import androidx.appcompat.app.AlertDialog

/**
 * A feature tutorial: the pages it shows, and where the user is in it.
 *
 * @property tutorialId Names the tutorial; whether it was finished is remembered under this name
 * @property pages The pages, in the order they are shown
 * @property personId The person the tutorial is shown for, or null when it is not tied to a person
 */
class PETutorialUIModel(
    val tutorialId: String,
    val pages: List<Page>,
    val personId: String?,
) {
    /**
     * One page of a tutorial.
     */
    data class Page(val title: String, val body: String)

    /** The page shown now, or to show next when the tutorial resumes. */
    var currentPage: Int = 0
        internal set

    /** The dialog showing the tutorial, while it is on screen. */
    internal var dialog: AlertDialog? = null
}
