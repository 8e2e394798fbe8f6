/*
 * Renders a horizontal pager of fun-fact pages over a solid-color background with a curved bottom
 * edge. EpicFunFactCollectionView picks the facts once and takes the background height, pager
 * height and page height from view-model estimates, using the available width. It builds one page
 * composable per fact. Focus comes from the view model's visible LiveData, which is observed while
 * the composable stays in the tree. Page changes from the pager update currentPage, which scrolls
 * the pager and, when focus is on, asks for focus on the fact text.
 */
package com.brivitra.patientengagement.homepage.header

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.traversalIndex
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.min
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.Observer
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.compose.MyChartTextSegment
import com.brivitra.patientengagement.core.compose.MyChartTextSegmentAttribute
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp
import com.brivitra.patientengagement.homepage.R
import com.brivitra.patientengagement.homepage.header.webservice.EpicFunFact
import kotlin.math.min
import kotlinx.coroutines.delay

@Composable
fun EpicFunFactCollectionView(viewModel: EpicFunFactsViewModel, backgroundColor: Int, textColor: Int) {
    val context = LocalContext.current
    // Remembered with no keys, so the facts are picked once when this composable enters the
    // composition and are not picked again on recomposition.
    val facts = remember { viewModel.selectFacts(context) }
    // The page count comes from getFactsPerPage() through the lambda, while facts.size is passed
    // separately to MyChartPagerView below.
    val pagerState = rememberPagerState(initialPage = 0, pageCount = { viewModel.getFactsPerPage() })
    var currentPage by remember { mutableIntStateOf(0) }
    val focusRequester = remember { FocusRequester() }
    var isFocusEnabled by remember { mutableStateOf(false) }
    // observeForever is not tied to a lifecycle, so the returned LiveDataObserverDisposable must
    // remove the observer. Keying the effect on viewModel means a new view model removes the old
    // observer and registers a fresh one.
    DisposableEffect(viewModel) {
        val observer = Observer<Boolean> { isFocusEnabled = it }
        viewModel.getVisible().observeForever(observer)
        LiveDataObserverDisposable(viewModel, observer)
    }
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .semantics { isTraversalGroup = true }
    ) {
        val density = LocalDensity.current
        // Available width minus a small margin, capped at 500dp
        val contentConstraints = Constraints(
            maxWidth = min(
                constraints.maxWidth - with(density) { 10.dp.toPx() }.toInt(),
                with(LocalDensity.current) { 500.dp.toPx() }.toInt()
            ),
            maxHeight = Constraints.Infinity
        )
        // The estimate gets the content constraints, with unbounded height, and half the screen
        // height as its second argument.
        val windowHeight = viewModel.getSwoopHeightEstimate(
            contentConstraints,
            LocalConfiguration.current.screenHeightDp.dp / 2
        )
        // The curve depth is 90dp in pixels; at a display density of 2.75 that is 247.5px. The
        // same value shapes the swoop and is subtracted when sizing the pager.
        val curveHeightPx = LocalContext.current.resources.displayMetrics.density * 90
        SwoopBackground(backgroundColor, windowHeight, curveHeightPx)
        val windowHeightPx = with(LocalDensity.current) { windowHeight.toPx() }
        val pagerHeight = with(LocalDensity.current) {
            // calculateSpacing gets the height above the curve and the full window height, both in
            // pixels, and its pixel result is turned into dp.
            viewModel.calculateSpacing(windowHeightPx - curveHeightPx, windowHeightPx).toDp()
        }
        // These values are written into the view model during composition, so the page lambdas
        // below read getContainerHeight() after it has been set to the window height less 95dp.
        viewModel.setDensity(pagerHeight)
        viewModel.setContainerHeight(windowHeight - 95.dp)
        // Each fact becomes a composable lambda. getContainerHeight() is read when the pager
        // composes that page, not when the list is built.
        val pages = facts.map { fact ->
            @Composable {
                EpicFunFactView(
                    fact,
                    contentConstraints,
                    focusRequester,
                    isFocusEnabled,
                    viewModel,
                    backgroundColor,
                    textColor,
                    viewModel.getContainerHeight()
                )
            }
        }
        // The two colors are textColor and a 50/50 blend of background and text. Black and white
        // blend to a mid gray. The pager height is 20dp less than the computed spacing.
        MyChartPagerView(
            pagerState,
            isFocusEnabled,
            pages,
            facts.size,
            Color(textColor),
            Color(ColorUtils.blendARGB(backgroundColor, textColor, 0.5f)),
            pagerHeight - 20.dp,
            { currentPage = it },
            "Fact"
        )
    }
    // Keep the tracked page in sync with the pager's current page
    LaunchedEffect(pagerState.currentPage) {
        currentPage = pagerState.currentPage
    }
    // Jump to the tracked page and, when focus is enabled, move focus to the fact text
    LaunchedEffect(currentPage) {
        // scrollToPage jumps straight to the page with no animation. The focus request targets the
        // one FocusRequester shared by every page's text.
        pagerState.scrollToPage(currentPage)
        if (isFocusEnabled) {
            delay(10)
            focusRequester.requestFocus()
        }
    }
}

