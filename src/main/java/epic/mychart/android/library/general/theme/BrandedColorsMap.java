package epic.mychart.android.library.general.theme;

import android.content.Context;

import androidx.annotation.ColorRes;

import com.brivitra.patientengagement.core.session.IPETheme.BrandedColor;

import java.util.Arrays;
import java.util.List;

import epic.mychart.android.library.R;

/**
 * Where each branded colour comes from: the app's own colour resource (branded builds), the keys of the branding
 * style sheet (custom properties "--WP&lt;Name&gt;", e.g. BAR_TINT_COLOR is "--WPBarTintColor"), and the colour it
 * falls back to when neither sets it.
 */
public enum BrandedColorsMap {
    PERSON_COLOR_1(BrandedColor.PERSON_COLOR_1, null, null, R.color.wp_DefaultPersonColor1),
    PERSON_COLOR_2(BrandedColor.PERSON_COLOR_2, null, null, R.color.wp_DefaultPersonColor2),
    PERSON_COLOR_3(BrandedColor.PERSON_COLOR_3, null, null, R.color.wp_DefaultPersonColor3),
    PERSON_COLOR_4(BrandedColor.PERSON_COLOR_4, null, null, R.color.wp_DefaultPersonColor4),
    PERSON_COLOR_5(BrandedColor.PERSON_COLOR_5, null, null, R.color.wp_DefaultPersonColor5),
    PERSON_COLOR_6(BrandedColor.PERSON_COLOR_6, null, null, R.color.wp_DefaultPersonColor6),
    PERSON_COLOR_7(BrandedColor.PERSON_COLOR_7, null, null, R.color.wp_DefaultPersonColor7),
    PERSON_TEXT_COLOR_1(BrandedColor.PERSON_TEXT_COLOR_1, null, BrandedColor.PERSON_COLOR_1),
    PERSON_TEXT_COLOR_2(BrandedColor.PERSON_TEXT_COLOR_2, null, BrandedColor.PERSON_COLOR_2),
    PERSON_TEXT_COLOR_3(BrandedColor.PERSON_TEXT_COLOR_3, null, BrandedColor.PERSON_COLOR_3),
    PERSON_TEXT_COLOR_4(BrandedColor.PERSON_TEXT_COLOR_4, null, BrandedColor.PERSON_COLOR_4),
    PERSON_TEXT_COLOR_5(BrandedColor.PERSON_TEXT_COLOR_5, null, BrandedColor.PERSON_COLOR_5),
    PERSON_TEXT_COLOR_6(BrandedColor.PERSON_TEXT_COLOR_6, null, BrandedColor.PERSON_COLOR_6),
    PERSON_TEXT_COLOR_7(BrandedColor.PERSON_TEXT_COLOR_7, null, BrandedColor.PERSON_COLOR_7),
    BACKGROUND_COLOR(BrandedColor.BACKGROUND_COLOR, null, null, R.color.wp_DefaultBackgroundColor),
    BAR_BUTTON_COLOR(BrandedColor.BAR_BUTTON_COLOR, null, null),
    BAR_TINT_COLOR(BrandedColor.BAR_TINT_COLOR, R.color.Branding_BarTintColor, null),
    BAR_TEXT_COLOR(BrandedColor.BAR_TEXT_COLOR, null, null),
    HEADER_BACKGROUND_COLOR(BrandedColor.HEADER_BACKGROUND_COLOR, null, BrandedColor.BAR_TINT_COLOR),
    LEGACY_HEADER_BACKGROUND_COLOR(BrandedColor.LEGACY_HEADER_BACKGROUND_COLOR, null, BrandedColor.BAR_TINT_COLOR),
    HEADER_TEXT_COLOR(BrandedColor.HEADER_TEXT_COLOR, null, null),
    INCONCLUSIVE_BUTTON_COLOR(BrandedColor.INCONCLUSIVE_BUTTON_COLOR, null, null),
    INFORMATIONAL_BACKGROUND_COLOR(BrandedColor.INFORMATIONAL_BACKGROUND_COLOR, null, null, R.color.wp_DefaultInformationalBackgroundColor),
    LINK_COLOR(BrandedColor.LINK_COLOR, null, BrandedColor.TINT_COLOR),
    LOGIN_BUTTON_COLOR(BrandedColor.LOGIN_BUTTON_COLOR, null, BrandedColor.TINT_COLOR),
    LOGIN_BUTTON_TEXT_COLOR(BrandedColor.LOGIN_BUTTON_TEXT_COLOR, null, null),
    NEGATIVE_BACKGROUND_COLOR(BrandedColor.NEGATIVE_BACKGROUND_COLOR, null, null, R.color.wp_DefaultNegativeBackgroundColor),
    NEGATIVE_BUTTON_COLOR(BrandedColor.NEGATIVE_BUTTON_COLOR, null, null),
    NEGATIVE_BUTTON_TEXT_COLOR(BrandedColor.NEGATIVE_BUTTON_TEXT_COLOR, null, null),
    NEGATIVE_TEXT_COLOR(BrandedColor.NEGATIVE_TEXT_COLOR, null, null),
    NEUTRAL_BUTTON_COLOR(BrandedColor.NEUTRAL_BUTTON_COLOR, null, null),
    NEUTRAL_BUTTON_TEXT_COLOR(BrandedColor.NEUTRAL_BUTTON_TEXT_COLOR, null, null),
    POSITIVE_BACKGROUND_COLOR(BrandedColor.POSITIVE_BACKGROUND_COLOR, null, null, R.color.wp_DefaultPositiveBackgroundColor),
    POSITIVE_BUTTON_COLOR(BrandedColor.POSITIVE_BUTTON_COLOR, null, null, R.color.wp_DefaultPositiveButtonColor),
    POSITIVE_BUTTON_TEXT_COLOR(BrandedColor.POSITIVE_BUTTON_TEXT_COLOR, null, null, R.color.wp_White),
    POSITIVE_TEXT_COLOR(BrandedColor.POSITIVE_TEXT_COLOR, null, null),
    SIGNUP_BUTTON_COLOR(BrandedColor.SIGNUP_BUTTON_COLOR, null, BrandedColor.TINT_COLOR),
    SIGNUP_BUTTON_TEXT_COLOR(BrandedColor.SIGNUP_BUTTON_TEXT_COLOR, null, null),
    STATUS_BAR_TINT_COLOR(BrandedColor.STATUS_BAR_TINT_COLOR, R.color.Branding_StatusBarTintColor, null),
    TAB_BAR_SELECTED_ITEM_COLOR(BrandedColor.TAB_BAR_SELECTED_ITEM_COLOR, null, null),
    TINT_COLOR(BrandedColor.TINT_COLOR, null, null, R.color.Branding_ThemeColor),
    UNREAD_INDICATOR_COLOR(BrandedColor.UNREAD_INDICATOR_COLOR, null, BrandedColor.TINT_COLOR),
    UNREAD_INDICATOR_DOT_COLOR(BrandedColor.UNREAD_INDICATOR_DOT_COLOR, null, BrandedColor.TINT_COLOR),
    WARNING_BACKGROUND_COLOR(BrandedColor.WARNING_BACKGROUND_COLOR, null, null, R.color.wp_DefaultWarningBackgroundColor),
    POSITIVE_SEMANTIC_COLOR(BrandedColor.POSITIVE_SEMANTIC_COLOR, null, null),
    NEGATIVE_SEMANTIC_COLOR(BrandedColor.NEGATIVE_SEMANTIC_COLOR, null, null);

