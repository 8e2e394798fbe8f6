package epic.mychart.android.library.messages;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Keeps the quoted original message at the end of a reply from being edited: any change that
 * reaches into the last protectedLength characters is refused.
 */
class CustomText implements InputFilter {
    private final int protectedLength;

    CustomText(int protectedLength) {
        this.protectedLength = protectedLength;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        if (dend > dest.length() - protectedLength) {
            // Keep what is there.
            return dest.subSequence(dstart, dend);
        }
        return null;
    }
}
