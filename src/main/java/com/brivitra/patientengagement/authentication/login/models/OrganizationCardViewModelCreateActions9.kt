/*
 * Forwards a Context to the forgot-password handler named in the signature on the bound
 * OrganizationCardViewModel, so that method can be used as a one-argument function value.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions9(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onForgotEpicIDPassword", "onForgotEpicIDPassword(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onForgotEpicIDPassword(context)
    }
}
