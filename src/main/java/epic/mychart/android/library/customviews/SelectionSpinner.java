package epic.mychart.android.library.customviews;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * A picker drawn on a text view: the view shows the prompt until an item is chosen, then the chosen
 * item; show() opens the list of items to choose from. No item is chosen at first.
 */
public class SelectionSpinner {
    private final TextView view;
    private final ImageView imageView;
    private final int promptResId;
    private final List<Object> items = new ArrayList<>();
    private int selectedIndex = -1;
    private View.OnClickListener onItemSelectedListener;
    private AlertDialog dialog;

    public SelectionSpinner(TextView view, int promptResId) {
        this(view, promptResId, null);
    }

    /** The image view shows a picture of the chosen item; a subclass fills it. */
    public SelectionSpinner(TextView view, int promptResId, ImageView imageView) {
        this.view = view;
        this.promptResId = promptResId;
        this.imageView = imageView;
        view.setText(promptResId);
    }

    public TextView getView() {
        return view;
    }

    public ImageView getImageView() {
        return imageView;
    }

    /** The items are shown by their toString(). A selection outside the new list is cleared. */
    @SuppressWarnings("unchecked")
    public void setItems(List items) {
        this.items.clear();
        if (items != null) {
            this.items.addAll(items);
        }
        if (selectedIndex >= this.items.size()) {
            selectedIndex = -1;
            view.setText(promptResId);
        }
        updateText();
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /** -1 clears the selection. */
    public void setSelectedIndex(int index) {
        if (selectedIndex >= 0 && (index < 0 || index >= items.size())) {
            view.setText(promptResId);
        }
        selectedIndex = (index >= 0 && index < items.size()) ? index : -1;
        updateText();
    }

    /** Called with the spinner's view each time the user chooses an item. */
    public void setOnItemSelectedListener(View.OnClickListener listener) {
        onItemSelectedListener = listener;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void show(Context context, View anchor) {
        CharSequence[] labels = new CharSequence[items.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        dialog = new AlertDialog.Builder(context)
                .setTitle(promptResId)
                .setSingleChoiceItems(labels, selectedIndex, (d, which) -> {
                    setSelectedIndex(which);
                    d.dismiss();
                    if (onItemSelectedListener != null) {
                        onItemSelectedListener.onClick(view);
                    }
                })
                .show();
    }

    /** Shows the chosen item; until one is chosen the view keeps its prompt (or the text its screen gave it). */
    protected void updateText() {
        if (selectedIndex >= 0) {
            view.setText(String.valueOf(items.get(selectedIndex)));
        }
    }
}