/**
 * Shows one fact. The image is sized to a height measured by the view model, the text below it is
 * capped in width, and an optional link button follows. All of it sits in a scroll column inside a
 * Column capped at maxHeight, so long content scrolls instead of growing.
 */
@Composable
fun EpicFunFactView(
    content: EpicFunFact,
    constraints: Constraints,
    focusRequester: FocusRequester,
    isFocusable: Boolean,
    viewModel: EpicFunFactsViewModel,
    backgroundColor: Int,
    textColor: Int,
    maxHeight: Dp
) {
    Column(
        modifier = Modifier.heightIn(max = maxHeight),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val painter = painterResource(content.img)
        val imageHeight = viewModel.measureImageHeight(content, constraints)
        val scrollState = rememberScrollState()
        // The text width is the screen width less 10dp, capped at 500dp. A 411dp screen gives
        // 401dp, and a 600dp screen gives 500dp.
        val maxTextWidth = LocalConfiguration.current.screenWidthDp.dp - 10.dp
        // Hint facts start with the bold hint string and a space, then the fact text. Other facts
        // show only the fact text.
        val segments = if (content.isMyChartHint) {
            listOf(
                MyChartTextSegment(
                    stringResource(R.string.wp_epicfun_mychart_hint),
                    FontRamp.Body,
                    listOf(MyChartTextSegmentAttribute.BOLD),
                    textColor
                ),
                MyChartTextSegment(" ", FontRamp.Body, overrideColor = textColor),
                MyChartTextSegment(stringResource(content.fact), FontRamp.Body, overrideColor = textColor)
            )
        } else {
            listOf(MyChartTextSegment(stringResource(content.fact), FontRamp.Body, overrideColor = textColor))
        }
        Box {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .semantics { isTraversalGroup = true },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // When altText is null the content description is null, so accessibility services
                // treat the image as decorative. traversalIndex 1f puts it after the text.
                Image(
                    painter,
                    content.altText?.let { stringResource(it) },
                    Modifier
                        .height(imageHeight)
                        .semantics { traversalIndex = 1f }
                )
                // Text is read before the image by accessibility services
                MyChartText(
                    segments,
                    Modifier
                        .width(min(maxTextWidth, 500.dp))
                        .padding(start = 5.dp, top = 5.dp, end = 5.dp)
                        .semantics { traversalIndex = 0f }
                        .focusRequester(focusRequester)
                        .then(if (isFocusable) Modifier.focusable() else Modifier)
                )
                // The button appears only for hint facts that have buttonText. A click does
                // nothing when deepLink or the listener is null.
                if (content.isMyChartHint && content.buttonText != null) {
                    Spacer(Modifier.padding(5.dp))
                    LinkToActivityButton(
                        {
                            content.deepLink?.let { viewModel.getFactsListener()?.onSelected(it) }
                        },
                        stringResource(content.buttonText),
                        textColor
                    )
                }
            }
            // Fade the edges where more content can be scrolled into view
            if (scrollState.canScrollForward || scrollState.canScrollBackward) {
                // This overlay has no children of its own and matches the scroll column's size, so
                // it draws only the gradients over the content. Each fade covers 20% of the height
                // at the end that can scroll. For a 300px box, the bottom fade runs from y=240 to
                // y=300, from transparent to the background at 80% alpha.
                Box(
                    Modifier
                        .matchParentSize()
                        .graphicsLayer { alpha = 1f }
                        .drawWithContent {
                            drawContent()
                            if (scrollState.canScrollForward) {
                                drawRect(
                                    Brush.verticalGradient(
                                        listOf(Color.Transparent, Color(backgroundColor).copy(alpha = 0.8f)),
                                        startY = 0.8f * size.height,
                                        endY = size.height
                                    )
                                )
                            }
                            if (scrollState.canScrollBackward) {
                                drawRect(
                                    Brush.verticalGradient(
                                        listOf(Color(backgroundColor).copy(alpha = 0.8f), Color.Transparent),
                                        startY = 0f,
                                        endY = size.height * 0.2f
                                    )
                                )
                            }
                        }
                )
            }
        }
    }
}

