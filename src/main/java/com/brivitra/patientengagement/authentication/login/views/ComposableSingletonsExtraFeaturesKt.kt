/*
 * Holds one stored composable that renders the extra-features container with two fixed feature
 * entries and passes true as its final argument. Each entry pairs an image built from a drawable
 * resource with a label and an empty click handler.
 */
package com.brivitra.patientengagement.authentication.login.views

import android.graphics.drawable.BitmapDrawable

import androidx.appcompat.content.res.AppCompatResources
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext

import com.brivitra.patientengagement.authentication.R
import com.brivitra.patientengagement.authentication.login.models.OrganizationCardViewModel
import com.brivitra.patientengagement.core.images.LocalImageDataSource

/* Composable lambdas used by ExtraFeatures.kt */
object ComposableSingletonsExtraFeaturesKt {
    /**
     * Each drawable is read through the current composition's context and cast with as
     * BitmapDrawable, so a resource that is not a bitmap, or a lookup that returns null, throws
     * when this lambda runs.
     */
    internal val `lambda$-1796544417`: @Composable () -> Unit = {
        ExtraFeaturesContainer(
            listOf(
                OrganizationCardViewModel.LoginFeatureModel(
                    LocalImageDataSource(AppCompatResources.getDrawable(LocalContext.current, R.drawable.read_indicator_beaker) as BitmapDrawable),
                    "Buy magic potions",
                    { }
                ),
                OrganizationCardViewModel.LoginFeatureModel(
                    LocalImageDataSource(AppCompatResources.getDrawable(LocalContext.current, R.drawable.heart_in_hands) as BitmapDrawable),
                    "Ash nazg durbatulûk",
                    { }
                )
            ),
            true
        )
    }
}
