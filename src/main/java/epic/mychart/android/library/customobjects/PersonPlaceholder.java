package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

import epic.mychart.android.library.sharedmodel.WPProvider;

/** A round placeholder picture for a person without a photo: the initials of the name on a grey circle. */
public class PersonPlaceholder extends BitmapDrawable {
    private static final int SIZE_DP = 48;

    private PersonPlaceholder(Context context, Bitmap bitmap) {
        super(context.getResources(), bitmap);
    }

    public static PersonPlaceholder create(Context context, WPProvider provider) {
        int size = Math.round(SIZE_DP * context.getResources().getDisplayMetrics().density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        circle.setColor(0xFF9E9E9E);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, circle);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFFFFFFFF);
        text.setTextSize(size * 0.4f);
        text.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(getInitials(provider.getName()), size / 2f, size / 2f - (text.descent() + text.ascent()) / 2f, text);
        return new PersonPlaceholder(context, bitmap);
    }

    /** The first letters of the first and last words of the name, e.g. "Ann B. Lee" gives "AL". */
    private static String getInitials(String name) {
        if (name == null || name.trim().isEmpty()) {
            return "";
        }
        String[] words = name.trim().split("\\s+");
        String initials = words[0].substring(0, 1);
        if (words.length > 1) {
            initials += words[words.length - 1].substring(0, 1);
        }
        return initials.toUpperCase();
    }
}
