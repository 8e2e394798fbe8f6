/*
 * Binds onForgotLoginInformationDismissed of an OrganizationCardViewModel as a no-argument
 * callback, which is why it uses arity 0 and Function0 rather than a Context parameter.
 */
package com.brivitra.patientengagement.authentication.login.models

import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions13(receiver: Any?) : FunctionReferenceImpl(0, receiver, OrganizationCardViewModel::class.java, "onForgotLoginInformationDismissed", "onForgotLoginInformationDismissed()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as OrganizationCardViewModel).onForgotLoginInformationDismissed()
    }
}
