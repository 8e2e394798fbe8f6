/*
 * Handles an Android share intent carrying a PDF by copying the shared stream into the internal
 * inbox and passing its path and display name to the upload-attachment deep link. If app startup
 * is not complete, it first launches the splash activity and handles the intent when that activity
 * returns, whatever the result. Every path through the handler ends with finish().
 */
package epic.mychart.android.library.attachments

import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.activity.result.contract.ActivityResultContracts

import com.brivitra.patientengagement.core.compat.getIntentValueCompat
import com.brivitra.patientengagement.core.deeplink.DeepLinkFeatureIdentifier
import com.brivitra.patientengagement.core.file.getFileDisplayName
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.utilities.file.FileUtil
import com.brivitra.patientengagement.core.web.MimeType

import epic.mychart.android.library.customobjects.MyChartManager
import epic.mychart.android.library.customobjects.StoredFile
import epic.mychart.android.library.general.DeepLinkManager
import epic.mychart.android.library.prelogin.SplashActivity

/**
 * An activity that processes shared document intents.
 * Intents with type PDF are saved to the internal inbox and passed on through an upload attachment deep link.
 */
internal class SharedDocumentActivity: CoreActivity() {
    private fun handleSharedIntent() {
        // When this activity is the task root, the app's launch intent is started first, before
        // the deep link runs.
        if(isTaskRoot) {
            startActivity(MyChartManager.getLaunchIntent(this))
        }
        val intent = intent
        // Each failed precondition finishes silently. These are a non-send action, a type other
        // than the exact PDF MIME string, a missing stream URI, a failed inbox copy or a file with
        // no path.
        if(intent == null || intent.action != Intent.ACTION_SEND) { finish(); return }
        if(intent.type != MimeType.PDF.rawValue) { finish(); return }
        val appData = intent.getIntentValueCompat(Intent.EXTRA_STREAM, Uri::class.java) ?: run { finish(); return }
        val file = StoredFile.createFromUri(this, FileUtil.FileType.MYCHART_INTERNAL_INBOX, appData) ?: run { finish(); return }
        val inboxPath = file.file?.path ?: run { finish(); return }
        // The share subject takes priority as the file name, and the URI's display name is used
        // only when no subject was sent.
        var fileName = intent.getStringExtra(Intent.EXTRA_SUBJECT)
        if(fileName == null) {
            fileName = appData.getFileDisplayName(this)
        }
        val parameterMap = hashMapOf("filePath" to inboxPath, "fileName" to fileName)
        val link = DeepLinkManager.createDeepLink("epichttp://", DeepLinkFeatureIdentifier.UPLOAD_ATTACHMENT, parameterMap)
        DeepLinkManager.executeLink(this, link)
        finish()
    }

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * before the activity is started.
     */
    private val launcher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()) { result ->
        handleSharedIntent()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(MyChartManager.isStartupComplete()) {
            handleSharedIntent()
        }
        else {
            launcher.launch(SplashActivity.createIntent(this))
        }
    }
}
