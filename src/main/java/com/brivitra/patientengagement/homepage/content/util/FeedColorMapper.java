/*
 * Maps a color key string from feed content to a background color taken from the palette in
 * ColorUtil. The mapping is a fixed switch, and several keys share one palette entry. For example,
 * "research-color", "oncology-color" and "light-purple" all give Royale. A null key or any key not
 * listed falls through to Pumpkin, which is also what "surgery-color" gives. So a misspelled key
 * still returns a usable color, not an error.
 */
package com.brivitra.patientengagement.homepage.content.util;

import com.brivitra.patientengagement.core.utilities.color.ColorUtil;

public final class FeedColorMapper {
    /**
     * Shared instance; the private constructor means this is the only instance that can exist.
     */
    public static final FeedColorMapper INSTANCE = new FeedColorMapper();

    private FeedColorMapper() {}

    /**
     * Matching is exact and case-sensitive. For example, "Light-Red" is not "light-red", so it
     * returns the Pumpkin default, not Cherry.
     */
    public final int getColorForKey(String key) {
        // The null check is needed because a switch on a null String throws NullPointerException.
        if (key != null) {
            switch (key) {
                case "surgery-color":               return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Pumpkin);
                case "pregnancy-color":             return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Sunflower);
                case "research-color":              return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Royale);
                case "care-management-color":       return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Sunflower);
                case "oncology-color":              return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Royale);
                case "transplant-recip-color":      return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Emerald);
                case "transplant-donor-color":      return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Lake);
                case "light-red":                   return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Cherry);
                case "light-green":                 return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Emerald);
                case "light-blue":                  return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Lake);
                case "light-purple":                return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Royale);
                case "light-pink":                  return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Flamingo);
                case "light-yellow":                return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Sunflower);
                case "light-orange":                return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Pumpkin);
                case "light-brown":                 return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Pumpkin);
            }
        }
        // Default for null and unrecognised keys. For example, getColorForKey("teal") returns the
        // same color as getColorForKey("surgery-color").
        return ColorUtil.getPaletteBackgroundColor(ColorUtil.PrairiePalette.Pumpkin);
    }
}
