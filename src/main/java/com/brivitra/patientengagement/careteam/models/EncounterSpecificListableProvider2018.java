package com.brivitra.patientengagement.careteam.models;

/**
 * A treatment team member as getEncounterSpecificProviders2018 sends it: with the biography that the details show.
 */
public class EncounterSpecificListableProvider2018 extends EncounterSpecificListableProvider {
}
