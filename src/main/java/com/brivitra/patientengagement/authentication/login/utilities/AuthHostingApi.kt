package com.brivitra.patientengagement.authentication.login.utilities

import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingApplication
import com.brivitra.patientengagement.authentication.IAuthenticationComponentHostingKtx
import com.brivitra.patientengagement.core.component.ComponentAPIKey
import com.brivitra.patientengagement.core.component.ComponentAPIProvider
import com.brivitra.patientengagement.core.component.IDeepLinkComponentAPI

/** The application hosting the authentication component, or null when none is registered. */
val authHostingApi: IAuthenticationComponentHostingApplication?
    get() = IAuthenticationComponentHostingApplication.getInstance()

/** The hosting application's suspend functions, when it offers them. */
val authHostingApiKtx: IAuthenticationComponentHostingKtx?
    get() = authHostingApi as? IAuthenticationComponentHostingKtx

/** The deep link component, or null when none is registered. */
internal val deepLinkManager: IDeepLinkComponentAPI?
    get() = ComponentAPIProvider.getComponentAPI(ComponentAPIKey.DeepLinkManager, IDeepLinkComponentAPI::class.java)
