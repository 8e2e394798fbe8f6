/*
 * Lets a bound OrganizationCardViewModel's onForgotUsernameSelected be passed as a one-argument
 * Context callback; invoke casts the receiver and forwards the context unchanged.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions10(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onForgotUsernameSelected", "onForgotUsernameSelected(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onForgotUsernameSelected(context)
    }
}
