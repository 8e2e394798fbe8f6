/*
 * Adapts setUsername to a two-argument callback that passes the entered username and then the
 * LoginMode, in the order given by the arity of 2 and the recorded signature.
 */
package com.brivitra.patientengagement.authentication.login.models

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions19(receiver: Any?) : FunctionReferenceImpl(2, receiver, OrganizationCardViewModel::class.java, "setUsername", "setUsername(Ljava/lang/String;Lcom/brivitra/patientengagement/authentication/login/models/LoginMode;)V", 0),
    Function2<String, LoginMode, Unit> {
    override fun invoke(username: String, loginMode: LoginMode) {
        (receiver as OrganizationCardViewModel).setUsername(username, loginMode)
    }
}
