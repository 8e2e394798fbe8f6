package epic.mychart.android.library.customobjects;

import android.content.Context;

import epic.mychart.android.library.general.CustomStrings;

/**
 * Text for display that is resolved only when a Context is at hand: a literal string, a string or
 * plurals resource with its arguments, an organization custom string, text computed from the
 * Context, or several texts joined.
 */
public abstract class DisplayText extends CustomText {

    @Override
    public abstract String getText(Context context);

    public String getString(Context context) {
        return getText(context);
    }

    /** A literal string; null shows as "". */
    public static class StringText extends DisplayText {
        private final String text;

        public StringText(String text) {
            this.text = text;
        }

        @Override
        public String getText(Context context) {
            return text == null ? "" : text;
        }
    }

    public static class PlainText extends StringText {
        public PlainText(String text) {
            super(text);
        }
    }

    public static class LiteralText extends StringText {
        public LiteralText(String text) {
            super(text);
        }
    }

    /** A string resource, formatted with the given arguments. */
    public static class ResourceText extends DisplayText {
        private final int resId;
        private final Object[] formatArgs;

        public ResourceText(int resId, Object... formatArgs) {
            this.resId = resId;
            this.formatArgs = formatArgs;
        }

        @Override
        public String getText(Context context) {
            return formatArgs.length == 0 ? context.getString(resId) : context.getString(resId, formatArgs);
        }
    }

    /** A plurals resource for the quantity, which is also its format argument. */
    public static class PluralsText extends DisplayText {
        private final int pluralsResId;
        private final int quantity;

        public PluralsText(int pluralsResId, int quantity) {
            this.pluralsResId = pluralsResId;
            this.quantity = quantity;
        }

        @Override
        public String getText(Context context) {
            return context.getResources().getQuantityString(pluralsResId, quantity, quantity);
        }
    }

    /** A plurals resource for the quantity, formatted with the given arguments. */
    public static class PluralText extends DisplayText {
        private final int pluralsResId;
        private final int quantity;
        private final Object[] formatArgs;

        public PluralText(int pluralsResId, int quantity, Object... formatArgs) {
            this.pluralsResId = pluralsResId;
            this.quantity = quantity;
            this.formatArgs = formatArgs;
        }

        @Override
        public String getText(Context context) {
            return context.getResources().getQuantityString(pluralsResId, quantity, formatArgs);
        }
    }

    /** The organization's custom string of the type, else the app's default text for it. */
    public static class StringTypeText extends DisplayText {
        private final CustomStrings.StringType type;

        public StringTypeText(CustomStrings.StringType type) {
            this.type = type;
        }

        @Override
        public String getText(Context context) {
            return CustomStrings.getString(context, type);
        }
    }

    /** Text computed from the Context when it is shown. */
    public static class ContextText extends DisplayText {
        public interface TextSupplier {
            String createText(Context context);
        }

        private final TextSupplier supplier;

        public ContextText(TextSupplier supplier) {
            this.supplier = supplier;
        }

        @Override
        public String getText(Context context) {
            return supplier.createText(context);
        }
    }

    /** Text computed from the Context when it is shown. */
    public static class LambdaText extends DisplayText {
        public interface TextProvider {
            String getText(Context context);
        }

        private final TextProvider provider;

        public LambdaText(TextProvider provider) {
            this.provider = provider;
        }

        @Override
        public String getText(Context context) {
            return provider.getText(context);
        }
    }

    /** The non-empty texts of the parts, joined by the separator. */
    public static class JoinedText extends DisplayText {
        private final String separator;
        private final DisplayText[] parts;

        public JoinedText(String separator, DisplayText... parts) {
            this.separator = separator;
            this.parts = parts;
        }

        @Override
        public String getText(Context context) {
            StringBuilder builder = new StringBuilder();
            for (DisplayText part : parts) {
                String text = part == null ? "" : part.getText(context);
                if (text.isEmpty()) {
                    continue;
                }
                if (builder.length() > 0) {
                    builder.append(separator);
                }
                builder.append(text);
            }
            return builder.toString();
        }
    }
}
