/*
 * Hosts the core buttons sandbox composable in a fragment. The fragment shows the top bar but not
 * the close button, and it uses a fixed literal title. Its content is a full-size column. A spacer
 * as tall as the top bar comes first, and coreButtonsSandbox is placed below it.
 */
package com.brivitra.patientengagement.core.compose.button

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.brivitra.patientengagement.core.compose.ComposableHostComponentFragment
import com.brivitra.patientengagement.core.compose.button.sandbox.coreButtonsSandbox

class ButtonSandboxFragment : ComposableHostComponentFragment() {
    @Composable
    override fun getTitle(): String {
        // A literal string rather than a string resource, so this title is not localized.
        return "Core Buttons Sandbox"
    }
    override val shouldShowCloseButton: Boolean
        get() {
            return false
        }
    override val shouldShowTopBar: Boolean
        get() {
            return true
        }
    /**
     * topBarHeight arrives as a Float and is turned into dp with .dp, so a value of 56 leaves a 56
     * dp gap above the sandbox.
     */
    @Composable
    override fun ComposableContent(topBarHeight: Float) {
        Column(modifier = Modifier.fillMaxSize()) {
            // Leaves room for the top bar above the sandbox content
            Spacer(modifier = Modifier.height(topBarHeight.dp))
            coreButtonsSandbox()
        }
    }
}
