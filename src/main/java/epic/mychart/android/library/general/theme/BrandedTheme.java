/*
 * Holds one branding theme's colors, card and text styles, and image assets, and answers the UI's
 * color and asset lookups. A theme is built in one of two ways: from a website's branding paths
 * plus style-file contents, which yields a CSS-based color provider, or from a list of named theme
 * settings, where applySettings swaps in settings-based color and asset providers and the styles
 * derived from them. Color lookups go through resolveBrandedColor, which tries app resources, then
 * the color provider, then colors derived by setBaseColor, then per-color defaults, then black.
 * Asset lookups and URLs first check isConfigured and otherwise fail, return null or return false.
 */
package epic.mychart.android.library.general.theme;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.brivitra.patientengagement.core.images.ImageLoader;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.IBrandedAssetsProvider;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.session.theme.models.ThemeAssetProvider;
import com.brivitra.patientengagement.core.session.theme.models.ThemeColorProvider;
import com.brivitra.patientengagement.core.session.theme.models.ThemeSettings;
import com.brivitra.patientengagement.core.session.theme.styles.FontRamp;
import com.brivitra.patientengagement.core.session.theme.styles.ICardStyle;
import com.brivitra.patientengagement.core.session.theme.styles.ITextStyle;
import com.brivitra.patientengagement.core.session.theme.styles.StyleProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartManager;
import epic.mychart.android.library.utilities.TextUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BrandedTheme implements Serializable, IPETheme {

    /**
     * Keeps hue and saturation and caps HUSL lightness at 35, so lighter colors are darkened and
     * darker ones pass unchanged: lightness 60 becomes 35, lightness 20 stays 20.
     */
    public static int makeDarkTint(int color) {
        HuslColor hlsColor = ColorConverter.toHusl(color);
        return ColorConverter.fromHusl(new HuslColor(hlsColor.getHue(), hlsColor.getSaturation(),
                Math.min(hlsColor.getLightness(), 35.0)));
    }

    /**
     * Tint color: saturation is raised to at least 75, and lightness is lowered by 10 then clamped
     * to 30..60. Lightness 90 gives 60, 50 gives 40, and 35 gives 30.
     */
    private static int toDarkColor(HuslColor color) {
        return ColorConverter.fromHusl(new HuslColor(color.getHue(), Math.max(color.getSaturation(), 75.0),
                Math.min(Math.max(color.getLightness() - 10.0, 30.0), 60.0)));
    }

    /**
     * Accent color: saturation is capped at 60, and lightness is lowered by 10 then clamped to
     * 20..45, so lightness 80 gives 45 and 25 gives 20.
     */
    private static int makeAccentColor(HuslColor color) {
        return ColorConverter.fromHusl(new HuslColor(color.getHue(), Math.min(color.getSaturation(), 60.0),
                Math.min(Math.max(color.getLightness() - 10.0, 20.0), 45.0)));
    }

    /**
     * Bar tint: only lightness changes, capped at 76, so a near-white base at 96 becomes 76 while
     * a base at 50 is kept.
     */
    private static int makeBarTintColor(HuslColor color) {
        return ColorConverter.fromHusl(new HuslColor(color.getHue(), color.getSaturation(),
                Math.min(color.getLightness(), 76.0)));
    }

    /**
     * Lowers lightness by 15 and caps it at 61, with no lower clamp: 90 gives 61 and 50 gives 35.
     */
    protected static int makeDarkMutedColor(HuslColor mutedColor) {
        return ColorConverter.fromHusl(new HuslColor(mutedColor.getHue(), mutedColor.getSaturation(),
                Math.min(mutedColor.getLightness() - 15.0, 61.0)));
    }

    /**
     * Background: lightness is fixed at 96 and saturation raised to at least 75, so any base
     * yields a very light tint of its own hue; it is converted with fromHuslLight rather than
     * fromHusl.
     */
    private static int makeLightColor(HuslColor bgColor) {
        return ColorConverter.fromHuslLight(new HuslColor(bgColor.getHue(), Math.max(bgColor.getSaturation(), 75.0), 96.0));
    }

    /**
     * Filled only by setBaseColor; resolveBrandedColor reads backgroundColor, barTintColor and
     * tintColor as fallbacks after the configured colors.
     */
    private Integer tintColor;
    private Integer backgroundColor;
    private Integer barTintColor;
    private Integer accentColor;
    /**
     * Set only by applySettings; while null, the IPETheme default styles are returned.
     */
    private ICardStyle cardStyle;
    private ICardStyle interactiveCardStyle;
    /**
     * Raw list of ITextStyle built from the theme settings; getTextStyle casts each element.
     */
    private List textStyles;
    /**
     * The "url|||brandingId|||pathsJson|||styleContents" string passed to the first constructor;
     * BrandedThemeLoader.getSourceString reads it and parseThemeString parses it back.
     */
    public String sourceString;
    /**
     * ThemeSettings elements for the named themes; while null, getAvailableThemeNames is empty and
     * applySettings does nothing.
     */
    List themeSettingsList = null;
    /**
     * Name of the applied settings; it stays null until applySettings finds a match, so
     * currentThemeName reports "default" until then.
     */
    String themeName = null;

    private String brandingId;

    /**
     * Both are replaced together by applySettings; the first constructor sets them from
     * BrandingPaths and the CSS file, and isConfigured needs both to be non-null.
     */
    private IBrandedAssetsProvider assetProvider;
    private IBrandedColorProvider colorProvider;

    /**
     * Theme built from a website's branding paths and branding style file.
     * @param websiteUrl base url of the website the branding belongs to
     * @param fileContents contents of the branding style file; the theme stays unconfigured if empty
     * @param sourceString serialized form of the theme, see BrandedThemeLoader.parseThemeString
     */
    public BrandedTheme(String websiteUrl, String brandingId, BrandingPaths paths, String fileContents, String sourceString) {
        // Null or empty style contents leave every field null, including brandingId and
        // sourceString, so the theme is unconfigured; this early return is also what lets the
        // loader pass null paths on failure without them being dereferenced.
        if(StringUtils.isNullOrEmpty(fileContents)) {
            return;
        }
        // Any exception while setting up paths or parsing the CSS is printed and swallowed; fields
        // assigned before the throw keep their values, and sourceString is still stored.
        try {
            this.brandingId = brandingId;
            paths.setWebsiteUrl(websiteUrl);
            assetProvider = paths;

            if(!TextUtil.isBlank(fileContents)) {
                colorProvider = CssBrandingColors.fromCss(fileContents);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.sourceString = sourceString;
    }

    public BrandedTheme(String websiteUrl, String brandingId, BrandingPaths paths, String fileContents) {
        // Leaves sourceString null, so getSourceString yields nothing for themes built this way.
        this(websiteUrl, brandingId, paths, fileContents, null);
    }

    public BrandedTheme(String websiteUrl, List themeSettingsList, String themeName, boolean fetched, BrandedTheme defaultTheme) {
        this.themeSettingsList = themeSettingsList;
        this.themeName = themeName;
        // brandingId takes the website url here, which satisfies the brandingId check in
        // isConfigured; assetProvider is still null at this point, so applySettings takes built-in
        // assets from defaultTheme, and if themeName matches no settings the theme stays
        // unconfigured.
        this.brandingId = websiteUrl;
        applySettings(themeName, fetched, defaultTheme);
    }

    public BrandedTheme() {
        // No implementation.
    }

    public boolean hasLocalAssets() {
        if (!isConfigured()) {
            return false;
        }
        return assetProvider.isAssetsEnabled();
    }

    /**
     * Requires an asset provider with a non-empty base url, a branding id and a color provider;
     * the loader discards any theme that fails this check.
     */
    public boolean isConfigured() {
        return assetProvider != null
                && !StringUtils.isNullOrEmpty(assetProvider.getBaseUrl())
                && brandingId != null
                && colorProvider != null
                && assetProvider != null;
    }

    public void clearAssetCache() {
        if(assetProvider != null) {
            assetProvider.clearCache();
        }
    }
    
    /**
     * Get the person color for a given index (1 - 7)
     * @return the color, or 0 if the index is out of range
     */
    public int getPersonColor(Context context, int index) {
        // Resolves all seven person colors on every call and returns the one at index - 1, so
        // index 3 returns the PERSON_COLOR_3 resolution.
        if (index >= 1 && index <= 7) {
            return getPersonColors(context)[index - 1];
        }
        return 0;
    }

    @Override
    public String currentThemeName() {
        return themeName != null ? themeName : "default";
    }

    /**
     * @param context application or activity context
     * @param color the color you want
     * @return the color.
     */
    public int resolveBrandedColor(Context context, BrandedColor color) {
        // Lookup order is the app resource or color provider via getConfiguredColor, then colors
        // derived by setBaseColor, then the mapping's default, then black; each later step runs
        // only while result is still null.
        Integer result = getConfiguredColor(context, color);

        if(result == null) {
            // Only background, bar tint, tint and tab-bar-selected have derived fallbacks, and
            // tab-bar-selected shares the tint; person colors and every other value go straight to
            // the mapping default. The derived fields are null until setBaseColor runs, so result
            // can still be null after this switch.
            switch (color) {
                case BACKGROUND_COLOR:
                    result = backgroundColor;
                    break;
                case BAR_TINT_COLOR:
                    result = barTintColor;
                    break;
                case TINT_COLOR:
                case TAB_BAR_SELECTED_ITEM_COLOR:
                    result = tintColor;
                    break;
                case PERSON_COLOR_1:
                case PERSON_COLOR_2:
                case PERSON_COLOR_3:
                case PERSON_COLOR_4:
                case PERSON_COLOR_5:
                case PERSON_COLOR_6:
                case PERSON_COLOR_7:
                case PERSON_TEXT_COLOR_1:
                case PERSON_TEXT_COLOR_2:
                case PERSON_TEXT_COLOR_3:
                case PERSON_TEXT_COLOR_4:
                case PERSON_TEXT_COLOR_5:
                case PERSON_TEXT_COLOR_6:
                case PERSON_TEXT_COLOR_7:
                default:
                    break;
            }
        }

        if(result == null) {
            BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
            if(mapping != null) {
                result = mapping.getDefaultColor(context, this);
            }
        }

        if(result == null) {
            // If all else fails. Return black
            result = context.getResources().getColor(R.color.wp_Black);
        }

        return result;
    }

    /**
     * For example, a resolved tint with lightness 50 comes back at lightness 35.
     */
    public int getDarkTintedColor(BrandedColor color, Context context) {
        int colorInt = resolveBrandedColor(context, color);
        return makeDarkTint(colorInt);
    }

    /**
     * Get the asset provider.
     * @return The IBrandedAssetProvider used to get assets for this theme.
     */
    public IBrandedAssetsProvider getAssetProvider() {
        return this.assetProvider;
    }

    @Override
    public List getAvailableThemeNames() {
        // Names come out in list order; with no settings list an empty list is returned.
        if (themeSettingsList == null) {
            return new ArrayList();
        }
        ArrayList themes = new ArrayList();
        for (Object tso : themeSettingsList) {
            ThemeSettings ts = (ThemeSettings)tso;
            themes.add(ts.getName());
        }
        return themes;
    }

    @Override
    public String getBackgroundImageUrl() {
        return getBackgroundImageLink();
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor color) {
        return resolveBrandedColor(context, color);
    }

    @Override
    public ICardStyle getCardStyle() {
        return cardStyle != null ? cardStyle : IPETheme.super.getCardStyle();
    }

    @Override
    public void getImageForKey(String key, ImageLoader.ILoadingListener listener) {
        // When unconfigured, the listener is told of failure synchronously on the caller's thread;
        // otherwise the asset provider drives the callback.
        if (!isConfigured()) {
            listener.onFailure();
            return;
        }
        assetProvider.getImageForKey(key, listener);
    }

    @Override
    public Bitmap getImageForKeyFromLocal(String key) {
        if (!isConfigured()) {
            return null;
        }
        return assetProvider.getImageForKeyFromLocal(key);
    }

    @Override
    public ICardStyle getInteractiveCardStyle() {
        return interactiveCardStyle != null ? interactiveCardStyle : IPETheme.super.getInteractiveCardStyle();
    }

    @Override
    public ITextStyle getTextStyle(FontRamp fontRamp) {
        ITextStyle matchingStyle = null;
        if (textStyles != null) {
            // The first style in list order whose font ramp matches wins; with no match or no
            // list, the IPETheme default for that ramp is used.
            for (Object object: textStyles) {
                ITextStyle candidate = (ITextStyle)object;
                if (candidate.getFontRamp() == fontRamp) {
                    matchingStyle = candidate;
                    break;
                }
            }
        }
        return matchingStyle != null ? matchingStyle : IPETheme.super.getTextStyle(fontRamp);
    }


    /**
     * Provides an array of color ints for the accessibility colors defined by color mode.
     * @param context Any Context object; used to access resources
     * @return an array of size 7 containing the 7 colors making up the person color accessibility mode.
     */
    public int[] getPersonColors(Context context) {
        int[] colors = new int[7];
        colors[0] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_1);
        colors[1] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_2);
        colors[2] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_3);
        colors[3] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_4);
        colors[4] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_5);
        colors[5] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_6);
        colors[6] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_COLOR_7);
        return colors;
    }

    /**
     * Provides an array of color ints for the accessibility text colors defined by color mode.
     * @param context Any Context object; used to access resources
     * @return an array of size 7 containing the 7 colors making up the person text color accessibility mode.
     */
    public int[] getPersonTextColors(Context context) {
        int[] colors = new int[7];
        colors[0] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_1);
        colors[1] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_2);
        colors[2] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_3);
        colors[3] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_4);
        colors[4] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_5);
        colors[5] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_6);
        colors[6] = resolveBrandedColor(context, IPETheme.BrandedColor.PERSON_TEXT_COLOR_7);
        return colors;
    }

    @Override
    public void updateCurrentThemeName(String name) {
        // Switches by name with fetched set to true and no default theme, so built-in assets come
        // from the current asset provider; an unknown name leaves the theme unchanged.
        applySettings(name, true, null);
    }

    /**
     * Get the person text color for a given index (1 - 7)
     * @return the color, or 0 if the index is out of range
     */
    public int getPersonTextColor(Context context, int index) {
        if (index >= 1 && index <= 7) {
            return getPersonTextColors(context)[index - 1];
        }
        return 0;
    }

    /**
     * Get the person color index for a given color (between 1 and 7) or 0 if not a valid person color
     */
    public int getPersonColorIndex(Context context, int color) {
        // Each probe resolves all seven colors, so a miss costs 49 resolutions; if two person
        // colors are equal the lower index is returned, and a color that matches none gives 0.
        for (int i = 1; i <= 7; i++) {
            if (getPersonColor(context, i) == color) {
                return i;
            }
        }
        return 0; // not a valid person color
    }

    private ThemeSettings findThemeSettings(String name) {
        if (themeSettingsList == null) {
            return null;
        }
        for (Object tso: themeSettingsList) {
            ThemeSettings ts = (ThemeSettings)tso;
            // Matching is case-insensitive and the first match wins; name is dereferenced, so it
            // must be non-null whenever the list is set.
            if (name.equalsIgnoreCase(ts.getName())) {
                return ts;
            }
        }
        return null;
    }

    public Integer getConfiguredColor(Context context, BrandedColor color) {
        BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        if (mapping == null) {
            return null;
        }

        Integer result;
        // A color defined in the app's resources takes precedence
        if (mapping.getBrandedAppColorRes() != null) {
            // If the resource lookup throws, the exception is dropped and the color provider is
            // asked instead.
            try {
                return context.getResources().getColor(mapping.getBrandedAppColorRes());
            } catch (Exception ignored) {}
        }

        // Fetch the color configured from branding server
        if (colorProvider != null) {
            // This can still be null when the provider has no value for this color.
            result = colorProvider.getColor(color);
        } else {
            result = null;
        }

        return result;
    }


    public String getImagesUrl() {
        if (!isConfigured()) {
            return null;
        }

        // An explicit asset path is appended to the base url; otherwise the path is built from the
        // branding id, so branding id en-US gives the base url followed by "en-US/images/".
        if (!StringUtils.isNullOrEmpty(assetProvider.getAssetPath())) {
            return assetProvider.getBaseUrl() + assetProvider.getAssetPath();
        } else {
            return assetProvider.getBaseUrl() + brandingId + "/images/";
        }
    }

    /**
     * Derives the background, bar tint, accent and tint colors from a base color, which may be very light or very dark.
     * A value of 0xFFFFFFFF is ignored.
     * @param color the base color
     */
    public void setBaseColor(int color) {
        // 0xFFFFFFFF is opaque white, and passing it leaves all four derived colors as they were;
        // each derived color starts from the same HUSL conversion of the base.
        if (color != 0xFFFFFFFF) {
            HuslColor hlsColor = ColorConverter.toHusl(color);

            backgroundColor = makeLightColor(hlsColor);
            barTintColor = makeBarTintColor(hlsColor);
            accentColor = makeAccentColor(hlsColor);
            tintColor = toDarkColor(hlsColor);
        }
    }

    @Override
    public boolean shouldTurnOffToDoTheme(Context appContext) {
        // Non-branded apps always get false.
        if (!MyChartManager.isBrandedApp()) {
            return false;
        }
        Resources res = appContext.getResources();

        // The bool resource is looked up by name at runtime so a branded app can define it in its
        // own resources; an id of 0 means it is not defined, which counts as false.
        int brandingResId = res.getIdentifier("Branding_Turn_Off_Todo_Theme", "bool", appContext.getPackageName());
        if (brandingResId == 0) {
            return false;
        } else {
            return res.getBoolean(brandingResId);
        }
    }

    /**
     * Get the background image url
     * @return null if the theme is not configured
     */
    public String getBackgroundImageLink() {
        if (!isConfigured()) {
            return null;
        }
        // Plain concatenation, so the background path must fit directly after the base url.
        return assetProvider.getBaseUrl() + assetProvider.getBackgroundImagePath();
    }

    private void applySettings(String tname, boolean fetched, BrandedTheme defaultTheme) {
        // If no settings match tname, nothing changes, not even themeName.
        ThemeSettings ts = findThemeSettings(tname);
        if (ts == null) {
            return;
        }

        IBrandedAssetsProvider builtInAssets = null;
        // Built-in assets come from the current provider when there is one, otherwise from
        // defaultTheme, or none when that is null. After an earlier switch the current provider is
        // itself a ThemeAssetProvider and becomes the built-in layer of the new one.
        if (assetProvider == null) {
            // This would be null if themeSettings loaded without a prior call to theme loading
            if (defaultTheme != null) {
                builtInAssets = defaultTheme.assetProvider;
            }
        } else {
            builtInAssets = assetProvider;
        }
        // colorProvider is replaced before the text styles are built because createTextStyles
        // reads from it.
        colorProvider = new ThemeColorProvider(ts);
        assetProvider = new ThemeAssetProvider(ts, builtInAssets, fetched);

        cardStyle = StyleProvider.createRegularCardStyle(ts);
        interactiveCardStyle = StyleProvider.createInteractiveCardStyle(ts);
        textStyles = StyleProvider.createTextStyles(ts, colorProvider);

        themeName = tname;
    }
}
