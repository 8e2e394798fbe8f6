package com.brivitra.patientengagement.happeningsoon;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.component.ComponentAccessResult;
import com.brivitra.patientengagement.core.component.IHappeningSoonComponentAPI;
import com.brivitra.patientengagement.core.component.util.EncounterComponentsKt;
import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.SupportedFeature;
import com.brivitra.patientengagement.happeningsoon.inpatient.fragments.InpatientScheduleFragment;

/**
 * The schedule of an encounter (the bedside page's WB_SCHEDULE widget).
 */
public class HappeningSoonComponentAPI implements IHappeningSoonComponentAPI {

    /**
     * The schedule is asked for the encounter of a signed-in patient of an organization whose server has the
     * schedule (SupportedFeature.HAPPENING_SOON).
     */
    @Override
    public ComponentAccessResult checkHappeningSoonAccess(EncounterContext encounterContext) {
        return EncounterComponentsKt.encounterAccess(encounterContext, null, SupportedFeature.HAPPENING_SOON);
    }

    @Override
    public Fragment createHappeningSoonFragment(EncounterContext encounterContext) {
        return InpatientScheduleFragment.newInstance(encounterContext);
    }
}
