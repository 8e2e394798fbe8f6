/*
 * Routes a back-press callback that carries a Context to onBackPressed on the bound
 * OrganizationCardViewModel; the cast in invoke fails if some other object was bound.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.FunctionReferenceImpl

private class OrganizationCardViewModelCreateActions4(receiver: Any?) : FunctionReferenceImpl(1, receiver, OrganizationCardViewModel::class.java, "onBackPressed", "onBackPressed(Landroid/content/Context;)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).onBackPressed(context)
    }
}
