package epic.mychart.android.library.messages;

import java.util.List;

/**
 * Loads inbox messages page by page for a message pager.
 */
final class MessageListLoader {

    /**
     * Told the whole list of loaded messages (ending in null when more can be loaded), the id of
     * the next message to load and whether more can be loaded.
     */
    interface OnMessagesLoadedListener {
        void onMessagesLoaded(List<Message> messages, String nextMessageId, boolean loadMore);
    }

    private MessageListLoader() {
    }
}
