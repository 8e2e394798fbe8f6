package epic.mychart.android.library.springboard

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.mychartweb.MyChartWebViewFragment
import com.brivitra.patientengagement.core.utilities.IntentUtil
import epic.mychart.android.library.R

/**
 * An activity class that handles a prompt meant to jump to an external URL.
 */
internal class ExternalJumpPromptActivity : CoreActivity() {
    companion object {
        /**
         * Shared by createIntent and getUrlFromIntent, so both must use this same key.
         */
        private val URL_KEY_EXTRA = "URL_KEY"

        /**
         * Creates an intent that will start the [ExternalJumpPromptActivity].
         *
         * @param url The url to jump to after prompting.
         */
        fun createIntent(context: Context, url: String): Intent {
            return Intent(context, ExternalJumpPromptActivity::class.java).apply {
                putExtra(URL_KEY_EXTRA, url)
            }
        }
    }

    /**
     * Retrieves the url from the activity's intent.
     */
    private fun getUrlFromIntent(): String? {
        return if (intent.hasExtra(URL_KEY_EXTRA)) intent.getStringExtra(URL_KEY_EXTRA) else null
    }

    /**
     * Launches the external url.
     */
    private fun launchExternalUrl() {
        val url: String? = getUrlFromIntent()
        // A missing, empty or blank url skips the launch; the accept handler still finishes the
        // activity afterwards.
        if (url?.isNotBlank() == true) {
            IntentUtil.createViewIntent(url)?.also {
                // Assignment replaces any flags the helper set; a new task lets the browser keep
                // running after this activity finishes.
                it.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                startActivity(it)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.wp_activity_external_jump)

        // Each of the three outcomes (accept, decline, other dismissal) finishes the activity, so
        // it never lingers behind the dialog.
        MyChartWebViewFragment.showOpenInBrowserDialog(this, { _, _ ->
            //If the user opts to launch the external url, try to start the intent and finish the activity.
            launchExternalUrl()
            finish()
        }, { _, _ ->
            //If the user decides not to launch the external url, just finish the activity.
            finish()
        }, { _ ->
            //If the user dismisses the dialog in any other manner, finish the activity.
            finish()
        })
    }
}
