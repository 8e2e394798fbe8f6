package epic.mychart.android.library.utilities;

import android.content.res.Configuration;
import android.content.res.Resources;

import com.brivitra.patientengagement.core.locales.AndroidDeviceLocaleSettings;
import com.brivitra.patientengagement.core.locales.PELocale;

import epic.mychart.android.library.prelogin.WebServer;

/**
 * Keeps the app's resources in the device's or the organization's language.
 */
public final class LocaleHelper {

    private LocaleHelper() {
    }

    /** Records the device's languages at start, before any organization's language is applied. */
    public static void initialize(Resources resources) {
        AndroidDeviceLocaleSettings.update();
    }

    /** Puts the resources in the server's current language; a server without one leaves them as they are. */
    public static void updateResources(WebServer server, Resources resources) {
        PELocale locale = server == null ? null : server.getCurrentLocale();
        if (locale == null) {
            return;
        }
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale.toLocale());
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
