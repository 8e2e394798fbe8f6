package epic.mychart.android.library.scheduling;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

/**
 * Limits the length of the text like {@link InputFilter.LengthFilter}, and shows the given
 * message as a toast when input is cut off at the limit.
 */
public class ToastingLengthFilter extends InputFilter.LengthFilter {

    private final Context context;
    private final String message;

    public ToastingLengthFilter(Context context, int max, String message) {
        super(max);
        this.context = context;
        this.message = message;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        CharSequence result = super.filter(source, start, end, dest, dstart, dend);
        if (result != null) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
        return result;
    }
}
