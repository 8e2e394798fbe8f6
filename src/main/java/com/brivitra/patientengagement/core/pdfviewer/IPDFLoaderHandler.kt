package com.brivitra.patientengagement.core.pdfviewer

import android.app.Activity
import android.content.Context
import com.brivitra.patientengagement.core.component.IComponentHost
import com.brivitra.patientengagement.core.session.PatientContext
import java.io.Serializable

/**
 * Handler interface for actions to be done when loading a PDF.
 */
interface IPDFLoaderHandler : Serializable {
    /**
     * When the attachment associated with the PDF is successfully loaded.
     *
     * @param patientContext The patient's information for context
     * @param dcsID The DCS ID of the loaded attachment
     */
    fun onAttachmentLoaded(patientContext: PatientContext?, dcsID: String?)

    /**
     * When the attachment or the PDF fails to load.
     *
     * @param activity The activity this handler is used with
     * @param componentHost The component host, or null when there is none
     */
    fun onLoadFailed(activity: Activity?, componentHost: IComponentHost?)

    /**
     * When the PDF is successfully displayed to the user.
     *
     * @param patientContext The patient's information for context
     * @param context The context of the loader fragment
     */
    fun onPdfDisplayed(patientContext: PatientContext?, context: Context?)
}
