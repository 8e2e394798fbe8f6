package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics

import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

/* Composable lambdas used by EpicIDLabel.kt */
object ComposableSingletonsEpicIDLabelKt {
    // The label is hidden from accessibility services; its semantics are cleared.
    internal val `lambda$-618996533`: @Composable (String) -> Unit = { usernameText ->
        MyChartText(usernameText, Modifier.clearAndSetSemantics { }, FontRamp.Subtle)
    }
}
