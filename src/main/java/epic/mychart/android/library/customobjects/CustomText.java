package epic.mychart.android.library.customobjects;

import android.content.Context;

/**
 * The text of a banner or detail item, resolved with a Context when shown. Every DisplayText is a
 * CustomText, and these two kinds are DisplayTexts.
 */
public abstract class CustomText {

    public abstract String getText(Context context);

    /** A string resource, formatted with the given arguments. */
    public static class ResourceText extends DisplayText.ResourceText {
        public ResourceText(int resId, Object... formatArgs) {
            super(resId, formatArgs);
        }
    }

    /** Text computed from the Context when it is shown. */
    public static class DynamicText extends DisplayText.LambdaText {
        public DynamicText(TextProvider provider) {
            super(provider);
        }
    }
}
