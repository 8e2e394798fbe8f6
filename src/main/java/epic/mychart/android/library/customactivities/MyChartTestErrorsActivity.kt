/*
 * Shows the test-errors page inside the JavaScript web view activity. readIntentExtras sets the
 * title and loading container, then starts a web session through handleepichttp with an epichttp
 * link built from TEST_ERROR_PAGE's featureString. loadContent sets the cache mode and applies the
 * stored title.
 */
package epic.mychart.android.library.customactivities

import android.content.Intent

import epic.mychart.android.library.R
import epic.mychart.android.library.general.MyChartActivityIdentifier
import epic.mychart.android.library.webapp.Parameter

class MyChartTestErrorsActivity : JavaScriptWebViewActivity() {
    companion object {}

    override fun loadContent() {
        setCacheMode(-1)
        setTitle(title)
    }

    override fun readIntentExtras(intent: Intent) {
        super.readIntentExtras(intent)
        button = 1
        title = "Old MO Test Errors"
        loadingContainer = findViewById(R.id.Loading_Container)
        loadWebSession(
            "handleepichttp",
            listOf(
                Parameter(
                    "epichttp",
                    "epichttp://" + MyChartActivityIdentifier.TEST_ERROR_PAGE.featureString
                )
            ),
            true
        )
    }
}
