package epic.mychart.android.library.attachments;

import com.google.gson.annotations.SerializedName;

import epic.mychart.android.library.messages.Attachment;

/**
 * {@link GetDocumentResponse} will contain an {@link Attachment} fetched from the GetDocument
 * WebService.
 */
public class GetDocumentResponse {
    /**
     * Gson fills this from the "Attachment" key; it stays null when the key is absent.
     */
    @SerializedName("Attachment")
    private Attachment _attachment;

    /**
     * Returns the {@link Attachment} retrieved from the GetDocument WebService.
     * @return An Attachment, if one was retrieved; otherwise null.
     */
    public Attachment getAttachment() {
        return _attachment;
    }
}
