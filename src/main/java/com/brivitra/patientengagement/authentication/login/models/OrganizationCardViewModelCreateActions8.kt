/*
 * Wraps onCredentialLoginSelected of a bound OrganizationCardViewModel as a Context callback; the
 * name and signature passed to the base class describe that target for reflection and equality.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions8(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onCredentialLoginSelected", "onCredentialLoginSelected(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onCredentialLoginSelected(context)
    }
}
