/*
 * Top-level internal getters that look up one component API each from ComponentAPIProvider,
 * pairing a ComponentAPIKey with the matching interface class. Every getter but the persistent
 * storage one returns the provider's nullable result unchanged, so callers must handle an absent
 * API themselves.
 */
package com.brivitra.patientengagement.core.component.util

import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IApplicationComponentAPI
import com.brivitra.patientengagement.core.component.IAuthenticationComponentAPI
import com.brivitra.patientengagement.core.component.IHomePageComponentAPI
import com.brivitra.patientengagement.core.component.IInfectionControlComponentAPI
import com.brivitra.patientengagement.core.component.IMyChartRefComponentAPI
import com.brivitra.patientengagement.core.component.IOnboardingComponentAPI
import com.brivitra.patientengagement.core.component.IPersistentStorageComponentAPI

/**
 * Global component api delegate to retrieve commonly used APIs
 */

internal fun getApplicationAPI(): IApplicationComponentAPI? {
    // The key and the class literal must name the same component, because the provider is asked
    // for that key typed as the given interface.
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Application, IApplicationComponentAPI::class.java)
}

internal fun getAuthenticationAPI(): IAuthenticationComponentAPI? {
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Authentication, IAuthenticationComponentAPI::class.java)
}

internal fun getHomePageAPI(): IHomePageComponentAPI? {
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.HomePage, IHomePageComponentAPI::class.java)
}

internal fun getInfectionControlAPI(): IInfectionControlComponentAPI? {
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.InfectionControl, IInfectionControlComponentAPI::class.java)
}

internal fun getOnboardingAPI(): IOnboardingComponentAPI? {
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.Onboarding, IOnboardingComponentAPI::class.java)
}

/**
 * The only getter with a non-null return type: it throws IllegalStateException if the lookup
 * yields null, so calling it before the persistent storage API is available fails fast instead of
 * returning null.
 */
internal fun getPersistentStorageAPI(): IPersistentStorageComponentAPI {
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.PersistentStorage, IPersistentStorageComponentAPI::class.java)
        ?: throw IllegalStateException("Persistent Storage Component API is not initialized")
}

internal fun getMyChartRefAPI(): IMyChartRefComponentAPI? {
    // A null result passes straight to the caller, so callers need a fallback for when no
    // MyChartRef API is available.
    return ComponentAPIProvider.getComponentAPI(ComponentAPIKey.MyChartRef, IMyChartRefComponentAPI::class.java)
}
