/*
 * Wraps the MyChartJavascriptInterface query methods as suspend functions that return a Deferred.
 * Each one hands the callback supplied by getValueFromWebFunctionCallbackAsync to its query, cast
 * to ValueCallback<Boolean>. Because the result is typed Any?, callers must cast it back before
 * use.
 */
package com.brivitra.patientengagement.core.mychartweb

import android.webkit.ValueCallback
import com.brivitra.patientengagement.core.webview.getValueFromWebFunctionCallbackAsync
import kotlinx.coroutines.Deferred

suspend fun MyChartJavascriptInterface.checkCancelExists(): Deferred<Any?> =
    getValueFromWebFunctionCallbackAsync { this.queryCancelWorkflowVisible(it as ValueCallback<Boolean>) }

suspend fun MyChartJavascriptInterface.checkMobileBackImplemented(): Deferred<Any?> =
    getValueFromWebFunctionCallbackAsync { this.queryMobileBackAvailable(it as ValueCallback<Boolean>) }

suspend fun MyChartJavascriptInterface.checkLegacyMobileBackImplemented(): Deferred<Any?> =
    getValueFromWebFunctionCallbackAsync { this.queryMobileBackHandler(it as ValueCallback<Boolean>) }

/**
 * queryPopupCount is given the same Boolean callback as the other queries.
 */
suspend fun MyChartJavascriptInterface.checkPopupExists(): Deferred<Any?> =
    getValueFromWebFunctionCallbackAsync { this.queryPopupCount(it as ValueCallback<Boolean>) }

suspend fun MyChartJavascriptInterface.checkPreviousStepExists(): Deferred<Any?> =
    getValueFromWebFunctionCallbackAsync { this.queryPreviousStepVisible(it as ValueCallback<Boolean>) }
