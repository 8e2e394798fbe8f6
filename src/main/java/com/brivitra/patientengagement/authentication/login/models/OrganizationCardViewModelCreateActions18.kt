/*
 * Forwards a password string to setPassword on the bound OrganizationCardViewModel, so a callback
 * from String to Unit can target the view model directly.
 */
package com.brivitra.patientengagement.authentication.login.models

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions18(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "setPassword", "setPassword(Ljava/lang/String;)V", 0),
    Function1<String, Unit> {
    override fun invoke(password: String) {
        (receiver as OrganizationCardViewModel).setPassword(password)
    }
}
