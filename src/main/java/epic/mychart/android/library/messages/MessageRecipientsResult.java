package epic.mychart.android.library.messages;

import epic.mychart.android.library.customobjects.Category;

import java.util.ArrayList;

/**
 * The recipients, subjects and attachment limits offered when composing a new message.
 */
public interface MessageRecipientsResult {
    AttachmentSettings getAttachmentSettings();

    ArrayList<MessageRecipient> getProviders();

    ArrayList<MessageRecipient> getAdditionalProviders();

    ArrayList<Category> getSubjects();
}
