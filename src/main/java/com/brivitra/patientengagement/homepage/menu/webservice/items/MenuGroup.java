package com.brivitra.patientengagement.homepage.menu.webservice.items;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled section of a home page menu (homepage/getmenus).
 */
public class MenuGroup {

    @SerializedName("Title")
    private String title;

    @SerializedName("MenuItems")
    private MenuItem[] menuItems;

    public MenuGroup() {
    }

    private MenuGroup(String title, MenuItem[] menuItems) {
        this.title = title;
        this.menuItems = menuItems;
    }

    public String getTitle() {
        return title;
    }

    public MenuItem[] getMenuItems() {
        return menuItems != null ? menuItems : new MenuItem[0];
    }

    /**
     * Drops the items that need an application not among the given ones.
     */
    public void filterMenuItems(List<String> applicationKeys) {
        menuItems = filterMenuItems(applicationKeys, getMenuItems());
    }

    /**
     * @return the items that need no application or one of the given ones, in their order
     */
    public static MenuItem[] filterMenuItems(List<String> applicationKeys, MenuItem[] menuItems) {
        List<MenuItem> kept = new ArrayList<>();
        if (menuItems != null) {
            for (MenuItem item : menuItems) {
                if (item != null && item.isSupported(applicationKeys)) {
                    kept.add(item);
                }
            }
        }
        return kept.toArray(new MenuItem[0]);
    }

    /**
     * @return the group of the app's internal (debug) pages
     */
    public static MenuGroup getMenuForInternalBuilds() {
        return new MenuGroup("Internal", new MenuItem[]{
                new MenuItem("debug_theme_selector", "Theme selector", "epichttp://debug_theme_selector"),
                new MenuItem("svg_theme_library", "SVG theme library", "epichttp://svg_theme_library"),
                new MenuItem("button_sandbox", "Button sandbox", "epichttp://button_sandbox"),
                new MenuItem("debug_healthdatasynclog", "Health data sync log", "epichttp://debug/healthdatasynclog")
        });
    }
}
