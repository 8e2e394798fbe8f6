/*
 * Accepts a value only when it has at most four characters, all ASCII digits; an empty value
 * passes.
 */
package com.brivitra.patientengagement.core.compose

class PasscodeValidator : ITextFieldValidator {
    private fun isValidPasscode(value: String): Boolean {
        if (value.length > 4) return false

        val allowedChars = "0123456789"
        return value.all { allowedChars.contains(it) }
    }

    override fun isValid(newValue: String): Boolean {
        return isValidPasscode(newValue)
    }
}
