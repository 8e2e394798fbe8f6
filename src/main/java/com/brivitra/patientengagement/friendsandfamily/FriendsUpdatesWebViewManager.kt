package com.brivitra.patientengagement.friendsandfamily

import android.content.Intent
import android.os.Bundle
import com.brivitra.patientengagement.core.compat.getBundleValueCompat
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IMyChartNowComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragmentManager
import com.brivitra.patientengagement.core.session.EncounterContext
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialController
import com.brivitra.patientengagement.core.ui.tutorials.PETutorialUIModel

/**
 * This fragment manager loads the friendsandfamilyupdates tutorial, opens share sheets and reports
 * each pause to the MyChartRef and MyChart Now components.
 */
class FriendsUpdatesWebViewManager : MyChartWebViewFragmentManager() {

    companion object {
        /**
         * The encounter context is kept only in args. onCreateView and onResume read it back under
         * this same key.
         */
        fun newInstance(encounterContext: EncounterContext): FriendsUpdatesWebViewManager {
            val args = Bundle()
            args.putParcelable("KEY_ENCOUNTER_CONTEXT", encounterContext)
            return FriendsUpdatesWebViewManager().apply { this.args = args }
        }
    }

    private var encounterContext: EncounterContext? = null

    /**
     * Tutorial model for the friendsandfamilyupdates tutorial
     */
    private var tutorialModel: PETutorialUIModel? = null

    /**
     * Lets the MyChartRef and MyChart Now components know that Friends & Family Updates is being left
     */
    private fun reportUpdatesClosed(
                webViewFragment: MyChartWebViewFragment) {
        // Nothing is reported without a context. Alerts are loaded first. MyChart Now
        // is called only when webArgs holds an encounter context. Either component may be absent.
        webViewFragment.context?.run {
            val myChartRefComponentAPI = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
            myChartRefComponentAPI?.loadAlerts(this)

            webViewFragment.webArgs.encounterContext?.let { webEncounterContext ->
                // Let the MyChart Now component know we're exiting
                val myChartNowComponentAPI = ComponentAPIProvider.getSharedInstance()
                    .getComponentAPI(ComponentAPIKey.MyChartNow, IMyChartNowComponentAPI::class.java)
                myChartNowComponentAPI?.invalidateActivityBadge(this, webEncounterContext,
                    "WB_UPDATES")
            }
        }
    }

    /**
     * Called when/if the frontend requests a share sheet be opened
     */
    override fun launchShareSheet(
                webViewFragment: MyChartWebViewFragment, shareLink: String?) {
        // Start a share intent
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        val context = webViewFragment.context
        val args = webViewFragment.webArgs
        // Without a patient nickname, only the share link is sent, with no subject. Without a
        // context, the intent carries no text or subject, yet the chooser still opens.
        if (context != null) {
            args?.patientContext?.patient?.nickname?.run {
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                    context.getString(R.string.wp_friendsandfamilyupdates_follower_invite_text,
                        args.patientContext!!.patient!!.nickname) + "\n" + shareLink)
                sendIntent.putExtra(Intent.EXTRA_SUBJECT,
                    context.getString(R.string.wp_friendsandfamilyupdates_follower_invite_subject,
                        args.patientContext!!.patient!!.nickname))
            } ?: sendIntent.putExtra(Intent.EXTRA_TEXT, shareLink)
        }
        sendIntent.type = "text/plain"
        // A null title leaves the chooser with the system default title.
        webViewFragment.startActivity(Intent.createChooser(sendIntent, null))
    }

    override fun onCreateView(webViewFragment: MyChartWebViewFragment) {
        super.onCreateView(webViewFragment)
        encounterContext = args.getBundleValueCompat("KEY_ENCOUNTER_CONTEXT",
            EncounterContext::class.java
        )

        // The tutorial is loaded only when the bundle held an encounter context. Otherwise
        // tutorialModel stays null.
        encounterContext?.let {
            tutorialModel = PETutorialController.loadTutorial(
                webViewFragment.context,
                R.raw.friendsandfamilyupdates_tutorial,
                it
            )
        }
    }

    override fun onPause(webViewFragment: MyChartWebViewFragment) {
        super.onPause(webViewFragment)

        PETutorialController.pauseTutorial(tutorialModel)

        // This runs on every pause, so moving to the background is also reported as leaving.
        reportUpdatesClosed(webViewFragment)
    }

    override fun onResume(webViewFragment: MyChartWebViewFragment) {
        super.onResume(webViewFragment)

        webViewFragment.context?.apply {
            // This is a fallback read for when onCreateView left the context null. The tutorial is
            // not reloaded here, so resume then gets a null model.
            if (encounterContext == null) {
                encounterContext = args.getBundleValueCompat("KEY_ENCOUNTER_CONTEXT",
                    EncounterContext::class.java
                )
            }

            PETutorialController.showTutorial(tutorialModel, webViewFragment)
        }
    }
}
