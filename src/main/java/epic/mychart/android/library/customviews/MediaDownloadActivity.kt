/*
 * Keeps downloaded bytes in fileData and writes them out once the user has picked where to save
 * them. The result for request code 733 with RESULT_OK opens the picked URI in write mode, writes
 * the bytes, then confirms with a toast and with a notification whose intent opens the system
 * downloads view. Every content and session hook of the parent activity is stubbed out, so no
 * content is loaded, cached, retained or saved here. Subclasses must set fileData before the
 * picker result arrives.
 */
package epic.mychart.android.library.customviews

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Bundle
import android.widget.Toast

import com.brivitra.patientengagement.core.utilities.ToastUtil
import com.brivitra.patientengagement.core.utilities.file.FileUtil

import epic.mychart.android.library.R
import epic.mychart.android.library.customactivities.TitledMyChartActivity
import epic.mychart.android.library.utilities.NotificationUtil

/**
 * Base activity that writes downloaded media bytes to a file the user picked.
 */
abstract class MediaDownloadActivity : TitledMyChartActivity() {

    /**
     * Set by subclasses. Nothing here saves or retains it, so a new instance starts with null and
     * then skips the write.
     */
    protected var fileData: ByteArray? = null

    override fun handleSession(o: Any?): Boolean {
        return false // Do nothing
    }

    override fun setUpContent(savedInstanceState: Bundle?) {
        // Do nothing
    }

    override fun onContentReady() {
        // Do nothing
    }

    override fun onContentFailed() {
        // Do nothing
    }

    override fun hasCachedContent(): Boolean {
        return false
    }

    override fun isDataAvailable(): Boolean {
        return false
    }

    override fun loadContent() {
        // Do nothing
    }

    override fun getRetainedState(): Any? {
        return null
    }

    override fun onPostLoginActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The parent handles every request code first; this class adds handling only for 733.
        super.onPostLoginActivityResult(requestCode, resultCode, data)

        // 733: result of choosing the file to save to
        if (requestCode == 733) {
            if (resultCode == RESULT_OK) {
                // A cancelled picker, a result with no URI, or a null fileData all end here
                // silently, with no write, toast or notification.
                data?.data?.let {
                    if (fileData != null) {
                        // The picked URI is opened with mode "w", and FileUtil writes the bytes to
                        // that descriptor.
                        FileUtil.writeBytesToDescriptor(getContentResolver().openFileDescriptor(it, "w"), fileData)
                        ToastUtil.makeText(this, R.string.wp_file_download_success_message, Toast.LENGTH_SHORT).show()
                        // The notification's intent uses DownloadManager.ACTION_VIEW_DOWNLOADS, so
                        // tapping it opens the system's downloads list rather than the saved file.
                        NotificationUtil.showNotification(this,
                            50002,
                            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
                            PendingIntent.FLAG_UPDATE_CURRENT,
                            getString(R.string.app_name),
                            getString(R.string.wp_file_download_success_message)
                        )
                    }
                }
            }
        }
    }

    override fun onSaveState(outState: Bundle?) {
        // Do nothing
    }
}
