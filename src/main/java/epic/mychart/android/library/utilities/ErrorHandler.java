package epic.mychart.android.library.utilities;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.annotation.StyleRes;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.utilities.color.ColorConverter;
import com.brivitra.patientengagement.core.utilities.color.HuslColor;

import java.io.InputStream;

import epic.mychart.android.library.general.WPUser;
import epic.mychart.android.library.general.theme.BrandedTheme;
import epic.mychart.android.library.open.IWPPatientAccess;

/**
 * Drawing helpers of the library's views, and the colour and picture the app chose for a patient.
 */
public final class ErrorHandler {

    /** Preference key prefix of the picture the app chose for one account. */
    private static final String PREF_ACCOUNT_IMAGE = "account_image#";

    /** The form of a patient's colour: as is, darkened for text, or lightened for backgrounds. */
    public enum ColorMode {
        NORMAL, DARK, BACKGROUND
    }

    private ErrorHandler() {
    }

    /** An anti-aliased paint with the text size, colour and style of the text appearance style. */
    public static TextPaint createTextPaint(Context context, @StyleRes int style) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        TypedArray a = context.obtainStyledAttributes(style, new int[]{android.R.attr.textSize, android.R.attr.textStyle, android.R.attr.textColor});
        paint.setTextSize(a.getDimension(0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, context.getResources().getDisplayMetrics())));
        paint.setColor(a.getColor(2, Color.BLACK));
        paint.setTypeface(Typeface.defaultFromStyle(a.getInt(1, Typeface.NORMAL)));
        a.recycle();
        return paint;
    }

    /** Keeps the picture at the URI as the account's picture; false when there is no URI or account. */
    public static boolean setPatientImage(Uri imageUri, String accountId) {
        if (imageUri == null || accountId == null) {
            return false;
        }
        PreferenceStore.putString(PREF_ACCOUNT_IMAGE + accountId, imageUri.toString());
        return true;
    }

    /** The picture set for the patient, else the patient's round photo (or colour); null when neither is at hand. */
    public static Drawable getPatientImage(Context context, IWPPatientAccess patient) {
        String imageUri = PreferenceStore.getString(PREF_ACCOUNT_IMAGE + patient.getAccountId(), null);
        if (imageUri != null) {
            try (InputStream stream = context.getContentResolver().openInputStream(Uri.parse(imageUri))) {
                Drawable drawable = Drawable.createFromStream(stream, imageUri);
                if (drawable != null) {
                    return drawable;
                }
            } catch (Exception e) {
                // The picture is gone; the photo is used instead.
            }
        }
        IPEPerson person = WPUser.findPersonById(patient.getAccountId());
        return person == null ? null : AccountUtils.getPersonImage(context, person, null);
    }

    /** Keeps the colour as the account's colour; false when there is no account or the colour is transparent. */
    public static boolean setPatientColor(int color, String accountId) {
        if (accountId == null || color == 0) {
            return false;
        }
        PreferenceStore.putInt(AccountUtils.PREF_ACCOUNT_COLOR + accountId, color);
        return true;
    }

    /** The account's colour in the given form. */
    public static int getPatientColor(Context context, String accountId, ColorMode colorMode) {
        int color = AccountUtils.getAccountColor(context, accountId);
        switch (colorMode) {
            case DARK:
                return BrandedTheme.makeDarkTint(color);
            case BACKGROUND:
                HuslColor husl = ColorConverter.toHusl(color);
                return ColorConverter.fromHuslLight(new HuslColor(husl.getHue(), husl.getSaturation(), Math.max(husl.getLightness(), 90.0)));
            default:
                return color;
        }
    }
}
