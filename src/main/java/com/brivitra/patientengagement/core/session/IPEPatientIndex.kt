package com.brivitra.patientengagement.core.session

/**
 * A person that has an index among the patients the logged-in user can access. The index fills the
 * {PatientIndex} placeholder of web service paths.
 */
interface IPEPatientIndex {
    val patientIndex: Int
}
