/*
 * Gives each quantity-string resource a non-constant int identifier; six entries, with a gap of
 * 106 between the first two values, so code must look each one up by name.
 */
package com.brivitra.patientengagement.authentication;

public final class R$plurals {
    private R$plurals() {}
    public static int mtrl_badge_content_description = 2131820544;
    /**
     * This field identifies a set of quantity variants, not a single string; the variant is chosen
     * when the resource is resolved together with a count.
     */
    public static int wp_login_wrong_passcode_attempts = 2131820650;
    public static int wp_permissions_prominent_disclosures_title = 2131820658;
    public static int wp_test_plural_testing = 2131820660;
    public static int wp_test_plural_testing_fallback = 2131820661;
    public static int wp_test_string_with_plurals = 2131820662;
}
