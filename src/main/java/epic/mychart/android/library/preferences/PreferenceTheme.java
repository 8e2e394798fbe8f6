/*
 * Picks the theme for the preference screens: the context provider's current theme first, else the
 * application component API's theme, else null when neither source provides one.
 */
package epic.mychart.android.library.preferences;

import com.brivitra.patientengagement.core.component.IApplicationComponentAPI;
import com.brivitra.patientengagement.core.component.util.ComponentAPIGlobalsKt;
import com.brivitra.patientengagement.core.session.ContextProvider;
import com.brivitra.patientengagement.core.session.IPETheme;

public abstract class PreferenceTheme {
    public static final IPETheme getTheme() {
        return resolveTheme();
    }

    // Falls back to the application component's theme when no current theme is set.
    private static final IPETheme resolveTheme() {
       IPETheme theme = ContextProvider.getCurrentTheme();
       if (theme == null) {
           IApplicationComponentAPI api = ComponentAPIGlobalsKt.getApplicationAPI();
           if (api != null) {
               // The component's theme is returned as is and may itself be null.
               return api.getTheme();
           }
           theme = null;
       }
       return theme;
    }
}
