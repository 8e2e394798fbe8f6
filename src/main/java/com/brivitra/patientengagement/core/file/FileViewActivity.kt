/*
 * Shows one file on a Compose screen with a top bar. onCreate first checks the post-login flag
 * against authentication, then reads the file URI and MIME type from the intent, and closes the
 * activity if any check fails. Otherwise ActivityContent places a FileView under a compact top
 * bar. Callers build the launching intent with createIntent, which writes the same three extras
 * that onCreate reads. Every user interaction resets the application API's state.
 */
package com.brivitra.patientengagement.core.file

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brivitra.patientengagement.core.R
import com.brivitra.patientengagement.core.compat.getIntentValueCompat
import com.brivitra.patientengagement.core.component.ApplicationType
import com.brivitra.patientengagement.core.component.util.getApplicationAPI
import com.brivitra.patientengagement.core.compose.bar.CompactCoreTopBar
import com.brivitra.patientengagement.core.compose.bar.menu.CoreBarMenu
import com.brivitra.patientengagement.core.compose.button.ProvidePETheme
import com.brivitra.patientengagement.core.compose.button.icon.CoreCloseIconButton
import com.brivitra.patientengagement.core.general.CoreActivity
import com.brivitra.patientengagement.core.session.PEThemeProvider
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.core.web.MimeType

class FileViewActivity: CoreActivity()  {
    /**
     * Composes and defines the activity's layout and content.
     */
    @Composable
    private fun ActivityContent(uri: Uri, mimeType: String) {
        // The scaffold's edge-to-edge padding turns off the left, top and right sides, while the
        // body sets its own edge-to-edge padding.
        Scaffold(
            modifier = with(SystemBarsUtils) { Modifier.addEdgeToEdgePadding(applyLeft = false, applyTop = false, applyRight = false) },
            // Compact-styled top bar with the page title, a close button and the bar menu
            topBar = {
                CompactCoreTopBar(
                    title = stringResource(R.string.wp_file_view_title),
                    actions = {
                        val closeAction = remember(this@FileViewActivity) { { finish() } }
                        CoreCloseIconButton(onClick = closeAction)
                        if (shouldShowBarMenu()) {
                            // Whether the menu is shown depends on shouldShowBarMenu, which is
                            // checked again on each recomposition of the actions.
                            CoreBarMenu()
                        }
                    },
                )
            },
            // Themed body showing the file
            content = { paddingValues ->
                ProvidePETheme(theme = PEThemeProvider.getTheme()) {
                    // The edge-to-edge padding (without top) is applied before the scaffold's
                    // padding values, so the body is laid out below the top bar; the raw MIME
                    // string is converted through MimeType.fromRawValue.
                    FileView(
                        modifier = with(SystemBarsUtils) { Modifier.addEdgeToEdgePadding(applyTop = false) }
                            .padding(paddingValues),
                        fileUri = uri,
                        mimeType = MimeType.fromRawValue(mimeType),
                    )
                }
            },
        )
    }

    /**
     * Returns true when the page is opened as post-login and the application API does not allow it.
     */
    private fun isLoginRequired(): Boolean {
        // The default is true, so an intent without this extra is treated as post-login.
        if (intent.getBooleanExtra(FILE_IS_POST_LOGIN, true)) {
            // With no application API the check falls through, and login is not required.
            getApplicationAPI()?.let {
                return it.isFullyAuthenticated.not()
            }
        }
        return false
    }

    /**
     * Checks whether the bar menu should be shown or not.
     */
    private fun shouldShowBarMenu(): Boolean {
        // A null API or application type falls to the else branch and shows the menu.
        return when (getApplicationAPI()?.applicationType) {
            ApplicationType.Bedside -> false
            // Shows the menu only when fully authenticated; a null API compares false and hides
            // the menu.
            ApplicationType.MyChart -> getApplicationAPI()?.isFullyAuthenticated == true
            else -> true
        }
    }

    /**
     * The login check runs before the extras are read, so an unauthenticated post-login launch
     * closes before any content is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (isLoginRequired()) {
            finish()
            return
        }
        val uri = intent.getIntentValueCompat(FILE_URI, Uri::class.java)
        // A missing URI or MIME type closes the activity at once instead of showing an empty
        // screen.
        if (uri == null) {
            finish()
            return
        }
        val mimeType = intent.getStringExtra(FILE_MIME_TYPE)
        if (mimeType == null) {
            finish()
            return
        }

        setContent { ActivityContent(uri, mimeType) }
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Runs on every touch or key event the activity receives.
        getApplicationAPI()?.resetState()
    }

    companion object {
        /**
         * These keys link createIntent to onCreate; changing one requires no other edit, because
         * both use the same constant.
         */
        private const val FILE_URI = "FileViewActivity#FILE_URI"
        private const val FILE_MIME_TYPE = "FileViewActivity#FILE_MIME_TYPE"
        private const val FILE_IS_POST_LOGIN = "FileViewActivity#IS_POST_LOGIN"

        /**
         * isPostLogin defaults to true; pass false to let the file open without full
         * authentication.
         */
        fun createIntent(context: Context, fileUri: Uri, mimeType: String, isPostLogin: Boolean = true): Intent {
            return Intent(context, FileViewActivity::class.java).apply {
                putExtra(FILE_URI, fileUri)
                putExtra(FILE_MIME_TYPE, mimeType)
                putExtra(FILE_IS_POST_LOGIN, isPostLogin)
            }
        }
    }
}
