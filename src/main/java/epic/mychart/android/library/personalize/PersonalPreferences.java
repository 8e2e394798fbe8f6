package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;

import epic.mychart.android.library.utilities.XmlWriter;

/**
 * One person's personal preferences (name, colour and photo) as edited on the personalize screen.
 * Edits stay pending until {@link #save()} writes them to the person.
 */
public class PersonalPreferences {

    /** Edge of the square photo that is stored for a person. */
    private static final int STORED_PHOTO_SIZE = 512;

    private final IPEPerson person;
    @Nullable
    private Bitmap photo;
    private boolean photoChanged;
    @Nullable
    private String nickname;
    /** The pending person colour (1 to 7), or 0 when unchanged. */
    private int colorIndex;

    public PersonalPreferences(Context context, IPEPerson person) {
        this.person = person;
        this.photo = person.getPhoto(context, false, null);
    }

    /** The name to show: the pending one when edited, else the person's own. */
    public String getNickname(Context context) {
        return nickname != null ? nickname : person.getNickname(context, false);
    }

    /** Sets a new pending name; the person's own name (or an empty one) leaves it unchanged. */
    public void setNickname(Context context, String name) {
        String trimmed = name == null ? "" : name.trim();
        nickname = trimmed.isEmpty() || trimmed.equals(person.getNickname(context, false)) ? null : trimmed;
    }

    /** The pending person colour (1 to 7), or 0 when unchanged. */
    public int getColorIndex() {
        return colorIndex;
    }

    public void setColorIndex(int colorIndex) {
        this.colorIndex = colorIndex;
    }

    public IPEPerson getPerson() {
        return person;
    }

    /** The photo to show: the pending one when edited, else the person's own. */
    @Nullable
    public Bitmap getPhoto() {
        return photo;
    }

    public PersonalPhotoStatus getPhotoStatus() {
        return photo != null ? PersonalPhotoStatus.PHOTO_SET : PersonalPhotoStatus.NO_PHOTO;
    }

    /** Sets a new pending photo; null removes it. */
    public void setPhoto(@Nullable Bitmap bitmap) {
        photo = bitmap;
        photoChanged = true;
    }

    /** Removes the photo: the pending change of the delete option. */
    public void applyChanges() {
        setPhoto(null);
    }

    /** Whether these preferences have changes to save. */
    public boolean isEligible(Context context) {
        return photoChanged || nickname != null || colorIndex != 0;
    }

    /**
     * Brings the pending photo to the stored size; run off the main thread before {@link #save()}.
     */
    void prepareForSave() {
        if (photoChanged && photo != null && (photo.getWidth() > STORED_PHOTO_SIZE || photo.getHeight() > STORED_PHOTO_SIZE)) {
            photo = Bitmap.createScaledBitmap(photo, STORED_PHOTO_SIZE, STORED_PHOTO_SIZE, true);
        }
    }

    /** Writes the person's account and pending name and colour to a save request. */
    void write(XmlWriter writer) {
        writer.startTag("PersonalPreferences");
        writer.writeElement("AccountID", person.getIdentifier());
        if (nickname != null) {
            writer.writeElement("DisplayName", nickname);
        }
        if (colorIndex != 0) {
            writer.writeElement("ColorIndex", Integer.toString(colorIndex));
        }
        writer.endTag("PersonalPreferences");
    }

    /** Writes the pending changes to the person. */
    public void save() {
        if (photoChanged) {
            person.updatePhoto(photo);
            photoChanged = false;
        }
        if (nickname != null) {
            person.updateNickname(nickname);
            nickname = null;
        }
        if (colorIndex != 0) {
            person.updateColorIndex(colorIndex);
            colorIndex = 0;
        }
    }
}
