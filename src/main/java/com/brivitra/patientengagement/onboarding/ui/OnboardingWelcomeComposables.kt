/*
 * Wraps caller-supplied onboarding content in a translucent, rounded, vertically scrollable card
 * and overlays a down-arrow button at its bottom centre. The scroll state created here is shared
 * with the arrow. A derived flag from that state decides whether the arrow is shown, and tapping
 * the arrow animates the same state to its end. The arrow fades and slides in while more content
 * lies below and slides out once the end is reached.
 */
package com.brivitra.patientengagement.onboarding.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.hideFromAccessibility
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.button.CoreButtonImageSpec
import com.brivitra.patientengagement.core.compose.button.ImageButton
import com.brivitra.patientengagement.core.compose.button.ImageButtonCustomColors
import com.brivitra.patientengagement.onboarding.R
import kotlinx.coroutines.launch

@Composable
fun OnboardingWelcomeContentContainer(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    val scrollState = rememberScrollState()

    // derivedStateOf makes readers recompose only when the boolean flips, not on every scrolled
    // pixel.
    val canScrollDown by remember {
        derivedStateOf { canScrollDown(scrollState) }
    }

    Box(
        modifier = modifier,
    ) {
        // Modifier order matters here. The background covers the padded area, and the padding sits
        // outside verticalScroll, so the 16dp inset stays fixed while the content scrolls within
        // it.
        Column(
            modifier = Modifier
                .background(
                    color = Color.White.copy(alpha = 0.75f),
                    shape = RoundedCornerShape(8.dp)
                )
                .padding(16.dp)
                .verticalScroll(scrollState),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            content()
        }
        // Drawn after the Column inside the Box, so the arrow sits over the card's bottom edge.
        // Each offset lambda receives the arrow's full height and returns half of it, so a
        // 48px-tall arrow enters from and exits to 24px below its resting place.
        AnimatedVisibility(
            modifier = Modifier.align(Alignment.BottomCenter),
            visible = canScrollDown,
            enter = fadeIn() + slideInVertically(
                initialOffsetY = ::halveDuration
            ),
            exit = fadeOut() + slideOutVertically(
                targetOffsetY = ::halveOffset
            ),
        ) {
            ArrowButton(scrollState)
        }
    }
}

/**
 * Hidden from accessibility services, so it only offers a touch shortcut to the bottom of the
 * content.
 */
@Composable
private fun ArrowButton(scrollState: ScrollState) {
    val scrollCoroutineScope = rememberCoroutineScope()

    ImageButton(
        icon = CoreButtonImageSpec.drawable(
            resourceId = R.drawable.chevrondown,
            padding = 4.dp
        ),
        testTag = "welcomeContent_scrollDown",
        modifier = Modifier
            .padding(bottom = 4.dp)
            .semantics(mergeDescendants = false) { hideFromAccessibility() },
        iconSize = 40.dp,
        customColors = ImageButtonCustomColors(
            fill = Color(71, 71, 71),
            icon = Color.White
        ),
        onClick = remember(scrollCoroutineScope, scrollState) {
            {
                // animateScrollTo suspends, so the click launches it in a scope tied to this
                // composable, which cancels the animation if the button leaves composition.
                scrollCoroutineScope.launch {
                    scrollState.animateScrollTo(scrollState.maxValue)
                }
            }
        }
    )
}

private fun halveDuration(duration: Int) = duration / 2

private fun halveOffset(offset: Int) = offset / 2

private fun canScrollDown(state: ScrollState): Boolean {
    // ScrollState reports Int.MAX_VALUE until the content has been measured, so this check keeps
    // the arrow hidden before the first layout.
    if (state.maxValue == Int.MAX_VALUE) {
        // An unbounded max value is treated as not scrollable.
        return false
    }
    // With maxValue 300, a value of 120 gives true and a value of 300 gives false. A maxValue of 0
    // means the content fits, so the result is false.
    return state.maxValue > 0 && state.value < state.maxValue
}
