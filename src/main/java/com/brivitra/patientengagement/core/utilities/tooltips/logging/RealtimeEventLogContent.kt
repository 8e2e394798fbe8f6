/*
 * Shows a floating view of RealtimeEventLog entries: a small pill with the entry count and the
 * seconds since the log's reset time, which opens on tap into a scrollable card of colored lines.
 * RealtimeEventLogContent owns the state. It polls the log every 100 ms and passes the latest
 * snapshot and reset time to CollapsedPill or ExpandedCard. ExpandedCard draws its lines through
 * buildLogText and follows new entries unless the user has dragged away from the bottom. It
 * reports header height and expand changes back through callbacks.
 */
package com.brivitra.patientengagement.core.utilities.tooltips.logging

import android.os.SystemClock
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private val infoColor = Color(0xFF64B5F6)
private val warnColor = Color(0xFFFFB74D)
private val errorColor = Color(0xFFE57373)
/**
 * The highlights reuse the warn and error hues at a lower alpha, so the level's text color still
 * reads on top of them.
 */
private val warnHighlight = Color(0x33FFB74D)
private val errorHighlight = Color(0x33E57373)
private val pillBackground = Color(0xDD333333)
private val cardBackground = Color(0xEE222222)
private val borderColor = Color(0xFF444444)
private val buttonColor = Color(0xFF666666)

@Composable
private fun CollapsedPill(count: Int, startTime: Long, onClick: () -> Unit) {
    // The clock is read during composition, so the seconds shown change only when the pill
    // recomposes. For example, a startTime of 5000 and a current time of 12300 give 7.3, shown as
    // "7.3s".
    val elapsedSec = (SystemClock.elapsedRealtime() - startTime) / 1000.0
    Surface(
        modifier = Modifier
            .padding(8.dp)
            .clickable(onClick = onClick),
        shape = RoundedCornerShape(12.dp),
        color = pillBackground,
        shadowElevation = 4.dp,
    ) {
        Text(
            text = "$count entries | ${"%.1f".format(elapsedSec)}s",
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
            color = Color.White,
            fontSize = 9.sp,
            fontFamily = FontFamily.Monospace,
        )
    }
}

// Builds the colored log text; times are shown relative to the given baseline.
private fun buildLogText(entries: List<RealtimeEventLog.LogEntry>, baseline: Long): AnnotatedString =
    buildAnnotatedString {
        entries.forEach { entry ->
            val relative = "+${entry.elapsedTime - baseline}".padStart(6)
            // Lines from the thread named main carry no suffix, while any other thread name is
            // appended in brackets.
            val thread = if (entry.threadName == "main") "" else " [${entry.threadName}]"
            val line = "$relative ${entry.level.tag} ${entry.message}$thread\n"
            // WARN and ERROR lines get a tinted background as well as their text color.
            when (entry.level) {
                RealtimeEventLog.Level.INFO -> withStyle(SpanStyle(color = infoColor)) { append(line) }
                RealtimeEventLog.Level.WARN -> withStyle(SpanStyle(color = warnColor, background = warnHighlight)) { append(line) }
                RealtimeEventLog.Level.ERROR -> withStyle(SpanStyle(color = errorColor, background = errorHighlight)) { append(line) }
            }
        }
    }

