/*
 * Holds three int identifiers, assigned in the static initializer when the class is first used;
 * the private constructor stops instantiation.
 */
package com.brivitra.patientengagement.pdfviewer;

public final class R$bool {
  public static int abc_action_bar_embed_tabs;

  public static int abc_config_actionMenuItemAllCaps;

  public static int mtrl_btn_textappearance_all_caps;

  static {
    mtrl_btn_textappearance_all_caps = 2131034140;
    abc_action_bar_embed_tabs = 2131034137;
    abc_config_actionMenuItemAllCaps = 2131034138;
  }

  private R$bool() {}
}
