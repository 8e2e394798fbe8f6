package epic.mychart.android.library.utilities;

import android.util.Patterns;

/**
 * Checks the form of e-mail addresses the user types.
 */
public final class EmailValidator {

    private EmailValidator() {}

    /**
     * @return true if the text is an e-mail address in form (name@domain); null or empty is not.
     */
    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
