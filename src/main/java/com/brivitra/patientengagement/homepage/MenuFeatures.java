package com.brivitra.patientengagement.homepage;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.homepage.menu.MenuFeature;

/**
 * The home page's own features, which are not in the organization's menus: the menu itself, the
 * person switcher, shortcut settings, launching the companion apps, and features that open a link.
 */
public final class MenuFeatures {

    private static final String MENU_URI = "epichttp://homepagemenu";
    private static final String SWITCH_PATIENT_URI = "epichttp://switchpatient";
    private static final String SHORTCUT_SETTINGS_URI = "epichttp://menu/changeshortcuts";
    private static final String APP_LAUNCH_URI = "epichttp://launchapp";
    private static final String ALTERNATE_APP_LAUNCH_URI = "epichttp://launchalternateapp";
    private static final String MESSAGES_URI = "epichttp://messages";
    private static final String NOTIFICATION_SETTINGS_URI = "epichttp://notificationpreferences";

    private MenuFeatures() {
    }

    /** Opens the home page menu. */
    public static MenuFeature getMenuFeature(Context context) {
        return new Feature("menu", MENU_URI, context.getString(R.string.wp_home_menu_feature_menu), "menu");
    }

    /** Opens the person switcher. */
    public static MenuFeature getSwitchPatientFeature(Context context) {
        return new Feature("switchpatient", SWITCH_PATIENT_URI, context.getString(R.string.wp_home_menu_feature_switch_patient), "switchpatient");
    }

    /** Opens the shortcut settings. */
    public static MenuFeature getShortcutSettingsFeature() {
        return new Feature("changeshortcuts", SHORTCUT_SETTINGS_URI, null, "settings");
    }

    /** Launches the companion app. */
    public static MenuFeature getAppLaunchFeature(Context context) {
        return new Feature("launchapp", APP_LAUNCH_URI, context.getString(R.string.wp_home_menu_feature_launch_app), "launchapp");
    }

    /** Launches the other companion app. */
    public static MenuFeature getAlternateAppLaunchFeature(Context context) {
        return new Feature("launchalternateapp", ALTERNATE_APP_LAUNCH_URI, context.getString(R.string.wp_home_menu_feature_launch_app), "launchapp");
    }

    /** Opens messages; it can open only once the person's features have loaded. */
    public static MenuFeature getLoadDependentFeature() {
        return new Feature("messages", MESSAGES_URI, null, "messages");
    }

    /** Opens the given link. */
    public static MenuFeature createLaunchFeature(Context context, String launchUri) {
        return new Feature(null, launchUri, context.getString(R.string.wp_home_menu_feature_open), null);
    }

    /** Opens the notification settings. */
    public static MenuFeature createMyChartRefFeature(Context context) {
        return new Feature("notificationpreferences", NOTIFICATION_SETTINGS_URI, context.getString(R.string.wp_home_menu_feature_notification_settings), "notifications");
    }

    /** Launches the companion app (shown in the person switcher). */
    public static MenuFeature createApplicationFeature(Context context) {
        return getAppLaunchFeature(context);
    }

    private static final class Feature implements MenuFeature {
        private final String id;
        private final String launchUri;
        private final CharSequence displayText;
        private final String iconKey;

        Feature(String id, String launchUri, CharSequence displayText, String iconKey) {
            this.id = id;
            this.launchUri = launchUri;
            this.displayText = displayText;
            this.iconKey = iconKey;
        }

        @Nullable
        @Override
        public String getId() {
            return id;
        }

        @Nullable
        @Override
        public String getLaunchUri() {
            return launchUri;
        }

        @Nullable
        @Override
        public CharSequence getDisplayText() {
            return displayText;
        }

        @NonNull
        @Override
        public String[] getSynonyms() {
            return new String[0];
        }

        @Nullable
        @Override
        public IImageDataSource getIcon(@NonNull Context context) {
            return ImageDataSources.getImageDataSource(context, iconKey);
        }
    }
}
