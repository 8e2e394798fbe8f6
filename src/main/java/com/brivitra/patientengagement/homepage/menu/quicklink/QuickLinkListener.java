package com.brivitra.patientengagement.homepage.menu.quicklink;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * Hears which quick link (or header shortcut) the user chose.
 */
public interface QuickLinkListener {
    /**
     * Opens the chosen feature for the given person.
     */
    void openMenuAction(Context context, IPEPerson person, MenuFeature menuFeature);
}
