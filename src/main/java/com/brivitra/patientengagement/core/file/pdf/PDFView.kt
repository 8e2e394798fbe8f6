/*
 * Hosts the pdf viewer fragment inside Compose by inflating a fragment container through view
 * binding. Each binding update sets the fragment's load listener, turns off its snackbar, reloads
 * the given URI and stores the fragment in remembered state. A launched effect reads that state to
 * refresh the view, so a refresh does nothing until the first update has stored a fragment.
 */
package com.brivitra.patientengagement.core.file.pdf

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.viewinterop.AndroidViewBinding
import com.brivitra.patientengagement.core.databinding.WpPdfFragmentContainerViewBinding
import com.brivitra.patientengagement.pdfviewer.PdfViewerFragment
import com.brivitra.patientengagement.pdfviewer.pdf.IOnPdfLoadListener

/**
 * A Compose-friendly shim for the pdf viewer fragment
 * that allows refreshing the PDF view on rotation
 *
 * @param pdfUri The URI of the PDF file to load
 */
@Composable
fun PDFView(pdfUri: Uri, onError: (IOnPdfLoadListener.PdfErrorCode) -> Unit = {}) {
    val configuration = LocalConfiguration.current
    // Stays null until the update block runs, and survives recomposition so the effect can reach
    // the fragment.
    val pdfViewerFragment = remember { mutableStateOf<PdfViewerFragment?>(null) }

    LaunchedEffect(configuration) {
        // The flow emits the current orientation when collection starts, so each restart of the
        // effect asks for one refresh.
        snapshotFlow { configuration.orientation }
            .collect {
                getPdfViewerFragment(pdfViewerFragment)?.refreshView()
            }
    }

    // Update can run again on recomposition, replacing the listener and reloading the file each
    // time.
    AndroidViewBinding(
        factory = WpPdfFragmentContainerViewBinding::inflate,
        modifier = Modifier.background(Color.White),
        update = {
            val fragment = fragmentContainerView.getFragment<PdfViewerFragment>()
            fragment.setOnPdfLoadListener(object : IOnPdfLoadListener {
                override fun onError(errorCode: IOnPdfLoadListener.PdfErrorCode) {
                    onError(errorCode)
                }
                // Only errors reach the caller, and successful loads are ignored.
                override fun onLoaded() { }
            })
            fragment.disableSnackbar()
            fragment.reloadPdfFile(pdfUri)
            pdfViewerFragment.setPdfViewerFragment(fragment)
        }
    )
}

private fun getPdfViewerFragment(mutableState: MutableState<PdfViewerFragment?>): PdfViewerFragment? {
    return mutableState.value
}

private fun MutableState<PdfViewerFragment?>.setPdfViewerFragment(fragment: PdfViewerFragment) {
    value = fragment
}
