/*
 * The continuing care contract: check an encounter's access first, then create its page fragment.
 */
package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * The component API of continuing care.
 */
public interface IContinuingCareComponentAPI extends IComponentAPI {

    ComponentAccessResult checkEncounterAccess(EncounterContext encounterContext);

    /**
     * The Kotlin implementation doesn't use context, and builds the page from the encounter and
     * title.
     */
    Fragment createContinuingCareFragment(EncounterContext encounterContext, Context context, String title);
}
