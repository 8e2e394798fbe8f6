package epic.mychart.android.library.personalize;

/**
 * Whether a person's personal photo is set (on the device or pending save).
 */
public enum PersonalPhotoStatus {
    NO_PHOTO,
    PHOTO_SET
}
