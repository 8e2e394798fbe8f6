/*
 * A recycled row that edits one PersonalPreferences and redraws itself after each edit. A text
 * watcher passes name edits to setNickname, and each colour swatch passes its index to
 * setColorIndex. Both then call onChanged, which redraws the photo placeholder and swatches and
 * notifies the listener so it can recheck whether anything needs saving. The photo buttons only
 * hand the preferences to the listener. bind must run before any interaction, because drawing
 * reads the bound preferences and user context.
 */
package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.IPETheme;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;

/**
 * A person's row on the personalize screen: photo, name (editable), the person colours to choose
 * from, and the edit photo and change shortcuts buttons.
 */
public class PreferencesViewHolder extends RecyclerView.ViewHolder {

    /** The theme's person colours, for colour indexes 1 to 7. */
    private static final IPETheme.BrandedColor[] PERSON_COLORS = {
            IPETheme.BrandedColor.PERSON_COLOR_1, IPETheme.BrandedColor.PERSON_COLOR_2, IPETheme.BrandedColor.PERSON_COLOR_3,
            IPETheme.BrandedColor.PERSON_COLOR_4, IPETheme.BrandedColor.PERSON_COLOR_5, IPETheme.BrandedColor.PERSON_COLOR_6,
            IPETheme.BrandedColor.PERSON_COLOR_7};

    private final ImageView photoView;
    private final EditText nameView;
    private final LinearLayout colorsView;
    private final Button editPhotoButton;
    private final Button changeShortcutsButton;

    /**
     * Null until the first bind; replaced on each rebind, so the single watcher and click handlers
     * act on the row's current person.
     */
    private PersonalPreferences preferences;
    private PersonalPreferencesListener listener;
    private UserContext userContext;
    /** True while bind sets the name, so that the name field's watcher takes it for no edit. */
    private boolean binding;

    public PreferencesViewHolder(Context context, @NonNull View itemView) {
        super(itemView);
        photoView = itemView.findViewById(R.id.wp_personal_preferences_photo);
        nameView = itemView.findViewById(R.id.wp_personal_preferences_name);
        colorsView = itemView.findViewById(R.id.wp_personal_preferences_colors);
        nameView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Skips edits made before the first bind and the text that bind sets itself.
                if (preferences != null && !binding) {
                    // Clearing the field, or typing the person's own name, resets the pending
                    // name. For example, with own name "Ann", typing "Ann " trims to "Ann" and
                    // leaves the name unchanged.
                    preferences.setNickname(itemView.getContext(), s.toString());
                    // Redraws so the placeholder's initials follow the typed name.
                    onChanged(itemView.getContext());
                }
            }
        });
        editPhotoButton = itemView.findViewById(R.id.wp_personal_preferences_edit_photo);
        changeShortcutsButton = itemView.findViewById(R.id.wp_personal_preferences_change_shortcuts);

        photoView.setOnClickListener(v -> onEditPhoto());
        editPhotoButton.setOnClickListener(v -> onEditPhoto());
        changeShortcutsButton.setOnClickListener(v -> {
            if (listener != null) {
                listener.onChangeShortcuts(preferences);
            }
        });
    }

    public void bind(Context context, PersonalPreferences preferences, UserContext userContext) {
        this.preferences = preferences;
        this.userContext = userContext;
        // setText fires the watcher synchronously, so the flag must be set around it. Otherwise
        // binding would count as an edit and notify the listener.
        binding = true;
        nameView.setText(preferences.getNickname(context));
        binding = false;
        showPhotoAndColors(context);
    }

    /** Shows the photo (or the coloured placeholder with the initials) and the colours, the chosen one marked. */
    private void showPhotoAndColors(Context context) {
        IPEPerson person = preferences.getPerson();
        String name = preferences.getNickname(context);
        int chosen = preferences.getColorIndex();
        // A pending index is mapped through the theme; otherwise the person's current colour is
        // used.
        int color = chosen != 0 ? personColor(context, chosen) : person.getColor(context);
        // Without a photo, the person's coloured placeholder with their initials is shown.
        int width = (int) UiUtil.dpToPx(context, 150f);
        Bitmap photo = UiUtil.createPlaceholderBitmap(context, preferences.getPhoto(), color, name, width);
        photoView.setImageBitmap(photo);
        photoView.setContentDescription(name);

        // Cleared first because onChanged calls this again after each edit; otherwise swatches
        // would pile up.
        colorsView.removeAllViews();
        int size = (int) UiUtil.dpToPx(context, 32f);
        // Indexes run 1 to 7, matching the seven theme colours and the range stored as a pending
        // colour.
        for (int index = 1; index <= PERSON_COLORS.length; index++) {
            final int colorIndex = index;
            View swatch = new View(context);
            int swatchColor = personColor(context, index);
            swatch.setBackgroundColor(swatchColor);
            swatch.setContentDescription(context.getString(R.string.wp_personalize_color, index));
            // The chosen colour stands out: the others are faded.
            swatch.setAlpha(swatchColor == color ? 1f : 0.4f);
            swatch.setOnClickListener(v -> {
                // Only the pending index changes; the person keeps the old colour until save.
                preferences.setColorIndex(colorIndex);
                onChanged(context);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMarginEnd((int) UiUtil.dpToPx(context, 4f));
            colorsView.addView(swatch, params);
        }
    }

    private int personColor(Context context, int index) {
        // Indexes are 1-based, hence the minus one; 0 would fall outside the array, which is why
        // the caller checks for 0 first.
        return userContext.getOrganization().getTheme().getBrandedColor(context, PERSON_COLORS[index - 1]);
    }

    private void onChanged(Context context) {
        showPhotoAndColors(context);
        if (listener != null) {
            listener.onPreferencesChanged();
        }
    }

    public void setListener(PersonalPreferencesListener listener) {
        this.listener = listener;
    }

    private void onEditPhoto() {
        if (listener != null) {
            listener.onEditPhoto(preferences);
        }
    }
}
