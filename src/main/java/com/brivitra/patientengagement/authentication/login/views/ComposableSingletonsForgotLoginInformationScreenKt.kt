package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

import com.brivitra.patientengagement.core.compose.bar.menu.item.CoreBarMenuItemAppPreferences

/* Composable lambdas used by ForgotLoginInformationScreen.kt */
object ComposableSingletonsForgotLoginInformationScreenKt {
    /**
     * Two empty strings, four true flags then false, and four callbacks that do nothing; the order
     * must match the parameter order of ForgotLoginInformationContent.
     */
    internal val `lambda$1116539294`: @Composable () -> Unit = {
        ForgotLoginInformationContent("", "", "Conservancy Park Clinics", true, true, true, true, false, { }, { }, { }, { })
    }

    // Menu content: the app preferences item, dismissing the menu when used.
    internal val `lambda$1840794344`: @Composable ColumnScope.(() -> Unit) -> Unit = { onDismiss ->
        CoreBarMenuItemAppPreferences(onDismiss)
    }
}
