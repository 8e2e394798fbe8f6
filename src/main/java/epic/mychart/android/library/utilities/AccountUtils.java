package epic.mychart.android.library.utilities;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.brivitra.patientengagement.core.images.IImageDataSource;
import com.brivitra.patientengagement.core.images.IImageLoaderListener;
import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;

import epic.mychart.android.library.customobjects.LogoDrawable;
import epic.mychart.android.library.general.WPPatient;
import epic.mychart.android.library.prelogin.WebServer;

/**
 * Colours and pictures of the signed-in accounts (the user and the patients they can access).
 */
public final class AccountUtils {

    /** Preference key prefix of a colour the app chose for one account (see ErrorHandler.setPatientColor). */
    static final String PREF_ACCOUNT_COLOR = "account_color#";

    private static final IPETheme.BrandedColor[] PERSON_COLORS = {
            IPETheme.BrandedColor.PERSON_COLOR_1, IPETheme.BrandedColor.PERSON_COLOR_2, IPETheme.BrandedColor.PERSON_COLOR_3,
            IPETheme.BrandedColor.PERSON_COLOR_4, IPETheme.BrandedColor.PERSON_COLOR_5, IPETheme.BrandedColor.PERSON_COLOR_6,
            IPETheme.BrandedColor.PERSON_COLOR_7};

    /** Receives the person's picture once it has loaded. */
    public interface OnImageLoaded {
        void onImageLoaded(LogoDrawable drawable);
    }

    private AccountUtils() {
    }

    /**
     * The account's colour: the one stored for it (never transparent), else one of the theme's person colours picked by the account id,
     * so one account keeps the same colour.
     */
    public static int getAccountColor(Context context, String accountId) {
        int storedColor = PreferenceStore.getInt(PREF_ACCOUNT_COLOR + accountId, Color.TRANSPARENT);
        if (storedColor != Color.TRANSPARENT) {
            return storedColor;
        }
        int index = accountId == null ? 0 : Math.abs(accountId.hashCode() % PERSON_COLORS.length);
        return WebServer.getCurrentTheme().getBrandedColor(context, PERSON_COLORS[index]);
    }

    /** "#RRGGBB", "RRGGBB" or "#AARRGGBB" as a colour; null when the text is empty or no colour. */
    public static Integer parseHexColor(String hexColor) {
        if (hexColor == null || hexColor.trim().isEmpty()) {
            return null;
        }
        String color = hexColor.trim();
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The background of the app bar and the toolbar footer: the theme's bar tint colour. */
    public static Drawable getToolbarBackground(Context context) {
        IPETheme theme = WebServer.getCurrentTheme();
        return theme == null ? null : new ColorDrawable(theme.getBrandedColor(context, IPETheme.BrandedColor.BAR_TINT_COLOR));
    }

    /**
     * The person's round picture in their colour, from the photo at hand (or just the colour). When a photo loads
     * later, the listener gets a new drawable with it.
     */
    public static LogoDrawable getPersonImage(final Context context, IPEPerson person, final OnImageLoaded listener) {
        final int color = person.getColor(context);
        LogoDrawable drawable = new LogoDrawable(context, color, color);
        Bitmap photo = person.getPhoto(context, new IImageLoaderListener() {
            @Override
            public void onImageLoaded(BitmapDrawable loaded, IImageDataSource dataSource) {
                if (listener != null && loaded != null) {
                    LogoDrawable loadedDrawable = new LogoDrawable(context, color, color);
                    loadedDrawable.setBitmap(loaded.getBitmap());
                    listener.onImageLoaded(loadedDrawable);
                }
            }

            @Override
            public void onImageLoadFailed(IImageDataSource dataSource) {
                // The coloured circle already shown stays.
            }
        });
        drawable.setBitmap(photo);
        return drawable;
    }

    /** The patient's round picture; see getPersonImage. */
    public static LogoDrawable getPatientImage(Context context, WPPatient patient, OnImageLoaded listener) {
        return getPersonImage(context, patient, listener);
    }

    /**
     * Closes the soft keyboard of the activity's focused view, if any.
     */
    public static void hideKeyboard(Activity activity) {
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    /**
     * Makes the field take signed decimal numbers (numeric keyboard).
     */
    public static void setNumericInput(EditText editText) {
        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
}
