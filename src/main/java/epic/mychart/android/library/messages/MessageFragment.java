/*
 * Shows one message as a pager page. newInstance stores the position, the whole list, the next
 * message id and a load-more flag as arguments, and onCreateView reads them back to pick the
 * message. A fully loaded message shows at once; otherwise its detail is fetched from the inbox
 * through MessageService and shown when it arrives. A page without a message asks
 * MessageListLoader for the next batch for the hosting activity. The reply button opens
 * ComposeActivity in reply mode.
 */
package epic.mychart.android.library.messages;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import epic.mychart.android.library.R;
import epic.mychart.android.library.customobjects.MyChartError;
import epic.mychart.android.library.utilities.DateUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a message pager: the message at its position, loaded in full when the list holds
 * only part of it (for example just its id).
 */
public class MessageFragment extends Fragment {
    private static final String KEY_POSITION = ".messages.MessageFragment#position";
    private static final String KEY_MESSAGES = ".messages.MessageFragment#messages";
    private static final String KEY_NEXT_MESSAGE = ".messages.MessageFragment#nextMessage";
    private static final String KEY_LOAD_MORE = ".messages.MessageFragment#loadMore";

    private TextView subjectText;
    private TextView fromText;
    private TextView dateText;
    private TextView bodyText;
    private View loadingView;
    private View replyButton;

    /**
     * @param position        The page's position in messages
     * @param messages        The loaded messages
     * @param nextMessageId   The id of the next message to load
     * @param loadMore        Whether more messages can be loaded
     */
    static MessageFragment newInstance(int position, List<Message> messages, String nextMessageId, boolean loadMore) {
        MessageFragment fragment = new MessageFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_POSITION, position);
        // The list is copied into a new ArrayList, so later adds or removes on the caller's list
        // do not change this page's arguments.
        args.putParcelableArrayList(KEY_MESSAGES, new ArrayList<>(messages));
        args.putString(KEY_NEXT_MESSAGE, nextMessageId);
        args.putBoolean(KEY_LOAD_MORE, loadMore);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wp_message_fragment, container, false);
        subjectText = view.findViewById(R.id.wp_message_subject);
        fromText = view.findViewById(R.id.wp_message_from);
        dateText = view.findViewById(R.id.wp_message_date);
        bodyText = view.findViewById(R.id.wp_message_body);
        loadingView = view.findViewById(R.id.wp_message_loading);
        replyButton = view.findViewById(R.id.wp_message_reply);
        bodyText.setMovementMethod(LinkMovementMethod.getInstance());

        // requireArguments throws when the fragment has no arguments, so pages must be made
        // through newInstance.
        Bundle args = requireArguments();
        ArrayList<Message> messages = args.getParcelableArrayList(KEY_MESSAGES);
        // The position must lie within the stored list, or get throws.
        Message message = messages.get(args.getInt(KEY_POSITION));
        // A null entry stands for the messages still to load; only the loading view shows while they load.
        if (message == null) {
            // Loading starts only when more is flagged and the hosting activity implements the
            // listener; otherwise the page keeps showing only its loading view. The loader gets
            // the list with its trailing null, which it strips before appending the new page.
            if (args.getBoolean(KEY_LOAD_MORE) && getActivity() instanceof MessageListLoader.OnMessagesLoadedListener) {
                MessageListLoader.loadMore(messages, args.getString(KEY_NEXT_MESSAGE),
                        (MessageListLoader.OnMessagesLoadedListener) getActivity());
            }
            return view;
        }
        // A list entry holding only part of a message, such as just its id, is not fully loaded
        // and goes to loadMessage.
        if (message.isFullyLoaded()) {
            showMessage(message);
        } else {
            loadMessage(message);
        }
        return view;
    }

    private void loadMessage(Message message) {
        // The detail is always requested from the inbox folder, by the message id and its
        // organization's id.
        MessageService.getMessageDetail(message.getId(), message.getOrganization().getOrganizationID(),
                message.getOrganization().isExternal(), false, MessageService.MessageFolder.INBOX,
                new MessageService.MessageDetailCallback() {
                    @Override
                    public void onMessageLoaded(Message loaded) {
                        // The callback can come after the fragment is detached, and requireContext
                        // in showMessage would then throw, so isAdded guards it. A null result
                        // leaves the loading view showing.
                        if (isAdded() && loaded != null) {
                            loaded.setFullyLoaded(true);
                            showMessage(loaded);
                        }
                    }

                    @Override
                    public void onError(MyChartError error) {
                        // On failure the loading view is hidden and an error text replaces the
                        // body; subject, sender and date are left as they were.
                        if (isAdded()) {
                            loadingView.setVisibility(View.GONE);
                            bodyText.setText(R.string.wp_message_loaderror);
                        }
                    }
                });
    }

    /**
     * Runs only from onCreateView or the detail callback behind isAdded, so requireContext has a
     * context here.
     */
    private void showMessage(Message message) {
        loadingView.setVisibility(View.GONE);
        subjectText.setText(message.getSubject());
        // A missing sender or date clears its view by setting null text.
        fromText.setText(message.getFrom() != null ? message.getFrom().getName() : null);
        dateText.setText(message.getDate() != null ? DateUtil.formatDate(requireContext(), message.getDate()) : null);
        // Links in the linkified body respond to taps through the LinkMovementMethod set in
        // onCreateView.
        bodyText.setText(MessageService.linkify(requireContext(), message.getBody(), null));
        // Offered as the message's record allows; the composer's reply mode quotes the original.
        replyButton.setVisibility(message.getCanBeReplied() ? View.VISIBLE : View.GONE);
        // The intent is built at click time, so requireContext is called only then.
        replyButton.setOnClickListener(v -> startActivity(replyIntent(message)));
    }

    /** ComposeActivity's reply mode (fromActivity 1): to the message's sender, its subject, the original quoted. */
    private Intent replyIntent(Message message) {
        // The sender becomes the single provider; a null sender would be added as a null entry.
        ArrayList<MessageRecipient> providers = new ArrayList<>(1);
        providers.add(message.getFrom());
        Intent intent = ComposeActivity.createIntent(requireContext());
        intent.putExtra("extras_fromActivity", 1);
        intent.putParcelableArrayListExtra("extras_providers", providers);
        intent.putExtra("extras_subject", message.getSubject());
        intent.putExtra("extras_body", message.getBody());
        intent.putExtra("extras_to_name", message.getTo() != null ? message.getTo().getName() : null);
        // The date is formatted with its time here, unlike the date shown on the page.
        intent.putExtra("extras_datesent", DateUtil.formatDateWithType(requireContext(), message.getDate(), DateUtil.DateFormatType.DATETIME));
        intent.putExtra("extras_original", message.getId());
        // A message without a type is sent with the reply type, so the composer always gets a
        // value.
        intent.putExtra("extras_original_message_type", (message.getMessageType() != null ? message.getMessageType() : Message.MessageType.kMessageTypeReply).getValue());
        intent.putExtra("extras_allow_attachments", message.allowReplyAttachments());
        // The cast selects the Parcelable overload of putExtra; it throws at run time if the
        // organization object does not implement Parcelable.
        intent.putExtra("extras_msgOrganization", (Parcelable) message.getOrganization());
        return intent;
    }
}
