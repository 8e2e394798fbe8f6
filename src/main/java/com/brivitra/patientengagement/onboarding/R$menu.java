/*
 * Holds menu resource IDs for MenuInflater.inflate; all share type byte 0x0f, and the index steps
 * unevenly.
 */
package com.brivitra.patientengagement.onboarding;

public final class R$menu {
    public static int pdf_loader_save_menu_option = 0x7f0f0000;
    public static int wp_mychart_close = 0x7f0f000a;
    public static int wp_mychart_finishlater = 0x7f0f000b;
    public static int wp_mychart_print = 0x7f0f000d;

    private R$menu() {
    }
}
