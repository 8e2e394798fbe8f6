package com.brivitra.patientengagement.authentication.models

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.session.IPEUser
import com.brivitra.patientengagement.core.utilities.DeviceUtil
import com.google.gson.annotations.SerializedName

/**
 * A class to represent a trusted device.
 */
class TrustedDevice
/**
 * Constructs a [TrustedDevice] instance for the given user.
 *
 * The [id] property is a string that uniquely represents the device.
 * The [name] property is the device name.
 * The [model] property is the model of the device.
 * The [appID] is an identifying string that the hosting app can use to distinguish itself.
 */(user: IPEUser) {
    // The JSON keys are fixed by these annotations, so renaming the properties does not change the
    // serialized form.
    @SerializedName("ID")
    val id: String

    @SerializedName("Name")
    val name: String

    @SerializedName("Model")
    val model: String

    @SerializedName("App")
    val appID: String

    // All values are read once at construction; the id is derived from the given user.
    init {
        id = DeviceUtil.getID(user)
        name = DeviceUtil.getName()
        model = DeviceUtil.getModel()
        val applicationComponentAPI = ComponentAPIProvider.getComponentAPI(
            ComponentAPIKey.Application,
            IApplicationComponentAPI::class.java
        )
        // With no application component API registered, appID is an empty string, never null.
        appID = applicationComponentAPI?.appIdentifier ?: ""
    }
}
