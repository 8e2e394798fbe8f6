package com.brivitra.patientengagement.homepage.menu;

import com.brivitra.patientengagement.homepage.menu.quicklink.QuickLinkListener;

/**
 * The page hosting the home page menu (HomePageMenuView): it opens the chosen features and follows
 * the menu as it opens and closes.
 */
public interface MenuActionListener extends QuickLinkListener {

    /**
     * Called before the menu opens over the page.
     *
     * @return false when the page is busy (loading or animating) and the menu must not open now
     */
    boolean prepareForTransition();

    /**
     * The menu is being opened; progress is how far it has slid in, in px.
     */
    void onMenuSlide(float progress);

    /**
     * The menu is fully open.
     */
    void onMenuOpened();

    /**
     * The user asked to close the menu.
     */
    void dismissMenu();

    /**
     * @return whether the menu may be shown over the page's overlay window
     */
    default boolean supportsOverlay() {
        return true;
    }
}
