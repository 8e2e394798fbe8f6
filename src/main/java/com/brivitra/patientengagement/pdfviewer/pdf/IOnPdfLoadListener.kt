package com.brivitra.patientengagement.pdfviewer.pdf

/**
 * Told whether a PDF opened in the viewer could be shown.
 */
interface IOnPdfLoadListener {

    /** Why a PDF could not be shown. */
    enum class PdfErrorCode {
        /** The file could not be read: the download did not produce it. */
        DOWNLOAD_FAILED,
        /** The file is encrypted with a password. */
        PASSWORD_PROTECTED,
        /** The file is not a PDF the viewer can render. */
        VERSION_NOT_SUPPORTED,
    }

    fun onLoaded()

    fun onError(errorCode: PdfErrorCode)
}
