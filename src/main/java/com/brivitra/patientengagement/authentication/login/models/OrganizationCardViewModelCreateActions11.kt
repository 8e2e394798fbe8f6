/*
 * Packages onForgotPasswordSelected of a bound OrganizationCardViewModel as a Context callback;
 * the arity of 1 given to the base class matches invoke's single parameter.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions11(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onForgotPasswordSelected", "onForgotPasswordSelected(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onForgotPasswordSelected(context)
    }
}
