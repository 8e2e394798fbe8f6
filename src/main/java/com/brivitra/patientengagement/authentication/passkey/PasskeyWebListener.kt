package com.brivitra.patientengagement.authentication.passkey

import android.app.Activity
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.credentials.PublicKeyCredential
import androidx.credentials.exceptions.CreateCredentialException
import androidx.credentials.exceptions.GetCredentialException
import com.brivitra.patientengagement.core.session.ContextProvider
import com.brivitra.patientengagement.core.session.IPEPhonebookEntry
import com.brivitra.patientengagement.core.utilities.WebUtil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lets a web page use passkeys inside a web view: navigator.credentials.create and get are
 * replaced by calls to the system credential manager, and the result is handed back to the page.
 *
 * @param webView the web view the page runs in
 * @param activity the activity the system passkey UI is shown over
 * @param scope the scope the credential manager calls run in
 */
internal class PasskeyWebListener(
    private val webView: WebView,
    activity: Activity,
    private val scope: CoroutineScope
) {
    private val credentialManagerHandler = CredentialManagerHandler(activity)

    init {
        webView.addJavascriptInterface(this, INTERFACE_NAME)
    }

    /**
     * Replaces the page's WebAuthn calls. Safe to run after every page load; a page that already
     * has the overrides is left alone.
     */
    fun injectPasskeyApiOverrides() {
        webView.evaluateJavascript(OVERRIDE_SCRIPT, null)
    }

    /**
     * Called by the page with the WebAuthn options as JSON. type is "create" or "get". Any failure
     * or cancellation, and a call while the web view shows a page outside the organization's own
     * site, is answered with null, which the page turns into a NotAllowedError.
     */
    @JavascriptInterface
    fun postMessage(requestId: String, type: String, requestJson: String) {
        scope.launch {
            val responseJson = if (!isOrganizationPage()) null else try {
                when (type) {
                    "create" -> credentialManagerHandler.createPasskey(requestJson).registrationResponseJson
                    "get" -> (credentialManagerHandler.getPasskey(requestJson).credential as? PublicKeyCredential)?.authenticationResponseJson
                    else -> null
                }
            } catch (e: CreateCredentialException) {
                null
            } catch (e: GetCredentialException) {
                null
            }
            webView.evaluateJavascript(
                "window.__passkeyWebListener && window.__passkeyWebListener.resolve(${JSONObject.quote(requestId)}, ${responseJson ?: "null"});",
                null
            )
        }
    }

    /** True when the web view's page is on the organization's own site (its host or a subdomain of it). */
    private fun isOrganizationPage(): Boolean {
        val organizationUrl = (ContextProvider.getInstance().organizationContext?.organization as? IPEPhonebookEntry)?.url
        return WebUtil.isAllowedHost(webView.url, listOf(WebUtil.getDomain(organizationUrl)))
    }

    companion object {
        private const val INTERFACE_NAME = "PasskeyWebListener"

        private val OVERRIDE_SCRIPT = """
            (function() {
                if (window.__passkeyWebListener || !navigator.credentials) { return; }
                var pending = {};
                var nextId = 0;
                function toBase64Url(value) {
                    var bytes = value instanceof ArrayBuffer ? new Uint8Array(value) : new Uint8Array(value.buffer, value.byteOffset, value.byteLength);
                    var text = '';
                    for (var i = 0; i < bytes.length; i++) { text += String.fromCharCode(bytes[i]); }
                    return btoa(text).replace(/\+/g, '-').replace(/\//g, '_').replace(/=+${'$'}/, '');
                }
                function fromBase64Url(value) {
                    var text = value.replace(/-/g, '+').replace(/_/g, '/');
                    while (text.length % 4) { text += '='; }
                    text = atob(text);
                    var bytes = new Uint8Array(text.length);
                    for (var i = 0; i < text.length; i++) { bytes[i] = text.charCodeAt(i); }
                    return bytes.buffer;
                }
                function toJson(options) {
                    return JSON.stringify(options, function(key, value) {
                        return (value instanceof ArrayBuffer || ArrayBuffer.isView(value)) ? toBase64Url(value) : value;
                    });
                }
                function toCredential(json) {
                    var response = {};
                    Object.keys(json.response).forEach(function(key) {
                        var value = json.response[key];
                        response[key] = (typeof value === 'string') ? fromBase64Url(value) : value;
                    });
                    var transports = json.response.transports || [];
                    response.getTransports = function() { return transports; };
                    return {
                        id: json.id,
                        rawId: fromBase64Url(json.rawId),
                        type: json.type,
                        authenticatorAttachment: json.authenticatorAttachment || null,
                        response: response,
                        getClientExtensionResults: function() { return json.clientExtensionResults || {}; },
                        toJSON: function() { return json; }
                    };
                }
                window.__passkeyWebListener = {
                    resolve: function(requestId, json) {
                        var request = pending[requestId];
                        if (!request) { return; }
                        delete pending[requestId];
                        if (json) { request.resolve(toCredential(json)); }
                        else { request.reject(new DOMException('The operation either timed out or was not allowed.', 'NotAllowedError')); }
                    }
                };
                function send(type, options) {
                    return new Promise(function(resolve, reject) {
                        var requestId = String(nextId++);
                        pending[requestId] = { resolve: resolve, reject: reject };
                        $INTERFACE_NAME.postMessage(requestId, type, toJson(options.publicKey));
                    });
                }
                var originalCreate = navigator.credentials.create.bind(navigator.credentials);
                var originalGet = navigator.credentials.get.bind(navigator.credentials);
                navigator.credentials.create = function(options) {
                    return (options && options.publicKey) ? send('create', options) : originalCreate(options);
                };
                navigator.credentials.get = function(options) {
                    return (options && options.publicKey) ? send('get', options) : originalGet(options);
                };
            })();
        """.trimIndent()
    }
}
