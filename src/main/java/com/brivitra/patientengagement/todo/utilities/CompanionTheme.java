/*
 * Chooses colors and animation or drawable resource ids from the band of the day that the current
 * hour falls in, or from a branded theme when that theme asks to turn the time-of-day styling off.
 * applyTheme stores the theme and its off switch in static fields that every getter reads, so it
 * should run before them; until it does, every getter returns the time-of-day values. When the
 * styling is off, the animation and drawable getters return 0 and the color getters read branded
 * colors from the stored theme.
 */
package com.brivitra.patientengagement.todo.utilities;

import android.content.Context;

import androidx.core.graphics.ColorUtils;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.todo.R;

import java.util.Calendar;

public class CompanionTheme {

    public enum TimeOfDay {
        Morning,
        Midday,
        Night
    }

    /**
     * Set only by applyTheme, and true only after a non-null theme has been stored, so the
     * branded-color branches below never read a null theme.
     */
    private static boolean themeDisabled = false;
    private static IPETheme theme;

    /**
     * Bands use the device's local 24-hour clock: 5–9 is Morning, 10–17 Midday, and 18–23 plus 0–4
     * Night. For example, 04:30 gives hour 4, which fails both checks and falls to Night.
     */
    public static TimeOfDay getCurrentTimeOfDay() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        if (hour >= 5 && hour < 10) {
            return TimeOfDay.Morning;
        } else if (hour >= 10 && hour < 18) {
            return TimeOfDay.Midday;
        } else {
            return TimeOfDay.Night;
        }
    }

    /**
     * A null theme leaves the stored theme and flag as they were; a non-null theme replaces both,
     * so the flag always matches the latest non-null theme.
     */
    public static void applyTheme(Context context, IPETheme newTheme) {
        if (newTheme != null) {
            theme = newTheme;
            themeDisabled = theme.shouldTurnOffToDoTheme(context);
        }
    }

    public static int getHeaderBaseAnimation(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning: return R.raw.companion_morning_header_base_animation;
            case Midday: return R.raw.companion_midday_header_base_animation;
            case Night: return R.raw.companion_night_header_base_animation;
            default: return 0;
        }
    }

    public static int getBackgroundColor(Context context, TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return theme.getBrandedColor(context, IPETheme.BrandedColor.BACKGROUND_COLOR);
        }

        switch (timeOfDay) {
            case Morning: return toArgbColor(1f, 0.87f, 0.65f);
            case Midday: return toArgbColor(0.78f, 0.91f, 1f);
            case Night: return toArgbColor(0.11f, 0.18f, 0.36f);
            default: return 0;
        }
    }

    public static int getHeaderAccentColor(Context context, TimeOfDay timeOfDay) {
        if (themeDisabled) {
            // Uses the branded header text color with its alpha replaced by 76 on the 0–255 scale,
            // keeping its red, green and blue.
            return ColorUtils.setAlphaComponent(theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR), 76);
        }

        switch (timeOfDay) {
            case Morning: return toArgbColor(0.94f, 0.58f, 0.66f);
            case Midday: return toArgbColor(0.27f, 0.67f, 0.95f);
            case Night: return toArgbColor(0.42f, 0.42f, 0.72f);
            default: return 0;
        }
    }

    public static int getHeaderTextColor(Context context, TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return theme.getBrandedColor(context, IPETheme.BrandedColor.HEADER_TEXT_COLOR);
        }

        switch (timeOfDay) {
            case Morning: return toArgbColor(0.77f, 0.09f, 0.27f);
            case Midday: return toArgbColor(0.05f, 0.41f, 0.67f);
            case Night: return toArgbColor(0.71f, 0.71f, 1f);
            default: return 0;
        }
    }

    /**
     * Ignores timeOfDay: every band shares one footer animation.
     */
    public static int getFooterAnimation(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        return R.raw.companion_footer_feature_animation;
    }

    public static int getFooterDrawable(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning: return R.drawable.companion_morning_footer;
            case Midday: return R.drawable.companion_afternoon_footer;
            case Night: return R.drawable.companion_night_footer;
            default: return 0;
        }
    }

    public static int getHeaderFeatureAnimation(TimeOfDay timeOfDay) {
        if (themeDisabled) {
            return 0;
        }

        switch (timeOfDay) {
            case Morning: return R.raw.companion_morning_header_feature_animation;
            case Midday: return R.raw.companion_midday_header_feature_animation;
            case Night: return R.raw.companion_night_header_feature_animation;
            default: return 0;
        }
    }

    /**
     * Packs fully opaque ARGB from channel values in 0–1, rounding each to the nearest of 0–255 by
     * adding 0.5 before truncation. The Morning background (1, 0.87, 0.65) gives 255, 222 (221.85
     * + 0.5 truncates to 222) and 166 (165.75 + 0.5 truncates to 166), that is 0xFFFFDEA6.
     */
    private static int toArgbColor(float r, float g, float b) {
        return (255 << 24) |
                (((int)(r * 255f + 0.5f)) << 16) |
                (((int)(g * 255f + 0.5f)) << 8) |
                ((int)(b * 255f + 0.5f));
    }
}
