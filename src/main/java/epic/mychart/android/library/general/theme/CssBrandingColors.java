package epic.mychart.android.library.general.theme;

import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.theme.IBrandedColorProvider;
import com.brivitra.patientengagement.core.utilities.StringUtils;
import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

import epic.mychart.android.library.utilities.TextUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CssBrandingColors implements Serializable, IBrandedColorProvider {

    private CssColorSettings settings;

    public static CssBrandingColors fromCss(String styleContents) {
        CssBrandingColors colors = new CssBrandingColors();
        colors.settings = new CssColorSettings(styleContents);
        return colors;
    }

    @Override
    public Integer getColor(IPETheme.BrandedColor color) {
        BrandedColorsMap mapping = BrandedColorsMap.getMapping(color);
        if (mapping == null) {
            return null;
        }

        List<String> keys = mapping.getWebCSSColorKeys();
        Integer result = null;
        // Go through each key for the color in order of priority to see if it exists in the branded theme
        for (String key : keys) {
            result = getColorForKey(key);
            if (result != null) {
                break;
            }
        }

        return result;
    }

    private Integer getColorForKey(String key) {
        if (settings != null && settings.getColors() != null) {
            if (settings.getColors().containsKey(key)) {
                return ColorUtil.parseRgbaColor((String) settings.getColors().get(key));
            }
        }
        return null;
    }

    public static class CssColorSettings implements Serializable {

        private Map colors;

        private CssColorSettings(String cssContents) {

            if (StringUtils.isNullOrEmpty(cssContents)) {
                this.colors = new HashMap<>();
                return;
            }

            // settingsMap holds a set of keys (with their associated map of key values) for the various settings sections
            Map settingsMap = new HashMap<>();
            // currMap holds the current map of key values for a given branding settings section
            Map currMap = new HashMap();
            String currCSSSetting = null;
            String[] cssLineSplit = cssContents.split("\n");
            for (String line: cssLineSplit) {
                line = TextUtil.trim(line);
                //Token for the branding settings key
                if (line.contains("#_BrandingSettings")) {
                    // Save the current CSS key and map
                    if (!StringUtils.isNullOrEmpty(currCSSSetting)) {
                        settingsMap.put(currCSSSetting, currMap);
                    }
                    // Set the current key and map
                    currCSSSetting = TextUtil.trim(line.split("-")[1].replace("{", ""));
                    currMap = new HashMap();
                }

                // Token for key value
                else if (line.contains("--WP")) {
                    String[] splits = line.split(":");
                    currMap.put(TextUtil.trim(splits[0].replace("--", "")),
                            TextUtil.trim(splits[1].split(";")[0]));
                }
            }

            // Save whatever the last key is
            if (!StringUtils.isNullOrEmpty(currCSSSetting)) {
                settingsMap.put(currCSSSetting, currMap);
            }

            // Pull out the color key/values
            for (Object key : settingsMap.keySet()) {
                if (key.equals("Colors")) {
                    this.colors = (Map) settingsMap.get(key);
                }
            }
        }

        public Map getColors() { return colors; }

    }
}
