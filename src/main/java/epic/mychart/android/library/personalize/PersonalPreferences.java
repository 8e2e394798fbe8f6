package epic.mychart.android.library.personalize;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.brivitra.patientengagement.core.session.IPEPerson;

/**
 * One person's personal preferences (photo) as edited on the personalize screen. Edits stay
 * pending until {@link #save()} writes them to the person.
 */
public class PersonalPreferences {

    /** Edge of the square photo that is stored for a person. */
    private static final int STORED_PHOTO_SIZE = 512;

    private final IPEPerson person;
    @Nullable
    private Bitmap photo;
    private boolean photoChanged;

    public PersonalPreferences(Context context, IPEPerson person) {
        this.person = person;
        this.photo = person.getPhoto(context, false, null);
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
        return photoChanged;
    }

    /**
     * Brings the pending photo to the stored size; run off the main thread before {@link #save()}.
     */
    void prepareForSave() {
        if (photoChanged && photo != null && (photo.getWidth() > STORED_PHOTO_SIZE || photo.getHeight() > STORED_PHOTO_SIZE)) {
            photo = Bitmap.createScaledBitmap(photo, STORED_PHOTO_SIZE, STORED_PHOTO_SIZE, true);
        }
    }

    /** Writes the pending changes to the person. */
    public void save() {
        if (photoChanged) {
            person.updatePhoto(photo);
            photoChanged = false;
        }
    }
}
