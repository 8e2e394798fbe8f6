/*
 * Names menu resources with run-time int identifiers; there are five, unevenly spaced, and the
 * class has no instances.
 */
package com.brivitra.patientengagement.authentication;

public final class R$menu {
    private R$menu() {}
    public static int pdf_loader_save_menu_option = 2131689472;
    public static int wp_login_menu_options = 2131689478;
    public static int wp_mychart_close = 2131689482;
    public static int wp_mychart_finishlater = 2131689483;
    public static int wp_mychart_print = 2131689485;
}
