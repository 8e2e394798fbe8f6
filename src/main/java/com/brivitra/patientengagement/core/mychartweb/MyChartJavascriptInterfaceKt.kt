package com.brivitra.patientengagement.core.mychartweb

import com.brivitra.patientengagement.core.webview.WebViewGlobals

/**
 * Each wrapper suspends until the page answers through the callback passed to the interface call.
 * The answer is untyped, so callers must check what it is.
 */
suspend fun MyChartJavascriptInterface.checkCancelExists(): Any? =
    WebViewGlobals.getValueFromWebFunctionCallbackAsync { this.checkIfCancelExists(it) }

suspend fun MyChartJavascriptInterface.checkMobileBackImplemented(): Any? =
    WebViewGlobals.getValueFromWebFunctionCallbackAsync { this.checkIfMobileBackImplemented(it) }

suspend fun MyChartJavascriptInterface.checkLegacyMobileBackImplemented(): Any? =
    WebViewGlobals.getValueFromWebFunctionCallbackAsync { this.checkIfLegacyMobileBackImplemented(it) }

suspend fun MyChartJavascriptInterface.checkPopupExists(): Any? =
    WebViewGlobals.getValueFromWebFunctionCallbackAsync { this.checkIfPopupExists(it) }

suspend fun MyChartJavascriptInterface.checkPreviousStepExists(): Any? =
    WebViewGlobals.getValueFromWebFunctionCallbackAsync { this.checkIfPreviousStepExists(it) }
