package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.session.IPEPerson;
import com.brivitra.patientengagement.core.session.UserContext;
import com.brivitra.patientengagement.core.utilities.UiUtil;

import epic.mychart.android.library.R;

/**
 * A person's row on the personalize screen: photo, name, and the edit photo and change shortcuts
 * buttons.
 */
public class PreferencesViewHolder extends RecyclerView.ViewHolder {

    private final ImageView photoView;
    private final TextView nameView;
    private final Button editPhotoButton;
    private final Button changeShortcutsButton;

    private PersonalPreferences preferences;
    private PersonalPreferencesListener listener;

    public PreferencesViewHolder(Context context, @NonNull View itemView) {
        super(itemView);
        photoView = itemView.findViewById(R.id.wp_personal_preferences_photo);
        nameView = itemView.findViewById(R.id.wp_personal_preferences_name);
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
        IPEPerson person = preferences.getPerson();
        String name = person.getNickname(context, false);
        nameView.setText(name);

        // Without a photo, the person's coloured placeholder with their initials is shown.
        int width = (int) UiUtil.dpToPx(context, 150f);
        Bitmap photo = UiUtil.createPlaceholderBitmap(context, preferences.getPhoto(), person.getColor(context), name, width);
        photoView.setImageBitmap(photo);
        photoView.setContentDescription(name);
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
