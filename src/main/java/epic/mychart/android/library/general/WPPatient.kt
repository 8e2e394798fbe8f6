package epic.mychart.android.library.general

import android.content.Context
import android.graphics.Bitmap

import com.brivitra.patientengagement.authentication.login.models.MyChartPatient
import com.brivitra.patientengagement.authentication.login.models.MyChartUser
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.images.IImageLoaderListener
import com.brivitra.patientengagement.core.images.ImageLoader
import com.brivitra.patientengagement.core.images.PersonPhotoDataSource
import com.brivitra.patientengagement.core.session.IPEPatient
import com.brivitra.patientengagement.core.utilities.DateUtil

import epic.mychart.android.library.alerts.AlertManager
import com.brivitra.patientengagement.core.alerts.IPEAlert
import epic.mychart.android.library.api.interfaces.IWPPatient
import epic.mychart.android.library.api.interfaces.IWPPersonPhotoListener

/**
 * WPPatient
 *
 * This represents a patient proxy.
 */
class WPPatient : MyChartPatient(), IWPPatient {

    override fun getPhoto(context: Context?, loadFromServer: Boolean, listener: IWPPersonPhotoListener?): Bitmap? {
        return PersonPhotos.loadBitmapWithListener(context, this, loadFromServer, listener)
    }

    override fun getPhoto(context: Context?, loadFromServer: Boolean, listener: IImageLoaderListener?): Bitmap? {
        return PersonPhotos.loadBitmap(context, this, loadFromServer, listener)
    }

    /**
     * Gets the feature load status for this patient.
     *
     * @param useCache If true, returns the status held by this patient. If false, the status is
     * looked up through the current user's patient list.
     *
     * @return The feature load status for this patient.
     */
    fun loadFeatureStatus(useCache: Boolean): IAuthenticationComponentAPI.FeatureLoadStatus {
        // With useCache true this reads the status held on this object through super. It must not
        // call getFeatureLoadStatus(), because the override below goes through
        // WPUser.getFeatureStatusForAccount, which calls back here with useCache true and would
        // then loop forever.
        return if (useCache) {
            super.getFeatureLoadStatus()
        } else {
            WPUser.getFeatureStatusForAccount(accountId)
        }
    }

    override fun updateColorIndex(colorIndex: Int) {
        // An unchanged index returns early, so nothing is written or copied to the current user.
        if (colorIndex != super.colorIndex) {
            super.updateColorIndex(colorIndex)
            // Only a record whose account ID matches the current user's is copied to the user.
            // With no current user, isProxySubject is true, so nothing is copied.
            if (!isProxySubject()) {
                //User access and proxy subject to proxy access will share color, propagate
                val user = WPUser.getCurrentUser()
                user?.updateColorIndex(colorIndex)
            }
        }
    }

    override fun updateNickname(nickname: String?) {
        if (nickname != super.getNickname()) {
            super.updateNickname(nickname)
            // The value is read back after the update, so the user receives what super stored
            // rather than the raw argument.
            val updatedNickname = getNickname()
            if (!isProxySubject()) {
                val user = WPUser.getCurrentUser()
                user?.updateNickname(updatedNickname)
            }
        }
    }

    override fun updatePhoto(bitmap: Bitmap?) {
        super.updatePhoto(bitmap)
        //Remove from cache so new photo can be loaded
        ImageLoader.evictFromCache(PersonPhotoDataSource(this, null, null))
    }

    /**
     * Gets the expiration date of the patient's account, formatted in the long month, date, year
     * style.
     */
    fun getAccessExpirationString(): String {
        return DateUtil.formatDate(this.accessExpirationDate, DateUtil.DateFormatStyle.LONG_MONTH_DATE_YEAR)
    }

    override fun getAlerts(): List<IPEAlert> {
        return AlertManager.getInstance().getCachedAlertsForPatient(this)
    }

    override fun getColor(context: Context): Int {
        return PersonPhotos.themeColorIndex(context, this)
    }

    /**
     * @return the feature load status of this patient's account.
     */
    override fun getFeatureLoadStatus(): IAuthenticationComponentAPI.FeatureLoadStatus {
        // The status comes from the entry in the current user's list that has the same accountId,
        // not from this object. It is UNKNOWN when there is no user or no matching entry.
        return WPUser.getFeatureStatusForAccount(accountId)
    }

    /**
     * @return the patient's index in the current proxy list.
     */
    override val patientIndex: Int get() {
        val user: MyChartUser? = WPUser.getCurrentUser()
        val proxyList: MutableList<MyChartPatient>? = user?.patientData
        // indexOf matches by identifier through equals. The result is 0 when there is no current
        // user, but -1 when a user exists and this patient is not in the list.
        return proxyList?.indexOf(this) ?: 0
    }

    override fun getAccountId(): String = accountId

    override fun getTextColor(context: Context): Int {
        return PersonPhotos.accountColor(context, this)
    }

    /**
     * @return true if patient has any allowed service areas, else false
     */
    fun hasAllowedServiceAreas(): Boolean {
        return this.allowedServiceAreas.isNotEmpty()
    }

    override fun equals(other: Any?): Boolean {
        // Any IPEPatient with the same identifier is equal to this one, even if it is not a
        // WPPatient.
        return other is IPEPatient && getIdentifier() == other.getIdentifier()
    }

    override fun hashCode(): Int {
        return accountId.hashCode()
    }

    override fun isProxySubject(): Boolean {
        // This is also true when there is no current user, because null never equals accountId.
        return WPUser.getCurrentUser()?.accountId != accountId
    }

    override fun asUser(): Nothing? {
        // A patient is never a user.
        return null
    }

    override fun asPatient(): WPPatient {
        return this
    }

    companion object {
        /**
         * Obtain the index of a given patient in the current user's patient list.
         *
         * @param patient the target object
         * @return the index of the patient, or 0 if it is not found
         */
        @JvmStatic
        fun indexInPatients(patient: IPEPatient): Int {
            // The -1 that indexOf returns for a missing patient is clamped to 0, so a patient that
            // is not found maps to the first entry.
            return maxOf(0, getPatients().indexOf(patient))
        }

        /**
         * Provide a type-safe record of patients in the current user's account, if any.
         *
         * @return the list of currently known patient records
         */
        @JvmStatic
        fun getPatients(): List<WPPatient> {
            // The list is empty when there is no current user.
            return WPUser.getCurrentUser()?.getPatientList() ?: emptyList()
        }
    }
}
