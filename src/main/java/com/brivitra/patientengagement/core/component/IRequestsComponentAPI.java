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
     * Order IDs are passed as a single String.
     */
    Fragment createRequestsFragment(final EncounterContext oEncounterContext, final Context oContext, final String sOrderIds);
}
