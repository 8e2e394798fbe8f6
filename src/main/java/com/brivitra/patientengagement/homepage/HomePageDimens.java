/*
 * Static sizing helpers for home page elements, mostly in pixels converted from dp or read from
 * dimension resources. Shared static state set from outside (aspect ratio, window insets,
 * fun-facts offset, a cached int) feeds later calls. So setAspectRatio must run before isLandscape
 * and selectByAspectRatio give a meaningful answer, and setWindowInsets must run before
 * getTopInsetOffset. computeQuicklinkLayout and computeLayout place items in centered rows and
 * return an ItemLayout with one shared width and an x position for each item.
 */
package com.brivitra.patientengagement.homepage;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import androidx.core.view.WindowInsetsCompat;

import com.brivitra.patientengagement.core.utilities.UiUtil;

/**
 * A class with utility methods for getting sizes for various Home Page elements.
 */
public class HomePageDimens {
    public static float smallSpacing = 8;
    public static float minTouchTarget = 48;

    /**
     * Height divided by width. It stays 0 until setAspectRatio runs, so isLandscape returns false
     * and selectByAspectRatio returns its second argument until then.
     */
    private static float screenAspectRatio;
    public static int getNavIconSize(Context context) {
        // Both arguments are 46, so the result is 46 dp in pixels whatever the aspect ratio.
        return (int) UiUtil.dpToPx(context, selectByAspectRatio(46, 46));
    }

    public static int getSmallInset(Context context) {
        return (int) UiUtil.dpToPx(context, 6);
    }

