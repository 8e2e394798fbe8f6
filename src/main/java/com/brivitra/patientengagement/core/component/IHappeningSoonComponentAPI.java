package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;

/**
 * The component API of the happening-soon (upcoming inpatient events) list.
 */
public interface IHappeningSoonComponentAPI extends IComponentAPI {

    ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext);

    Fragment createHappeningSoonFragment(EncounterContext encounterContext);
}
