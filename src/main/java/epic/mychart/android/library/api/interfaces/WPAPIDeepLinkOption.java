package epic.mychart.android.library.api.interfaces;

/**
 * Deep link options exposed through the API; each has a DeepLinkOption of the same name.
 */
public enum WPAPIDeepLinkOption {
    SwitchPersonContext
}
