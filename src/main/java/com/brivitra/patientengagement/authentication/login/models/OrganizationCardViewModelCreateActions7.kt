/*
 * Exposes onEditUsernameFieldSelected on the bound OrganizationCardViewModel as a one-argument
 * Context function; invoke does the cast and forwards the context with no other work.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions7(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onEditUsernameFieldSelected", "onEditUsernameFieldSelected(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onEditUsernameFieldSelected(context)
    }
}
