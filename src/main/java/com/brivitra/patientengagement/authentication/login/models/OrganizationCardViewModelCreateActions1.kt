/*
 * Exposes handleChangeMode on a bound OrganizationCardViewModel as a function value that takes a
 * Context, so it can be stored and invoked like a lambda.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions1(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "handleChangeMode", "handleChangeMode(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).handleChangeMode(context)
    }
}
