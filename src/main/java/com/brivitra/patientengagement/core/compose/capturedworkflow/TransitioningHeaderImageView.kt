package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.annotation.DrawableRes
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

import kotlinx.coroutines.delay

/**
 * A customizable view that handles the transitions between the header images.
 *
 * @param portraitResList A list of portrait header images.
 * @param landscapeResList A list of landscape header images.
 * @param isPortrait A [Boolean] value whether the screen is being displayed in landscape or portrait mode.
 * @param useClipHeader A [Boolean] value whether the header image should be clipped.
 */
@Composable
fun TransitioningHeaderImageView(
    @DrawableRes portraitResList: List<Int>,
    @DrawableRes landscapeResList: List<Int>,
    isPortrait: Boolean,
    useClipHeader: Boolean
) {
    var currentIndex by remember { mutableIntStateOf(0) }

    // Keyed on Unit, this runs once while the view stays composed, so the index moves at most one
    // step, from 0 to 1, after one second; a one-image list never advances.
    LaunchedEffect(Unit) {
        delay(1000)
        if (currentIndex != portraitResList.lastIndex) {
            currentIndex++
        }
    }
    // Both fades last 1500 ms; the new image starts fading in 90 ms after the old one starts
    // fading out.
    AnimatedContent(targetState = currentIndex, transitionSpec = {
        fadeIn(animationSpec = tween(1500, delayMillis = 90)) togetherWith fadeOut(
            animationSpec = tween(1500)
        )
    }
    ,
        label = "HeaderImageAnim"
    ) { targetIndex ->

        val iconResource =
            if (isPortrait && landscapeResList.isNotEmpty()) landscapeResList[targetIndex] else portraitResList[targetIndex]

        // Clipping applies only when requested and not in portrait.
        if (useClipHeader && !isPortrait) {
            ClipHeaderImageView(iconResource, isPortrait = isPortrait)
        } else {
            BasicHeaderImageView(iconResource)
        }
    }
}
