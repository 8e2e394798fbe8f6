/*
 * Binds onEditPasskeyIdentifierSelected of an OrganizationCardViewModel as a function that takes a
 * Context, so the selection handler can be stored and invoked like a lambda.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions6(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onEditPasskeyIdentifierSelected", "onEditPasskeyIdentifierSelected(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onEditPasskeyIdentifierSelected(context)
    }
}
