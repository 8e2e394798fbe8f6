/*
 * Renders a list of extra login features, where each row shows a tinted icon, a label and a
 * chevron, with a divider above it. ExtraFeaturesContainer reads touch-exploration state from the
 * system AccessibilityManager and keeps it in remembered Compose state that a listener updates. It
 * passes that flag to each ExtraFeatureRow, which uses it to decide where the click target and the
 * button semantics sit: on the whole row when touch exploration is off, and only on the label when
 * it is on. A tap calls the feature's onSelected with the current context, but only while
 * isEnabled is true.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.view.accessibility.AccessibilityManager

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel.LoginFeatureModel
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.button.ProvidePreviewTheme
import com.brivitra.patientengagement.core.compose.button.LocalPETheme
import com.brivitra.patientengagement.core.session.IPETheme
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.core.ui.ImageLoaderImageView
import com.brivitra.patientengagement.core.images.LocalImageDataSource
import com.brivitra.patientengagement.core.utilities.UiUtil

/**
 * Builds one feature row. Exactly one element in the row is clickable and carries the feature name
 * with a button role; every other child clears its semantics so nothing is announced twice.
 */
@Composable
internal fun ExtraFeatureRow(
    theme: IPETheme,
    loginFeature: LoginFeatureModel,
    isAccessibilityEnabled: Boolean,
    isEnabled: Boolean
) {
    // The click lambdas and the tint-colour lookup use this composition context; the AndroidView
    // factory shadows it with its own parameter.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth()) {
        HorizontalDivider(
            thickness = 2.dp,
            color = colorResource(R.color.wp_VeryLightGrey)
        )
        Row(
            modifier = Modifier.fillMaxWidth()
                .then(
                    // Without touch exploration the whole row is the click target;
                    // with it, only the label is.
                    if (!isAccessibilityEnabled) {
                        // isEnabled is checked inside the lambda, so a disabled row still shows
                        // click feedback and a button role, and the tap is ignored.
                        Modifier
                            .clickable { if (isEnabled) loginFeature.onSelected(context) }
                            .semantics(mergeDescendants = true) {
                                contentDescription = loginFeature.name
                                role = Role.Button
                            }
                    } else {
                        Modifier
                    }
                )
                .padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keying on theme disposes and recreates the AndroidView when the theme instance
            // changes, so the factory runs again with the new tint colour.
            key(theme) {
                AndroidView(
                    factory = { context ->
                        ImageLoaderImageView(context).apply {
                            // The callback tints the loaded drawable in place with the theme's
                            // branded tint colour and returns it as the image to show.
                            loadImage(loginFeature.imageSource, null, null, null) { drawable ->
                                UiUtil.tintDrawable(
                                    drawable,
                                    theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
                                )
                                drawable
                            }
                        }
                    },
                    modifier = Modifier
                        .size(36.dp)
                        .clearAndSetSemantics {},
                    update = { view ->
                        view.loadImage(loginFeature.imageSource, null, null, null) { drawable ->
                            UiUtil.tintDrawable(
                                drawable,
                                theme.getBrandedColor(context, IPETheme.BrandedColor.TINT_COLOR)
                            )
                            // update runs once after the factory and again whenever state it reads
                            // changes, so a new view asks for the image in both places.
                            drawable
                        }
                    }
                )
            }
            // weight(1f) gives the label all remaining width, which pushes the chevron to the end
            // of the row.
            MyChartText(
                loginFeature.name,
                Modifier.weight(1f)
                    .padding(start = 16.dp)
                    .then(
                        if (isAccessibilityEnabled) {
                            // With touch exploration on, the label is the only focusable,
                            // clickable element, and its text semantics are replaced by the name
                            // and a button role.
                            Modifier
                                .clickable { if (isEnabled) loginFeature.onSelected(context) }
                                .clearAndSetSemantics {
                                    contentDescription = loginFeature.name
                                    role = Role.Button
                                }
                        } else {
                            // Otherwise the label's semantics are cleared, so the merged row
                            // description is not read alongside the text.
                            Modifier.clearAndSetSemantics {}
                        }
                    ),
                FontRamp.Body
            )
            // The chevron is decorative and is hidden from accessibility services.
            Image(
                painter = painterResource(R.drawable.wp_ic_chevron_end),
                contentDescription = null,
                modifier = Modifier.size(32.dp)
                    .clearAndSetSemantics { }
            )
        }
    }
}

/**
 * Stacks one ExtraFeatureRow per feature in list order. The same isEnabled and touch-exploration
 * flag apply to every row.
 */
@Composable
internal fun ExtraFeaturesContainer(
    loginFeatures: List<LoginFeatureModel>,
    isEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    // getSystemService may return null; every use below goes through ?. and treats a missing
    // manager as touch exploration being off.
    val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)

    // remember captures the initial state only once; later changes reach the rows only through the
    // listener below.
    val isTouchExplorationEnabledState = remember { mutableStateOf(accessibilityManager?.isTouchExplorationEnabled ?: false) }
    // Keyed on the manager, the listener is registered once and removed on dispose, so it does not
    // outlive the composable.
    DisposableEffect(
        accessibilityManager,
        effect = {
            val listener = AccessibilityManager.TouchExplorationStateChangeListener { enabled ->
                isTouchExplorationEnabledState.value = enabled
            }
            accessibilityManager?.addTouchExplorationStateChangeListener(listener)
            return@DisposableEffect onDispose {
                accessibilityManager?.removeTouchExplorationStateChangeListener(listener)
            }
        }
    )

    Column(modifier = modifier) {
        // No key is given, so rows are identified by their position in the list.
        loginFeatures.forEach {
            ExtraFeatureRow(
                theme = LocalPETheme.current,
                loginFeature = it,
                isAccessibilityEnabled = isTouchExplorationEnabledState.value,
                isEnabled = isEnabled
            )
        }
    }
}

/**
 * The preview shows three identical sample features with no-op handlers on a grey background
 * inside the preview theme.
 */
@Preview
@Composable
fun PreviewExtraFeaturesContainer() {
    ProvidePreviewTheme {
        ExtraFeaturesContainer(
            loginFeatures = listOf(
                LoginFeatureModel(
                    name = "Feature 1",
                    imageSource = LocalImageDataSource(
                        LocalContext.current, R.drawable.wp_manage_care_icon
                    ),
                    onSelected = { }
                ),
                LoginFeatureModel(
                    name = "Feature 1",
                    imageSource = LocalImageDataSource(
                        LocalContext.current, R.drawable.wp_manage_care_icon
                    ),
                    onSelected = { }
                ),
                LoginFeatureModel(
                    name = "Feature 1",
                    imageSource = LocalImageDataSource(
                        LocalContext.current, R.drawable.wp_manage_care_icon
                    ),
                    onSelected = { }
                )
            ),
            isEnabled = true,
            modifier = Modifier.background(color = Color(0xFFd8d8d8))
        )
    }
}
