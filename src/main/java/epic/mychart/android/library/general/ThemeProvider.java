/*
 * Supplies the IPETheme interface: branded colors come from a BrandedTheme helper, there is no
 * background image URL, and the to-do theme is never turned off. A shared instance is created
 * eagerly, although the public constructor also allows separate instances.
 */
package epic.mychart.android.library.general;

import android.content.Context;

import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.general.theme.BrandedTheme;

public class ThemeProvider  implements IPETheme {

    private BrandedTheme themeHelper;
    private static ThemeProvider instance = new ThemeProvider();

    public static ThemeProvider getInstance() {
        return instance;
    }

    public ThemeProvider() {
        themeHelper = new BrandedTheme();
    }

    @Override
    public int getBrandedColor(Context context, BrandedColor brandedColorId) {
        // Delegates entirely to the helper with the same context and color ID.
        return themeHelper.resolveBrandedColor(context, brandedColorId);
    }

    @Override
    public String getBackgroundImageUrl() {
        return null;
    }

    @Override
    public boolean shouldTurnOffToDoTheme(Context context) {
        return false;
    }

}
