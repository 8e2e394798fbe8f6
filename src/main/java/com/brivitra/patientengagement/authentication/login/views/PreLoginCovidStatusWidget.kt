package com.brivitra.patientengagement.authentication.login.views

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.core.component.util.getInfectionControlAPI
import com.brivitra.patientengagement.core.model.LiveModel
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.session.IPETheme

/**
 * Composable for the pre-login covid status widget provided by the infection control component.
 *
 * @param model live model passed to the widget
 * @param phonebookEntry The phonebook entry passed to the widget
 * @param theme The theme to use when drawing the widget
 */
@Composable
fun PreLoginCovidStatusWidget(
    model: LiveModel?,
    phonebookEntry: IPEPhonebookEntry,
    theme: IPETheme,
    modifier: Modifier = Modifier
) {
    // These values are read here, outside remember, because its calculation lambda is not
    // composable and cannot read composition locals itself.
    val context = LocalContext.current
    val viewModelStoreOwner = LocalViewModelStoreOwner.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // remember has no keys, so the view is built once and kept for as long as this call stays in
    // the composition. Later changes to model, phonebookEntry or theme do not rebuild it. A null
    // result is also kept.
    val widgetView = remember {
        getInfectionControlAPI()?.preloginCovidStatusWidget(
            context,
            viewModelStoreOwner,
            lifecycleOwner,
            phonebookEntry,
            theme,
            model
        )
    }
    // Nothing to show when the infection control component is unavailable
    if (widgetView == null) {
        return
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier
    ) {
        // The divider sits above the widget and is only drawn when the widget exists.
        Divider(thickness = 2.dp, color = colorResource(id = R.color.wp_VeryLightGrey))
        // factory returns the remembered view, so every recomposition reuses the same instance.
        AndroidView(
            factory = { widgetView },
            Modifier.fillMaxWidth().padding(horizontal = 16.dp)
        )
    }
}
