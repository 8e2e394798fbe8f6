/*
 * Base view model with two loading statuses that anyone can read but only subclasses can set; both
 * stay UNSPECIFIED until a subclass records progress.
 */
package com.brivitra.patientengagement.core.model

import android.app.Application
import androidx.lifecycle.AndroidViewModel

abstract class LiveModel(application: Application) : AndroidViewModel(application) {

    open var loadingStatus: LoadingStatus = LoadingStatus.UNSPECIFIED
        protected set

    enum class LoadingStatus {
        UNSPECIFIED, LOADING, SUCCESS, FAILURE, CANCELED
    }

    interface ILiveModelHolder {
        //marker interface
    }

    open var myChartCentralLoadingStatus = LoadingStatus.UNSPECIFIED
        protected set
}
