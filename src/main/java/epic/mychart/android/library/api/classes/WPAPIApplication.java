package epic.mychart.android.library.api.classes;

import android.app.Application;

import androidx.annotation.Nullable;

import epic.mychart.android.library.api.interfaces.listeners.IWPProminentDisclosureListener;

/**
 * Base application for a host app that embeds MyChart. While such an application is running,
 * {@link #getApplication()} returns it; otherwise it returns null.
 */
public abstract class WPAPIApplication extends Application {

    private static WPAPIApplication sApplication;

    @Nullable
    public static WPAPIApplication getApplication() {
        return sApplication;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
    }

    /**
     * Override to show the host app's own prominent disclosure before permissions are requested.
     */
    @Nullable
    public IWPProminentDisclosureListener getProminentDisclosureListener() {
        return null;
    }
}