    public static int getHalfMarginInset(Context context) {
        // The half general margin minus the 6 dp small inset. The result can be negative if the
        // dimension is smaller than the inset.
        return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin_half) - getSmallInset(context);
    }

    public static float getQuicklinkMenuSmallSize(Context context) { return context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_menu_small); }

    private static int cachedValue = 0;

    public static int getCachedValue() { return cachedValue; }

    public static float getQuicklinkMenuExpandedSize(Context context) {
        float scale = context.getResources().getConfiguration().fontScale;
        float baseQuicklinkBoxHeight = context.getResources().getDimension(R.dimen.wp_quicklink_menu_expanded);
        // Clamps base × fontScale between base and twice base. For a 100 px base, a scale of 1.3
        // gives 130, 0.85 gives 100, and 2.5 gives 200.
        return Math.max(baseQuicklinkBoxHeight, Math.min(baseQuicklinkBoxHeight * 2, baseQuicklinkBoxHeight * scale));
    }

    public static int getHeaderWidth(Context context) {
        // Both values are truncated to int. The large card size is used when height ≥ width, and
        // the expanded quicklink size otherwise.
        return selectByAspectRatio(getCardSizeLarge(context), getQuicklinkMenuExpandedSize(context));
    }

    public static float getQuicklinkTextSize(Context context) {
        // The smaller of the two dimensions, so a font-scaled size never goes beyond the matching
        // max dimension. The next three getters work the same way.
        return Math.min(context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_size),
                context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_size_max)
        );
    }

    public static float getHeaderSearchTextSize(Context context) {
        return Math.min(context.getResources().getDimensionPixelSize(R.dimen.wp_header_search_field_text_size),
                context.getResources().getDimensionPixelSize(R.dimen.wp_header_search_field_text_size_max)
        );
    }

    public static float getWelcomeMessageTextSize(Context context) {
        return Math.min(context.getResources().getDimensionPixelSize(R.dimen.wp_header_welcome_message_text_size),
                context.getResources().getDimensionPixelSize(R.dimen.wp_header_welcome_message_text_size_max)
        );
    }

    public static int getSearchButtonSize(Context context) {
        return Math.min(context.getResources().getDimensionPixelSize(R.dimen.wp_header_search_button),
                context.getResources().getDimensionPixelSize(R.dimen.wp_header_search_button_max)
        );
    }

    /**
     * Holds one item width shared by all items, one x position for each item in index order, and
     * the number of rows used.
     */
    public static class ItemLayout {
        private final float width;
        private final float[] positions;
        private final int rowCount;

        public ItemLayout(float width, float[] positions, int rowCount) {
            this.width = width;
            this.positions = positions;
            this.rowCount = rowCount;
        }

        public float getWidth() {
            return width;
        }
        public int getRowCount() {
            return rowCount;
        }
        public float[] getPositions() {
            return positions;
        }
    }


    public static void setCachedValue(int value) {
        cachedValue = value;
    }

    private static int selectByAspectRatio(float landscapeValue, float portrait) {
        if (screenAspectRatio >= 1) {
            return (int) landscapeValue;
        } else {
            return (int) portrait;
        }
    }

    public static void setAspectRatio(DisplayMetrics metrics) {
        // widthPixels must not be zero, or the float division gives infinity or NaN.
        screenAspectRatio = (float) metrics.heightPixels / metrics.widthPixels;
    }

    public static float getDefaultSpacing() {
        return 4f;
    }

    public static int getCardSizeSmall(Context context) { return (int) UiUtil.dpToPx(context, 108); }
    public static int getCardSizeLarge(Context context) { return (int) UiUtil.dpToPx(context, 136); }

    public static float getDefaultPadding(Context context) { return UiUtil.dpToPx(context, 16); }

    public static int getGeneralMargin(Context context) { return context.getResources().getDimensionPixelSize(R.dimen.wp_general_margin); }

    public static int getTopInsetOffset(Context context) {
        // With no stored insets, or a top inset of 0, the offset is 0. Otherwise it is the top
        // system bar or cutout inset minus the action bar height, which can be negative.
        WindowInsetsCompat windowInsets = getWindowInsets();
        int statusBarHeight = 0;
        if (windowInsets != null) {
            statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()).top;
        }
        int offset = 0;
        if (statusBarHeight > 0) {
            int toolbarHeight = getActionBarHeight(context);
            offset = statusBarHeight - toolbarHeight;
        }
        return offset;
    }

    private static int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue typedValue = new TypedValue();
        // If the theme has no actionBarSize attribute, the height is 0 and the whole status bar
        // inset becomes the offset.
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(typedValue.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    private static WindowInsetsCompat windowInsets;
    public static void setWindowInsets(WindowInsetsCompat insets) {
        windowInsets = insets;
        // The field and the LiveData are updated together, so direct readers and observers see the
        // same insets.
        WindowInsetsProvider.getInsetsLiveData().setValue(insets);
    }

    public static WindowInsetsCompat getWindowInsets() {
        return windowInsets;
    }

    public static int getBackgroundImageOverflowWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.wp_header_background_image_overflow_width);
    }

    public static int getScreenHeightScaledSize(Context context) {
        // The result grows with the screen height in dp: 150 dp at or below 600 dp, 240 dp above
        // 700 dp, and linear in between. For example, a 650 dp screen gives t = 0.5 and 195 dp,
        // returned in pixels.
        float minXs       = UiUtil.dpToPx(context, 150f);
        float maxL        = UiUtil.dpToPx(context, 240f);
        float heightStart = 700f;
        float heightRange = 100f;

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        float screenHeight = m.heightPixels / m.density;

        float raw     = screenHeight - heightStart;
        float t;
        if (raw > 0f) {
            t = 1.0f;
        } else {
            float delta = Math.abs(raw);
            t = Math.max(0f, 1f - (delta / heightRange));
        }

        return (int) (minXs + t * (maxL - minXs));
    }

    public static boolean isLandscape() {
        return screenAspectRatio >= 1;
    }

    /**
     * The height the open fun facts take below the header, in px (set when they open).
     */
    private static int funFactsOffset;

    public static int getFunFactsOffset() {
        return funFactsOffset;
    }

    public static void setFunFactsOffset(int offset) {
        funFactsOffset = offset;
    }

    /**
     * The fun facts fit only in portrait; in landscape the header has no room below it for them.
     * (isLandscape is true when the screen is at least as tall as it is wide, as isExpanded reads it.)
     */
    public static boolean hasRoomForFunFacts() {
        // Since screenAspectRatio is height over width, this is true when the screen is at least
        // as tall as it is wide, or false if setAspectRatio has not run.
        return isLandscape();
    }

    public static int getPersonImageSize(Context context) {
        return getNavIconSize(context);
    }

    /**
     * Uses the same 150–240 dp curve as getScreenHeightScaledSize as an upper limit. For a 650 dp
     * screen, a 300 dp width becomes 195 dp, while 120 dp stays 120 dp.
     */
    public static int clampWidthByScreenHeight(Context context, float calculatedWidth) {
        float minXs       = UiUtil.dpToPx(context, 150f);
        float maxL        = UiUtil.dpToPx(context, 240f);
        float heightStart = 700f;
        float heightRange = 100f;

        DisplayMetrics m = context.getResources().getDisplayMetrics();
        float screenHeight = m.heightPixels / m.density;

        float raw     = screenHeight - heightStart;
        float t;
        if (raw > 0f) {
            t = 1.0f;
        } else {
            float delta = Math.abs(raw);
            t = Math.max(0f, 1f - (delta / heightRange));
        }

        float maxW = minXs + t * (maxL - minXs);

        return (int) Math.min(calculatedWidth, maxW);
    }

    public static ItemLayout computeQuicklinkLayout(Context context, int containerWidth, int itemCount) {
        // Each item is the expanded menu size plus text padding on both sides. Wrapping into rows
        // is allowed only when isLandscape is true.
        float defaultWidth = getQuicklinkMenuExpandedSize(context)
                + context.getResources().getDimensionPixelSize(R.dimen.wp_quicklink_text_padding)*2;

        return computeLayout(context, containerWidth, defaultWidth, isLandscape(), itemCount);
    }

    /**
     * Without rows, all items sit in one row. With rows, it picks a column count between 2 and the
     * number that fits, then shrinks the item width if the columns overflow the container. The
     * last row, if partly filled, is centered. Each position has the small inset subtracted. An
     * itemCount of 0 gives an empty positions array.
     */
    public static ItemLayout computeLayout(Context context, int containerWidth, float defaultWidth, boolean allowRows, int itemCount) {
        float margin = getGeneralMargin(context);
        float itemWidth = defaultWidth;

        int rowCount = 1;
        int columnCount;


        if (allowRows) {
            float layoutWidthWithMargins = containerWidth - margin;
            // The fit estimate uses 80% of the item width, so it may allow more columns than fit
            // at full width. The overflow check below shrinks items when that happens.
            float itemWidthWithMargins = itemWidth * 0.8f + margin;
            int maxFitItems = (int) Math.floor(layoutWidthWithMargins / itemWidthWithMargins);

            // At least 2 columns even when fewer fit or there is one item. For one item, the loop
            // below brings it down to 1.
            int maxColumnCount = Math.max(2, Math.min(itemCount, maxFitItems));

            // Prefer a column count that divides the items evenly
            columnCount = maxColumnCount;
            // For example, 6 items with 4 columns possible ends at 3 columns, giving two full rows
            // of 3.
            while (itemCount % columnCount != 0 && columnCount > 1) {
                columnCount--;
            }


            // Otherwise prefer a column count that divides one more than the item count
            if (columnCount == 1 && itemCount > 1) {
                columnCount = maxColumnCount;
                while ((itemCount + 1) % columnCount != 0 && columnCount > 2) {
                    columnCount--;
                }
            }

            rowCount = (int) Math.ceil((float) itemCount / columnCount);
        } else {
            columnCount = Math.max(1, itemCount);
        }

        if (itemWidth * columnCount + margin * (columnCount + 1) > containerWidth) {
            // For example, a 900 px container, a 40 px margin and 4 columns of 200 need 1000 px,
            // so each item shrinks to (900 − 200) / 4 = 175.
            itemWidth = (containerWidth - margin * (columnCount + 1)) / columnCount;
        }

        int inset = getSmallInset(context);

        float[] positions = new float[itemCount];
        // Centers the full-width block of columns, with margins only between columns. For 1000 px,
        // 4 columns of 200 and a 40 px margin, this gives (1000 − 800 − 120) / 2 = 40.
        float startOffset = (containerWidth - columnCount * itemWidth - (columnCount - 1) * margin) / 2;

        for (int currentRow = 0; currentRow < rowCount; currentRow++) {
            float rowOffset = 0;

            if (currentRow == rowCount - 1 && itemCount % columnCount != 0) {
                //This is the last row and has less items
                float emptySpaces = columnCount - itemCount % columnCount;
                // Shifts a short last row by half its missing columns. With 7 items in 4 columns,
                // one slot is empty, so the row moves (200 + 40) / 2 = 120 and its items start at
                // 160, 400 and 640 before the inset.
                rowOffset = (emptySpaces * itemWidth + emptySpaces * margin) / 2;
            }

            for (int item = 0; item < columnCount;item++) {
                int currentIndex = currentRow * columnCount + item;
                // Skips the empty slots of the last row, so positions is never indexed past
                // itemCount.
                if (currentIndex >= itemCount) continue;

                float position = startOffset + rowOffset + margin * item + item * itemWidth;
                positions[currentIndex] = position - inset;
            }
        }

        return new ItemLayout(itemWidth, positions, rowCount);
    }
}
