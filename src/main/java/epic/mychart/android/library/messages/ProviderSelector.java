package epic.mychart.android.library.messages;

import android.widget.TextView;

import epic.mychart.android.library.customviews.ProviderImageView;
import epic.mychart.android.library.customviews.SelectionSpinner;

/**
 * The selector for a new message's recipient, with the provider's photo beside it.
 */
class ProviderSelector extends SelectionSpinner {
    ProviderSelector(TextView view, int promptResId, ProviderImageView imageView) {
        super(view, promptResId, imageView);
    }
}
