package epic.mychart.android.library.api.interfaces

import com.brivitra.patientengagement.core.session.IPEPatientIndex

/**
 * A patient whose record the signed-in user can access; its index fills the {PatientIndex} of web service paths.
 */
interface IWPPatient : IWPPerson, IPEPatientIndex
