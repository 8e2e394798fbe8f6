/*
 * Shows a web document loaded from a URI above two stacked buttons: one with a caller-chosen label
 * that runs onAction, and one that calls onReturn. The WebView's client reports each page start
 * and finish through a callback that sets a loading flag. While that flag is true, a spinner is
 * drawn over the page. When rendered in inspection mode, such as a layout preview, a centered
 * placeholder text takes the WebView's place.
 */
package com.brivitra.patientengagement.onboarding.ui

import android.net.Uri
import android.view.View
import android.webkit.WebView
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.brivitra.patientengagement.core.compose.button.CoreButtonSetLayoutDirection
import com.brivitra.patientengagement.core.compose.button.StandardButton
import com.brivitra.patientengagement.core.compose.button.CoreButtonSet
import com.brivitra.patientengagement.core.compose.button.TernaryPriority
import com.brivitra.patientengagement.core.utilities.LocaleUtil
import com.brivitra.patientengagement.core.utilities.SystemBarsUtils
import com.brivitra.patientengagement.onboarding.R

@Composable
internal fun ActionableDocumentScreen(
    uri: Uri,
    @StringRes actionRes: Int,
    onAction: () -> Unit,
    onReturn: () -> Unit
) {
    // Starts as true so the spinner shows before the first page-start callback arrives. After
    // that, the WebView client sets it to true on every page start and to false on every finish,
    // and each change recomposes the spinner.
    var loading by remember { mutableStateOf(true) }
    SystemBarsUtils.ApplyThemeToSystemBars()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
    ) {
        // weight(1f) gives the document all the height left over after the button set is measured,
        // which keeps the buttons pinned at the bottom.
        Box(modifier = Modifier.weight(1f)) {
            if (LocalInspectionMode.current) {
                Text(
                    "Web Content Here",
                    modifier = Modifier.fillMaxWidth().align(Alignment.Center),
                    textAlign = TextAlign.Center
                )
            } else {
                // The factory runs only when the view is first created, and there is no update
                // block. The URL is therefore loaded once, and a different uri on a later
                // recomposition does not reload the page.
                AndroidView(
                    factory = { context ->
                        val myWebView = WebView(context)
                        myWebView.focusable = View.NOT_FOCUSABLE
                        myWebView.settings.javaScriptEnabled = true
                        myWebView.settings.domStorageEnabled = true
                        myWebView.webViewClient = ActionableDocumentWebViewClient(
                            onLoadingChanged = { loading = it }
                        )
                        val headers = mapOf(
                            "Accept-Language" to listOf(LocaleUtil.getCurrentLocale().toLanguageTag(), LocaleUtil.getCurrentLocale().language)
                                .joinToString()
                        )
                        myWebView.loadUrl(uri.toString(), headers)
                        myWebView
                    }
                )
                // Drawn after the AndroidView in the same Box, so the spinner sits on top of the
                // page, centered.
                if (loading) {
                    CircularProgressIndicator(Modifier.size(64.dp).align(Alignment.Center))
                }
            }
        }
        // The caller-labelled action button comes first as the primary button, and the return
        // button follows as the secondary one.
        CoreButtonSet(
            direction = CoreButtonSetLayoutDirection.Vertical,
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp).padding(horizontal = 16.dp),
            content = {
                StandardButton(
                    text = stringResource(actionRes),
                    testTag = "actionableDocument_action",
                    priority = TernaryPriority.Primary,
                    onPress = onAction
                )
                StandardButton(
                    text = stringResource(R.string.wp_onboarding_return_button),
                    testTag = "actionableDocument_return",
                    priority = TernaryPriority.Secondary,
                    onPress = onReturn
                )
            }
        )
    }
}
