/*
 * Holds plurals IDs for Resources.getQuantityString, which picks a form by count, e.g.
 * getQuantityString(id, 3, 3); all share type byte 0x11.
 */
package com.brivitra.patientengagement.onboarding;

public final class R$plurals {
    public static int mtrl_badge_content_description = 0x7f110000;
    public static int wp_permissions_prominent_disclosures_title = 0x7f110072;
    public static int wp_test_plural_testing = 0x7f110074;
    public static int wp_test_plural_testing_fallback = 0x7f110075;
    public static int wp_test_string_with_plurals = 0x7f110076;

    private R$plurals() {
    }
}
