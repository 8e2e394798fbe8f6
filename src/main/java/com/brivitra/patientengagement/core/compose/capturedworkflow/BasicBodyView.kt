/*
 * Lays out an optional heading, a body text and caller-supplied extra content, in that order,
 * inside one vertically scrolling column. Each text can carry its own accessibility description,
 * set only when one is passed.
 */
package com.brivitra.patientengagement.core.compose.capturedworkflow

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brivitra.patientengagement.core.compose.MyChartText
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp

@Composable
fun BasicBodyView(
    heading: String?,
    headingDescription: String? = null,
    content: String,
    contentDescription: String? = null,
    additionalContent: @Composable() () -> Unit = { }
)
{
    // The scroll state is remembered across recompositions, so the scroll position is kept when
    // the view recomposes.
    val scrollState = rememberScrollState()
    Column(
        modifier = Modifier.verticalScroll(scrollState)
    ) {
        // A null, empty or whitespace-only heading skips both the heading text and its spacer, so
        // the body text starts at the top.
        if (!heading.isNullOrBlank()) {
            MyChartText(
                text = heading,
                modifier = Modifier.align(Alignment.Start).semantics() {
                    // Marks the text as a heading for accessibility navigation. When
                    // headingDescription is null, no content description is set.
                    heading()
                    headingDescription?.let {
                        this.contentDescription = it
                    }
                }.focusable(), fontRamp = FontRamp.H2)
            // The spacer is empty, so 4.dp of padding on every side gives an 8.dp gap between the
            // heading and the body.
            Spacer(modifier = Modifier.padding(4.dp))
        }
        MyChartText(
            text = content,
            modifier = Modifier.semantics {
                // Sets the body's content description only when one is given.
                contentDescription?.let {
                    this.contentDescription = it
                }
            }, fontRamp = FontRamp.Body)
        // The extra content comes last in the same column, so it scrolls together with the texts.
        additionalContent()
    }
}
