/*
 * Carries an EncounterContext from create() into the web view's lifecycle through the manager's
 * args bundle, under the key "KEY_ENCOUNTER_CONTEXT". onCreateView reads the context back and
 * loads the checklist tutorial from a raw resource. onPause and onResume then pause and show that
 * same tutorialModel. The args must be set, as create() does, before onCreateView runs, or no
 * tutorial is loaded.
 */
package com.brivitra.patientengagement.checklist

import android.os.Bundle
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel

/**
 * Custom modifications to the web view for the Checklist UI
 */
class ChecklistWebViewFragmentManager : MyChartWebViewFragmentManager() {

    companion object {
        /**
         * Use this factory rather than the bare constructor, since onCreateView and onResume read
         * the context only from these args.
         */
        fun create(encounterContext: EncounterContext): ChecklistWebViewFragmentManager {
            val args = Bundle().apply {
                putParcelable("KEY_ENCOUNTER_CONTEXT", encounterContext)
            }
            val manager = ChecklistWebViewFragmentManager().apply {
                setArgs(args)
            }
            return manager
        }
    }

    private var encounterContext: EncounterContext? = null
    private var tutorialModel: PETutorialUIModel? = null

    override fun onCreateView(fragment: MyChartWebViewFragment) {
        super.onCreateView(fragment)
        // Yields null if the key is absent or the stored value is not an EncounterContext.
        encounterContext = args.getBundleValueCompat("KEY_ENCOUNTER_CONTEXT", EncounterContext::class.java)
        encounterContext?.run {
            // The tutorial is loaded only when a context was found, so tutorialModel stays null
            // otherwise and later pause and show calls get null.
            tutorialModel = PETutorialController.loadTutorial(
                fragment.context,
                R.raw.checklist_tutorial,
                this,
            )
        }
    }

    override fun onPause(fragment: MyChartWebViewFragment) {
        super.onPause(fragment)
        PETutorialController.pauseTutorial(tutorialModel)
    }

    override fun onResume(fragment: MyChartWebViewFragment) {
        super.onResume(fragment)

        // A detached fragment has no context, so the tutorial is not shown then.
        if (fragment.context == null) return

        if (encounterContext == null) {
            encounterContext = args.getBundleValueCompat("KEY_ENCOUNTER_CONTEXT", EncounterContext::class.java)
        }

        PETutorialController.showTutorial(
            tutorialModel,
            fragment
        )
    }
}
