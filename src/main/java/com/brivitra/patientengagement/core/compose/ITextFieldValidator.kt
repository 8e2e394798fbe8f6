package com.brivitra.patientengagement.core.compose

/**
 * Decides whether an edit to a [MyChartTextField] is accepted.
 */
interface ITextFieldValidator {
    /**
     * @param newValue The whole text of the field after the edit
     * @return true to keep the edit, false to restore the last accepted text
     */
    fun isValid(newValue: String): Boolean
}
