/*
 * Turns onForgotLoginInformationSelected on a bound OrganizationCardViewModel into a one-argument
 * function value; each invoke casts the receiver and passes the Context straight through.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions12(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onForgotLoginInformationSelected", "onForgotLoginInformationSelected(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onForgotLoginInformationSelected(context)
    }
}
