package epic.mychart.android.library.api.interfaces

/**
 * The signed-in user.
 */
interface IWPUser : IWPPerson {
    fun isTimeout(): Boolean
}
