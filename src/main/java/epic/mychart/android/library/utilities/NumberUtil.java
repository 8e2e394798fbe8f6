package epic.mychart.android.library.utilities;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;

/**
 * Numbers as text, rounded to a number of decimals.
 */
public final class NumberUtil {

    private NumberUtil() {}

    /**
     * @return the value for display, in the user's formatter locale (its decimal separator and grouping).
     */
    public static String formatForDisplay(double value, int decimals) {
        NumberFormat format = NumberFormat.getNumberInstance(LocaleUtil.getAndroidFormatterLocale());
        format.setMinimumFractionDigits(decimals);
        format.setMaximumFractionDigits(decimals);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    /**
     * @return the value as the server takes it: '.' as decimal separator and no grouping.
     */
    public static String formatPlain(double value, int decimals) {
        return BigDecimal.valueOf(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }
}
