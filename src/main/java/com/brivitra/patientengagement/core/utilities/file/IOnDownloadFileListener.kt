package com.brivitra.patientengagement.core.utilities.file

/**
 * Callbacks for the result of a file download.
 */
interface IOnDownloadFileListener {
    fun onSuccess()
    /**
     * Kept apart from onFailure so a user cancel can be told apart from an error.
     */
    fun onCancel()
    fun onFailure()
}
