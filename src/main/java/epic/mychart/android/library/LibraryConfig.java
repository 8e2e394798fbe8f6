package epic.mychart.android.library;

import epic.mychart.android.BuildConfig;

/**
 * Build settings of the library: DEBUG is true in a debug build of the app.
 */
public final class LibraryConfig {
    public static final boolean DEBUG = BuildConfig.DEBUG;

    private LibraryConfig() {}
}
