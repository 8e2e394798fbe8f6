package com.brivitra.patientengagement.core.utilities

import android.content.Context
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import android.webkit.WebView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.component.util.getMyChartRefAPI
import com.brivitra.patientengagement.core.mychartweb.PrintOnboardingFragment
import com.brivitra.patientengagement.core.session.IPEUser

/**
 * Utility class to encapsulate logic for mobile printing of webview-based documents.
 */
object PrintUtil {

    /**
     * Displays a toast indicating the print has failed.
     * @param context A context to show the toast and extract string resources from.
     */
    @JvmStatic
    fun showPrintError(context: Context) {
        ToastUtil.makeText(context, context.getString(R.string.wp_webview_print_error), Toast.LENGTH_SHORT).show()
    }

    /**
     * Returns an instance of [PrintOnboardingFragment] if the user has
     * not yet seen the print onboarding fragment, null otherwise.
     */
    @JvmStatic
    fun getPrintOnboardingFragment(context: Context): Fragment? {
        if (isPrintOnboardingNeeded(context)) {
            return PrintOnboardingFragment.newInstance()
        }
        return null
    }

    /**
     * Creates a print document based on a [WebView] instance and sends the
     * document to a Printer.
     * @param context A context used to communicate with the system print service.
     * @param webView The [WebView] to print.
     * @param printJobName Used to reference the print document.
     */
    @JvmStatic
    fun printWebView(
        context: Context,
        webView: WebView,
        printJobName: String,
    ) {
        // Posting runs the print on the WebView's UI thread, after work already queued there,
        // instead of on the caller's stack.
        webView.post {
            doPrint(context, webView, printJobName)
        }
    }

    /**
     * Performs a print job with the system print service.
     * @param context A context used to communicate with the system print service.
     * @param view Instance of [WebView] for which [printJobName] will be displayed over.
     * @param printJobName Name to display for the document in print-related processes/views.
     */
    private fun doPrint(
        context: Context,
        view: WebView,
        printJobName: String,
    ) {
        // Create a PrintManager instance from the context
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager

        // Create  a PrintDocumentAdapter based on the passed in view
        val printAdapter: PrintDocumentAdapter = view.createPrintDocumentAdapter(printJobName)

        // Create a PrintJob instance
        val builder = PrintAttributes.Builder()
        // The attributes are left unset, so paper size, color and similar options come from the
        // system print dialog.
        printManager.print(printJobName, printAdapter, builder.build())

        // Record the use of the mobile printing feature.
        AuditUtil.trackFeatureUsage(AuditUtil.FeatureTrackingMetric.MOBILE_PRINT)
    }

    /**
     * Checks if the print onboarding still has to be shown, based on the
     * saved user preference flag.
     * @return True if print onboarding fragment is needed, else false.
     */
    private fun isPrintOnboardingNeeded(context: Context): Boolean {
        // When shouldSuppressPrintingOnboarding is true, onboarding is reported as not needed,
        // whatever the stored flag says.
        if (getMyChartRefAPI()?.shouldSuppressPrintingOnboarding(context) == true) return false
        // Reads the same key that markPrintOnboardingComplete stores under, so the two keys must
        // stay identical. Any non-blank value counts as complete.
        return StringUtils.isNullOrWhiteSpace(getMyChartRefAPI()?.getStoredString("PRINTONBOARDINGCOMPLETE", false))
    }

    /**
     * Checks if the [IPEUser] has mobile printing security permission
     * @param user An instance of [IPEUser]
     * @return true if the user has mobile printing security permission, else false
     */
    @JvmStatic
    fun hasMobilePrintingPermission(user: IPEUser): Boolean {
        return user.hasSecurityPoint("MOBILEPRINTING")
    }

    /**
     * Marks the print onboarding as having been viewed by the user.
     */
    fun markPrintOnboardingComplete() {
        // The stored value only needs to be non-blank for isPrintOnboardingNeeded to return false.
        getMyChartRefAPI()?.storeUserPreference("true", "PRINTONBOARDINGCOMPLETE", false)
    }
}
