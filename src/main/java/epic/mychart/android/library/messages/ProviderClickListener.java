package epic.mychart.android.library.messages;

import android.content.Context;
import android.view.View;

import epic.mychart.android.library.customviews.SelectionSpinner;

/**
 * Opens a selector's choices when its view (or the provider photo beside it) is clicked.
 */
class ProviderClickListener implements View.OnClickListener {
    private final Context context;
    private final SelectionSpinner selector;

    ProviderClickListener(Context context, SelectionSpinner selector) {
        this.context = context;
        this.selector = selector;
    }

    @Override
    public void onClick(View view) {
        selector.show(context, view);
    }
}