    private final BrandedColor brandedColor;
    @ColorRes
    private final Integer brandedAppColorRes;
    /** The branded colour this one is derived from when nothing sets it; null when it has no such source. */
    private final BrandedColor baseColor;

    /** The app's colour for this one when nothing sets it and it has no base colour; null when it has none. */
    @ColorRes
    private final Integer defaultColorRes;

    BrandedColorsMap(BrandedColor brandedColor, @ColorRes Integer brandedAppColorRes, BrandedColor baseColor) {
        this(brandedColor, brandedAppColorRes, baseColor, null);
    }

    BrandedColorsMap(BrandedColor brandedColor, @ColorRes Integer brandedAppColorRes, BrandedColor baseColor, @ColorRes Integer defaultColorRes) {
        this.brandedColor = brandedColor;
        this.brandedAppColorRes = brandedAppColorRes;
        this.baseColor = baseColor;
        this.defaultColorRes = defaultColorRes;
    }

    /** The mapping of the branded colour; null for UNKNOWN. */
    public static BrandedColorsMap getMapping(BrandedColor color) {
        for (BrandedColorsMap mapping : values()) {
            if (mapping.brandedColor == color) {
                return mapping;
            }
        }
        return null;
    }

    /** The app's colour resource for this colour, which wins over the server's branding; null when the app has none. */
    @ColorRes
    public Integer getBrandedAppColorRes() {
        return brandedAppColorRes;
    }

    /** The keys of this colour in the branding style sheet, in order of priority. */
    public List<String> getWebCSSColorKeys() {
        StringBuilder key = new StringBuilder("WP");
        for (String word : brandedColor.name().split("_")) {
            key.append(word.charAt(0)).append(word.substring(1).toLowerCase());
        }
        return Arrays.asList(key.toString());
    }

    /**
     * The colour used when neither the app nor the branding sets this one: text on person colours is the dark tint
     * of the person colour, the others follow the theme colour they are derived from, and the person colours, background,
     * tint, the banners' backgrounds and the positive button (green, its text and icons white) are
     * the app's own; null when it has none.
     */
    public Integer getDefaultColor(Context context, BrandedTheme theme) {
        if (baseColor == null) {
            return defaultColorRes != null ? context.getResources().getColor(defaultColorRes) : null;
        }
        int base = theme.resolveBrandedColor(context, baseColor);
        if (name().startsWith("PERSON_TEXT_COLOR")) {
            return BrandedTheme.makeDarkTint(base);
        }
        return base;
    }
}
