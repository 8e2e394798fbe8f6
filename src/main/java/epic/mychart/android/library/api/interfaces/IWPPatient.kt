package epic.mychart.android.library.api.interfaces

/**
 * A patient whose record the signed-in user can access.
 */
interface IWPPatient : IWPPerson {
    fun getPatientIndex(): Int
}
