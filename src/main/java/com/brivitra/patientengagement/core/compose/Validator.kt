package com.brivitra.patientengagement.core.compose

/**
 * The input rules a [MyChartTextField] can enforce.
 *
 * @property validator The check applied to each edit, or null to accept any text
 */
enum class Validator(val validator: ITextFieldValidator?) {
    /** Any text is accepted. */
    None(null),

    /** Up to four digits, see [PasscodeValidator]. */
    Passcode(PasscodeValidator())
}
