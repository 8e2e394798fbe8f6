package epic.mychart.android.library.api.interfaces

import android.content.Context
import android.graphics.Bitmap

/**
 * A person (the signed-in user or one of the patients they can access) as the API exposes it.
 */
interface IWPPerson {
    // A function, not a property: the persons' account ID is a Java field (MyChartPerson.accountId), which no
    // getter of a property here would reach.
    fun getAccountId(): String

    fun getPhoto(context: Context?, loadFromServer: Boolean, listener: IWPPersonPhotoListener?): Bitmap?

    fun asPatient(): IWPPatient?

    fun asUser(): IWPUser?

    fun isProxySubject(): Boolean
}
