package epic.mychart.android.library.api.interfaces

import android.content.Context
import android.graphics.Bitmap

/**
 * A person (the signed-in user or one of the patients they can access) as the API exposes it.
 */
interface IWPPerson {
    /** The person's account ID (MyChartPerson's accountId field, which has no getter of its own). */
    fun getAccountId(): String

    fun getPhoto(context: Context?, loadFromServer: Boolean, listener: IWPPersonPhotoListener?): Bitmap?

    fun asPatient(): IWPPatient?

    fun asUser(): IWPUser?

    fun isProxySubject(): Boolean
}
