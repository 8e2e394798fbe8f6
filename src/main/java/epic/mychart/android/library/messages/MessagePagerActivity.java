package epic.mychart.android.library.messages;

import android.os.Bundle;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import epic.mychart.android.library.R;
import epic.mychart.android.library.common.interfaces.PagerHost;
import epic.mychart.android.library.customactivities.TitledMyChartActivity;
import epic.mychart.android.library.springboard.SpringboardItem;

import java.util.List;

/**
 * A class for allowing the viewing of Messages via a ViewPager
 */
public abstract class MessagePagerActivity extends TitledMyChartActivity implements PagerHost {
    /**
     * Assigned in setupViews and null before then.
     */
    protected ViewPager viewPager;

    private List<Message> messages;

    @Override
    protected int getLayoutResId() {
        return R.layout.wp_message_pager;
    }

    @Override
    protected void loadContent() {
        // Do nothing; the content will already be downloaded
    }

    @Override
    protected void setUpContent(Bundle savedInstanceState) {
        // Do nothing; don't need saved data
    }

    @Override
    protected void onSaveState(Bundle savedInstanceState) {
        // Do nothing; don't need to program to prevent it from being lost
    }

    @Override
    protected Object getRetainedState() {
        // Do nothing; the data is already loaded
        return null;
    }

    @Override
    protected boolean handleSession(Object databaseRead) {
        // Do nothing; the data is already present
        return false;
    }

    @Override
    protected void onContentReady() {
        setTitle(SpringboardItem.MESSAGES_LIST.getTitle(this));
        // Keeps the subclass's list object itself, and getLoadedMessages returns this same
        // reference. Subclasses must change that list in place rather than swap in a new one.
        messages = getMessages();

        // Determine which page should be initially shown
        String messageId = getMessageId();

        // Get the view pager and put in into view
        viewPager = findViewById(R.id.wp_message_view_pager);

        // Create and set up adapter
        FragmentStatePagerAdapter adapter =  createPagerAdapter();
        // The adapter is set before the page is selected, because setCurrentItem picks a page of
        // the adapter.
        viewPager.setAdapter(adapter);

        // Find the position of the message and show it
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getId().equals(messageId)) {
                viewPager.setCurrentItem(i);
                break;
            }
        }
    }

    @Override
    protected void onContentFailed() {
        // Do nothing; just let the pager and fragment display the data itself
    }

    @Override
    protected boolean hasCachedContent() {
        return false;
    }

    @Override
    protected boolean isDataAvailable() {
        // The messages came with the intent; with no cached content the page is set up again on every start
        return true;
    }

    /**
     * Gets the list of message currently loaded
     * @return A list of the loaded messages
     */
    List<Message> getLoadedMessages() {
        return messages;
    }

    /**
     * Gets the list of messages to add to the viewpager.
     * @return A list of the messages
     */
    abstract List<Message> getMessages();

    /**
     * Returns the message id to show
     * @return A message id
     */
    abstract String getMessageId();

    /**
     * Creates the appropriate Pager adapter
     * @return A pager adapter for loading messages
     */
    abstract FragmentStatePagerAdapter createPagerAdapter();
}