@Composable
private fun ExpandedCard(entries: List<RealtimeEventLog.LogEntry>, lastUpdate: Long, isOpen: Boolean, onExpandChange: (Boolean) -> Unit, onHeaderHeightChange: (Int) -> Unit, onClear: () -> Unit, onClose: () -> Unit) {
    val scrollState = rememberScrollState()
    // derivedStateOf recomposes only when the boolean flips. The 20-pixel slack counts the view as
    // at the bottom even when scrolling stops just short of the end.
    val isAtBottom by remember { derivedStateOf { scrollState.value >= scrollState.maxValue - 20 } }
    val isDragged by scrollState.interactionSource.collectIsDraggedAsState()

    // Auto-scroll is paused when the user scrolls away from the bottom and resumed once back there
    LaunchedEffect(isAtBottom) {
        // This callback sets the caller's isHeaderExpanded. It becomes true only when the user
        // drags away from the bottom and false on returning there. Leaving the bottom without a
        // drag leaves it unchanged.
        if (isAtBottom) onExpandChange(false) else if (isDragged) onExpandChange(true)
    }
    LaunchedEffect(entries.size) {
        // Keyed on the entry count, so it reruns when entries are added or cleared but not for a
        // new snapshot of the same size. It scrolls only while isOpen is false.
        if (!isOpen && entries.isNotEmpty()) scrollState.animateScrollTo(scrollState.maxValue)
    }

    Surface(
        modifier = Modifier.padding(8.dp).width(260.dp).animateContentSize(),
        shape = RoundedCornerShape(8.dp),
        color = cardBackground,
        shadowElevation = 4.dp,
    ) {
        Column {
            Row(
                modifier = Modifier.background(borderColor).padding(start = 8.dp, top = 6.dp, end = 6.dp, bottom = 6.dp).onSizeChanged { onHeaderHeightChange(it.height) },
                verticalAlignment = Alignment.Top,
            ) {
                // The weight pushes the CLR and X buttons to the right end of the header.
                Text(
                    text = "Log (${entries.size})",
                    modifier = Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = "CLR",
                    modifier = Modifier.padding(end = 8.dp).background(buttonColor, RoundedCornerShape(2.dp)).clickable(onClick = onClear).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontFamily = FontFamily.Monospace,
                )
                Text(
                    text = "X",
                    modifier = Modifier.background(buttonColor, RoundedCornerShape(2.dp)).clickable(onClick = onClose).padding(horizontal = 6.dp, vertical = 2.dp),
                    color = Color.White,
                    fontSize = 8.sp,
                    fontFamily = FontFamily.Monospace,
                )
            }
            // Height is capped at 280 dp, beyond which the content scrolls. Because the padding
            // comes after verticalScroll, it sits inside the scrolled content.
            Box(modifier = Modifier.heightIn(max = 280.dp).verticalScroll(scrollState).padding(6.dp)) {
                if (entries.isNotEmpty()) {
                    // lastUpdate holds the log's reset time, so each line shows its offset from
                    // that reset.
                    Text(text = buildLogText(entries, lastUpdate), style = TextStyle(fontSize = 8.sp, fontFamily = FontFamily.Monospace))
                }
            }
        }
    }
}

@Composable
fun RealtimeEventLogContent(onExpandChange: (Boolean) -> Unit, onHeaderHeightChange: (Int) -> Unit) {
    // isCardExpanded chooses between card and pill. isHeaderExpanded is set by ExpandedCard while
    // the user has scrolled up, which pauses auto-scroll.
    var isCardExpanded by remember { mutableStateOf(false) }
    var entries by remember { mutableStateOf<List<RealtimeEventLog.LogEntry>>(emptyList()) }
    // Starts at -1 so the first poll loads a snapshot unless the log reports a sequence of -1.
    var lastEventTime by remember { mutableLongStateOf(-1L) }
    // Holds the current clock until the first poll sets it to the log's reset time.
    var lastUpdate by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    var isHeaderExpanded by remember { mutableStateOf(false) }

    // Polls the log every 100 ms and refreshes the entries only when the log has changed
    LaunchedEffect(Unit) {
        while (isActive) {
            delay(100)
            val log = RealtimeEventLog
            val sequence = log.getEventSequence()
            // Only a changed sequence fetches a new snapshot, so idle ticks leave the list
            // unchanged. The reset time is still refreshed on every tick.
            if (sequence != lastEventTime) {
                lastEventTime = sequence
                entries = log.getLogSnapshot()
            }
            lastUpdate = log.getResetElapsedTime()
        }
    }

    if (isCardExpanded) {
        ExpandedCard(
            entries = entries,
            lastUpdate = lastUpdate,
            isOpen = isHeaderExpanded,
            onExpandChange = { isHeaderExpanded = it },
            onHeaderHeightChange = onHeaderHeightChange,
            onClear = { RealtimeEventLog.clear(); lastEventTime = -1; entries = emptyList() },
            onClose = { isCardExpanded = false; onExpandChange(false) },
        )
    } else {
        // Tapping the pill opens the card and reports true to the caller.
        CollapsedPill(entries.size, lastUpdate, { isCardExpanded = true; onExpandChange(true) })
    }
}
