/*
 * Declares an empty abstract base type with no members or behavior.
 */
package epic.mychart.android.library.attachments;

public abstract class AttachmentBase {
}
