package com.brivitra.patientengagement.core.component;

import androidx.fragment.app.Fragment;

import com.brivitra.patientengagement.core.session.EncounterContext;
import com.brivitra.patientengagement.core.session.PatientContext;

/**
 * The component API of the care team.
 */
public interface ICareTeamComponentAPI extends IComponentAPI {

    ComponentAccessResult checkCareTeamAccess(PatientContext patientContext);

    ComponentAccessResult checkCareTeamEncounterAccess(EncounterContext encounterContext);

    Fragment createCareTeamFragment(EncounterContext encounterContext, String providerId, String encounterCSNForServer);

    Fragment createCareTeamListFragment(PatientContext patientContext, String encounterCSNForServer);

    Fragment createCareTeamDetailFragment(EncounterContext encounterContext, String personSlogID);

    /**
     * Creates the fragment that shows the details of one provider of the encounter.
     */
    Fragment getProviderDetailsFragment(EncounterContext encounterContext, String providerId, String providerName);
}
