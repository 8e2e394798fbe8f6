/*
 * Exposes launchSignUp as a Context callback through an adapted reference: the target also takes a
 * Boolean, and invoke leaves it out, so the method's default value applies.
 */
package com.brivitra.patientengagement.authentication.login.models

import android.content.Context
import kotlin.jvm.internal.AdaptedFunctionReference

private class OrganizationCardViewModelCreateActions3(receiver: Any?) : AdaptedFunctionReference(1, receiver, OrganizationCardViewModel::class.java, "launchSignUp", "launchSignUp(Landroid/content/Context;Z)V", 0),
    Function1<Context, Unit> {
    override fun invoke(context: Context) {
        (receiver as OrganizationCardViewModel).launchSignUp(context)
    }
}
