package epic.mychart.android.library.springboard

/**
 * An enum describing whether the proxy switch from a web view is supported.
 */
internal enum class ProxySwitchFromWebViewSupportType {
    /**
     * A proxy switch from a web view is supported
     */
    SUPPORTED,

    /**
     * A proxy switch from a web view is supported, but the prompt
     * and context switch block calls should be skipped.
     */
    SKIP_PROXY_SWITCH,

    /**
     * A proxy switch from a web view is unsupported.
     */
    UNSUPPORTED
}
