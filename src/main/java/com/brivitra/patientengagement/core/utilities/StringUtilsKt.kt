package com.brivitra.patientengagement.core.utilities

import android.text.Html
import android.text.Spanned

object StringUtilsKt {
    /**
     * Formats a given parameter with provided HTML tags.
     *
     * @param getStringResourceWithPlaceholder The function to get the string resource with a placeholder
     * @param parameter The parameter to be formatted
     * @param htmlStartTag The HTML start tag
     * @param htmlCloseTag The HTML close tag
     *
     * @return The spanned string with the parameter wrapped in the HTML tags.
     */
    @JvmStatic
    fun formatWithHtmlTags(getStringResourceWithPlaceholder: (String) -> String, parameter: String, htmlStartTag: String, htmlCloseTag: String): Spanned {
        val (stringResourceWithPlaceholder, placeholderStartIndex, placeholderEndIndex) =
            replacePlaceholder(
                getStringResourceWithPlaceholder,
                parameter
            )

        val newParameterStartIndex = placeholderStartIndex
        // Inserting the start tag shifts every later position by its length. Example: "Hi
        // @StringUtilsPlaceholder@!" with "Bob" and "<b>" gives a start of 3 and an end of 6.
        // After the insert the end becomes 9, producing "Hi <b>Bob</b>!".
        val parameterEndIndex = placeholderEndIndex + htmlStartTag.length
        val resultString = StringBuilder(stringResourceWithPlaceholder)
            .insert(newParameterStartIndex, htmlStartTag)
            .insert(parameterEndIndex, htmlCloseTag)

        return Html.fromHtml(resultString.toString(), Html.FROM_HTML_MODE_LEGACY)
    }

    /**
     * Replaces the placeholder in the string resource with the given parameter.
     *
     * @param getStringResourceWithPlaceholder The function to get the string resource with a placeholder
     * @param parameter The parameter to replace the placeholder
     * @return The new string resource with the parameter and the start and end index of the parameter
     */
    private fun replacePlaceholder(getStringResourceWithPlaceholder: (String) -> String, parameter: String): Triple<String, Int, Int> {
        val stringResourceWithPlaceholder = getStringResourceWithPlaceholder("@StringUtilsPlaceholder@")
        // The resource must contain the placeholder. Otherwise the index is -1 and the later
        // insert throws. Every occurrence is replaced, but only the first is wrapped in tags.
        val newParameterStartIndex = stringResourceWithPlaceholder.indexOf("@StringUtilsPlaceholder@")
        val parameterEndIndex = newParameterStartIndex + parameter.length
        val stringWithParameter = stringResourceWithPlaceholder.replace("@StringUtilsPlaceholder@", parameter)

        return Triple(stringWithParameter, newParameterStartIndex, parameterEndIndex)
    }

    /**
     * Converts a Base64 string to a Base64Url string.
     */
    fun toBase64Url(base64String: String?): String? {
        // Example: "a+b/==" becomes "a-b_".
        return base64String
            ?.replace(oldChar = '+', newChar = '-')
            ?.replace(oldChar = '/', newChar = '_')
            ?.replace(oldValue = "=", newValue = "") // removes padding characters
    }

    /**
     * Converts a Base64Url string to a Base64 string.
     */
    fun fromBase64Url(base64UrlString: String?): String? {
        if (base64UrlString == null) return null
        
        // Base64Url uses characters '-' and '_' instead of '+' and '/' as base64 would
        val base64String = base64UrlString
            .replace(oldChar = '-', newChar = '+')
            .replace(oldChar = '_', newChar = '/')
            
        // Base64 strings must be a multiple of 4 in length
        val paddingNeeded: Int = (4 - base64UrlString.length.rem(other = 4)).rem(other = 4)

        return base64String.padEnd(base64UrlString.length + paddingNeeded, '=')
    }
}
