package epic.mychart.android.library.springboard;

import epic.mychart.android.library.customobjects.MyChartManager;

/**
 * The home screen started to open a deep link: it opens the link passed in {@link #EXTRA_DEEP_LINK}
 * itself, so a pended deep link is not run again over it.
 */
public class DeepLinkHomeActivity extends MainActivity {
    public static final String EXTRA_DEEP_LINK = MyChartManager.EXTRA_DEEP_LINK;
}
