package epic.mychart.android.library.general;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.ColorRes;
import androidx.annotation.NonNull;

import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * The branding colors for the server.
 */
public class ServerColors {

    /**
     * LIGHT is the only theme, and every instance returns it.
     */
    public enum Theme {
        LIGHT {
            @Override
            public int getThemeResource() {
                return R.style.MyChartTheme_Light;
            }
        };

        public abstract int getThemeResource();
    }

    private int barTintColor;
    private int statusBarTintColor;
    private int loginBackgroundColor;
    private int accentColor;
    private final Theme theme = Theme.LIGHT;

    /**
     * A new instance of {@link ServerColors} with the given branding color, or with defaults if none is provided.
     *
     * @param context The context
     * @param server The {@link WebServer} whose properties provide the branding colors.
     */
    public ServerColors(@NonNull Context context, @NonNull WebServer server) {
        // If there is one branding color provided by the server, use that to determine the system bar color.
        Integer brandedPrimaryColor = server.getLoginBgColor();
        // A server-provided color overrides all of the branding resources below.
        if (brandedPrimaryColor != null) {
            HuslColor brandedHuslColor = ColorConverter.toHusl(brandedPrimaryColor);

            // Set the bar tint color to the given branded color (darkened, if necessary).
            setBarTintFromColor(brandedHuslColor);
            // Set the status bar color to a darker variant of the branded color.
            setStatusBarTintFromColor(brandedHuslColor);
            // Set the login background color to the given branded color.
            setLoginBackgroundColor(brandedPrimaryColor);
            // The accent is the branded color as the bar shows it.
            accentColor = barTintColor;
        } else {
            // The bar and the status bar both fall back to wp_DefaultLoginBarTint. The login
            // background falls back to white.
            int bar = getColorOrDefault(context, R.color.Branding_BarTintColor, R.color.wp_DefaultLoginBarTint);
            setBarTintColor(bar);
            int statusBar = getColorOrDefault(context, R.color.Branding_StatusBarTintColor, R.color.wp_DefaultLoginBarTint);
            setStatusBarTintColor(statusBar);
            int loginBgColor = getColorOrDefault(context, R.color.Branding_LoginBackground, R.color.wp_White);
            setLoginBackgroundColor(loginBgColor);
            accentColor = getColorOrDefault(context, R.color.Branding_AccentColor, R.color.wp_DefaultLoginBarTint);
        }
    }

    /**
     * Falls back only when the primary resource is missing. A missing default resource is not
     * caught and propagates.
     */
    private static int getColorOrDefault(@NonNull Context context, @ColorRes int resourceId, @ColorRes int defaultResourceId) {
        int color;
        try {
            color = ColorUtil.getColorSafe(context, resourceId);
        } catch (Resources.NotFoundException ex) {
            color = ColorUtil.getColorSafe(context, defaultResourceId);
        }
        return color;
    }

    /**
     * Sets the bar tint color (i.e. the toolbar background color) to the given ARGB color.
     *
     * @param barTintColor The ARGB color.
     */
    private void setBarTintColor(int barTintColor) {
        this.barTintColor = barTintColor;
    }

    /**
     * Sets the bar tint color (i.e. the toolbar background color) to the given {@link HuslColor}, converted to an
     * ARGB color.
     *
     * @param brandColor The {@link HuslColor}.
     */
    private void setBarTintFromColor(@NonNull HuslColor brandColor) {
        // Keep brand hue and saturation color, but cap lightness at 76 because this is a toolbar color.
        double hue = brandColor.getHue();
        double saturation = brandColor.getSaturation();
        // Example: a brand lightness of 90 becomes 76, and a lightness of 50 stays 50.
        double lightness = Math.min(brandColor.getLightness(), 76.0);
        HuslColor barHuslColor = new HuslColor(hue, saturation, lightness);

        this.barTintColor = ColorConverter.fromHusl(barHuslColor);
    }

    /**
     * Sets the login background color to the given ARGB color.
     *
     * @param loginBackgroundColor The ARGB color.
     */
    private void setLoginBackgroundColor(int loginBackgroundColor) {
        this.loginBackgroundColor = loginBackgroundColor;
    }

    /**
     * Sets the status bar tint color (i.e. the system's Android status bar background color) to the given {@link
     * HuslColor}, converted to an ARGB color.
     *
     * @param brandColor The {@link HuslColor}.
     */
    private void setStatusBarTintFromColor(@NonNull HuslColor brandColor) {
        // Keep brand hue and saturation color, but darken lightness by 15 and cap it at 61 because this is a status bar color.
        double hue = brandColor.getHue();
        double saturation = brandColor.getSaturation();
        // Example: a lightness of 90 gives min(75, 61) = 61, and 50 gives 35. A lightness below 15
        // yields a negative value, which is passed on unchanged.
        double lightness = Math.min(brandColor.getLightness() - 15, 61.0);
        HuslColor statusBarHuslColor = new HuslColor(hue, saturation, lightness);

        setStatusBarTintColor(ColorConverter.fromHusl(statusBarHuslColor));
    }

    private void setStatusBarTintColor(int statusBarTintColor) {
        this.statusBarTintColor = statusBarTintColor;
    }

    public int getBarTintColor() {
        return barTintColor;
    }

    public int getLoginBackgroundColor() {
        return loginBackgroundColor;
    }

    public int getStatusBarTintColor() {
        return statusBarTintColor;
    }

    public int getAccentColor() {
        return accentColor;
    }

    public Theme getTheme() {
        return theme;
    }
}
