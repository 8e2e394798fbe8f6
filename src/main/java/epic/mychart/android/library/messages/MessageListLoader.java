package epic.mychart.android.library.messages;

import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.customobjects.ParsedResultList;
import epic.mychart.android.library.utilities.TextUtil;

import java.util.ArrayList;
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

    /**
     * The element of a message list page that names the first message of the next page; absent on the last page.
     */
    static final String KEY_NEXT_MESSAGE_ID = "NextMessageID";

    private MessageListLoader() {
    }

    /**
     * Loads the inbox page that starts at nextMessageId and tells the listener the loaded messages followed by it.
     * A failed load keeps the messages loaded so far and stops loading more.
     *
     * @param loaded        The messages loaded so far, the last one null while more can be loaded
     * @param nextMessageId The id of the first message to load
     */
    static void loadMore(List<Message> loaded, String nextMessageId, final OnMessagesLoadedListener listener) {
        final List<Message> messages = new ArrayList<>(loaded);
        if (!messages.isEmpty() && messages.get(messages.size() - 1) == null) {
            messages.remove(messages.size() - 1);
        }
        MessageService.getMessageList(nextMessageId, null, MessageService.MessageFolder.INBOX, new MessageService.MessageListCallback() {
            @Override
            public void onMessagesLoaded(ParsedResultList<Message> page, List<LoadMoreMessagesError> errors, List<ActionResult> futureActionResults) {
                for (Message message : page.getItems()) {
                    if (!messages.contains(message)) {
                        messages.add(message);
                    }
                }
                String next = page.getKeyValueMap().get(KEY_NEXT_MESSAGE_ID);
                boolean loadMore = !TextUtil.isNullOrEmpty(next)
                        || Boolean.parseBoolean(page.getKeyValueMap().get(MessageService.KEY_LOAD_MORE_FOR_ALL_ORGS));
                if (loadMore) {
                    messages.add(null);
                }
                listener.onMessagesLoaded(messages, next, loadMore);
            }

            @Override
            public void onError(MyChartError error) {
                listener.onMessagesLoaded(messages, null, false);
            }
        });
    }
}
