package com.brivitra.patientengagement.authentication.login.models

/**
 * Answer of the legacy patientAccesses service: the JSON array of the patients the user can access.
 */
class LegacyGetPatientAccessesResponse : ArrayList<MyChartPatient>()
