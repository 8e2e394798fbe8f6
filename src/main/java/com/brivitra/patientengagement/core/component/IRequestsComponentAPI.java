package com.brivitra.patientengagement.core.component;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * Contract for requests, reached only through an encounter context.
 */
public interface IRequestsComponentAPI extends IComponentAPI {
    ComponentAccessResult getRequestsAccess(final EncounterContext oEncounterContext);
    /**
     * The fragment shows sTitle as its title; it is null when the encounter context has no encounter.
     */
    Fragment createRequestsFragment(final EncounterContext oEncounterContext, final Context oContext, final String sTitle);
}
