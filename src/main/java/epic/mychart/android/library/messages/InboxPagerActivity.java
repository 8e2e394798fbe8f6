package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import epic.mychart.android.library.alerts.models.Alert;
import epic.mychart.android.library.springboard.WPAlertInfo;
import epic.mychart.android.library.utilities.AppSettings;
import epic.mychart.android.library.utilities.StringUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * A class for allowing the viewing of inbox Messages via a ViewPager
 */
public class InboxPagerActivity extends MessagePagerActivity implements MessageListLoader.OnMessagesLoadedListener {
    private String nextMessageId;
    private boolean loadMoreMessages;

    private final List<Message> messages = new ArrayList<>();
    private String messageId;

    /**
     * Creates an intent for an inbox message pager when given an alert.
     * @param context The application context
     * @param alert The alert to show
     */
    public static Intent createIntentFromAlert(Context context, Alert alert){
        // The message id is the alert's KEY info value, and the alert's own patient index is used
        // for the feature check.
        String messageId = alert.getInfo().getValue(WPAlertInfo.InfoKey.KEY);
        return createIntentForMessageId(context, messageId, alert.getPatientIndex());
    }

    /**
     * Creates an intent for an inbox message pager when given only a message id.
     * @param context The application context
     * @param messageId The message to show
     */
    public static Intent createIntentForMessage(Context context, String messageId) {
        return createIntentForMessageId(context, messageId, AppSettings.getCurrentPatientIndex());
    }

    /**
     * Creates an intent for an inbox message pager when given only a message id and a patient index.
     * @param context The application context
     * @param messageId The message to show
     * @param patientIndex The patient index for the message
     */
    public static Intent createIntentForMessageId(Context context, String messageId, int patientIndex) {
        // Returns null when the inbox is off for that patient or the id is null or empty, so
        // callers must handle null.
        if(!AppSettings.isFeatureEnabled("INBOX", patientIndex)||
                StringUtil.isNullOrEmpty(messageId)) {
            return null;
        }

        //Create the list with just the one message in it
        Message message = new Message();
        message.setId(messageId);
        List<Message> messages = new ArrayList<>(1);
        messages.add(message);

        //No Extra messages
        return createIntent(context, messageId, messages, "", false);
    }

    /**
     * Creates an intent for this activity
     * @param c The application context
     * @param messageId The id of the message to show first
     * @param messages The list of messages
     * @param nextMessageId The id of the next message to load
     * @param loadMoreMessages Whether there are messages to load in addition to the ones in the first array
     */
    public static Intent createIntent(Context c, String messageId, List<Message> messages, String nextMessageId, boolean loadMoreMessages) {
        Intent intent = new Intent(c, InboxPagerActivity.class);
        intent.putExtra(".messages.MessageService#KEY_MESSAGE_ID", messageId);
        // Copied into an ArrayList because putParcelableArrayListExtra takes only that type.
        intent.putParcelableArrayListExtra(".messages.MessageService#KEY_MESSAGE_LIST", new ArrayList<>(messages));
        intent.putExtra(".messages.MessageService#KEY_NEXT_MESSAGE", nextMessageId);
        intent.putExtra(".messages.MessageService#KEY_LOAD_MORE_MESSAGE", loadMoreMessages);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Grab the list of messages
        ArrayList<Message> intentMessages = intent.getParcelableArrayListExtra(".messages.MessageService#KEY_MESSAGE_LIST");
        // If the extra is missing, the list stays empty.
        if (intentMessages != null) {
            messages.addAll(intentMessages);
        }

        messageId = intent.getStringExtra(".messages.MessageService#KEY_MESSAGE_ID");

        // If there is a load more message flag, get the id of the next message
        nextMessageId = intent.getStringExtra(".messages.MessageService#KEY_NEXT_MESSAGE");

        // Get the flag to indicate whether to load more messages when a certain point is reached
        loadMoreMessages = intent.getBooleanExtra(".messages.MessageService#KEY_LOAD_MORE_MESSAGE", false);
    }

    @Override
    List<Message> getMessages() {
        return messages;
    }

    @Override
    String getMessageId() {
        return messageId;
    }

    @Override
    FragmentStatePagerAdapter createPagerAdapter() {
        return new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Each page receives the whole list plus the paging state, not a single message.
                return MessageFragment.newInstance(position, messages, nextMessageId, loadMoreMessages);
            }

            @Override
            public int getCount() {
                // When no more messages are to be loaded and the last loaded entry is null, that
                // entry is not counted as a page. For example, 5 entries ending in null with
                // loadMore false give 4 pages.
                int size = getLoadedMessages().size();
                if(!loadMoreMessages && size > 0 && getLoadedMessages().get(size - 1) == null) {
                    size--;
                }
                return size;
            }

            @Override
            public int getItemPosition(Object object) {
                // Pages are made again once more messages load, so the loading page shows the message now in its place.
                return POSITION_NONE;
            }
        };
    }

    @Override
    public void onMessagesLoaded(List<Message> newMessages, String messageId, boolean loadMore) {
        // Filled in place rather than replaced, because the base class holds this same list object
        // from getMessages.
        messages.clear();
        messages.addAll(newMessages);

        nextMessageId = messageId;
        loadMoreMessages = loadMore;

        // The adapter then recounts its pages against the new list and flags.
        viewPager.getAdapter().notifyDataSetChanged();
    }
}
