package com.brivitra.patientengagement.pdfviewer.pdf

/**
 * Told how far the PDF viewer's content is scrolled from its top, in pixels.
 */
fun interface IOnPdfScrollChangeListener {
    fun onScrollChanged(scrollY: Int)
}
