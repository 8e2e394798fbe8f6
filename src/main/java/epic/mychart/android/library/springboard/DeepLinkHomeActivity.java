package epic.mychart.android.library.springboard;

/**
 * The home screen started to open a deep link: a pended deep link is not run again over it.
 */
public class DeepLinkHomeActivity extends MainActivity {
    /**
     * The deep link a login opens once it is done, handed to the login (LoginHelper reads it from the login tasks'
     * result under this name).
     */
    public static final String EXTRA_DEEP_LINK = "DeepLinkMainActivity_launchDeepLink";
}