/**
 * A pill with a rounded border in the text color, holding the label and a tinted arrow. The arrow
 * has an empty description, and the whole Box reports the Button role.
 */
@Composable
fun LinkToActivityButton(onClick: () -> Unit, text: String, textColor: Int) {
    Box(
        Modifier
            .border(1.dp, Color(textColor), RoundedCornerShape(5.dp))
            .background(Color.Transparent, RoundedCornerShape(5.dp))
            .clickable(onClick = onClick)
            .wrapContentSize()
            .semantics { role = Role.Button }
    ) {
        Row(Modifier.padding(5.dp), verticalAlignment = Alignment.CenterVertically) {
            MyChartText(text, color = Color(textColor))
            Image(
                painterResource(R.drawable.arrowrightsmall),
                "",
                Modifier.size(25.dp),
                colorFilter = ColorFilter.tint(Color(textColor))
            )
        }
    }
}

/**
 * Background with a curved bottom edge that takes pointer input.
 */
@Composable
fun SwoopBackground(backgroundColor: Int, swoopHeight: Dp, curveHeightPx: Float) {
    // The clip comes before the background, so the color fills only the swoop shape. Tap detection
    // with an empty handler means taps on the background are handled here and do nothing.
    val base = Modifier
        .fillMaxWidth()
        .height(swoopHeight)
        .clip(createSwoopShape(curveHeightPx))
        .background(Color(backgroundColor))
        .pointerInput(Unit, NoOpPointerHandler)
    val modifier = base
    Box(modifier)
}

// Rectangle whose bottom edge starts and ends curveHeightPx above the bottom and bows down in the middle.
fun createSwoopShape(curveHeightPx: Float): Shape {
    // Both ends of the bottom edge sit curveHeightPx above the bottom, and the control point is at
    // the bottom center. For a 400x300 size with a curve of 90, the edge starts at y=210, and the
    // curve's midpoint is 0.25·210 + 0.5·300 + 0.25·210 = 255, so it dips only halfway to the
    // bottom. The path then goes up to the top corners and closes.
    return GenericShape { size, _ ->
        val width = size.width
        val height = size.height
        val edgeY = height - curveHeightPx
        moveTo(0f, edgeY)
        quadraticTo(
            width / 2, height,
            width, edgeY
        )
        lineTo(width, 0f)
        lineTo(0f, 0f)
        close()
    }
}
