/*
 * Holds three int identifiers: each is a non-final static field that the static initializer fills
 * once, when the class is initialized.
 */
package com.google.android.material;

public final class R$bool {

  public static int abc_action_bar_embed_tabs;

  public static int abc_config_actionMenuItemAllCaps;

  public static int mtrl_btn_textappearance_all_caps;

  private R$bool() {}

  static {
    abc_action_bar_embed_tabs = 2131034137;
    abc_config_actionMenuItemAllCaps = 2131034138;
    mtrl_btn_textappearance_all_caps = 2131034140;
  }
}
