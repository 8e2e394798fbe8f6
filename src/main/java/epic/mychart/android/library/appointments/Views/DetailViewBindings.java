package epic.mychart.android.library.appointments.Views;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;

import epic.mychart.android.library.customobjects.DisplayText;
import epic.mychart.android.library.shared.ViewModels.ActionViewModel;

/**
 * The bindings the appointment detail views share: a label's text, an action's button and a view's content
 * description, each following its observable.
 */
final class DetailViewBindings {
    private DetailViewBindings() {
    }

    /**
     * Shows the text in its label, and hides the label while there is no text.
     */
    static class TextBinding implements IPEChangeEventListener<View, DisplayText> {
        private final TextView label;

        TextBinding(TextView label) {
            this.label = label;
        }

        @Override
        public void onChangeEvent(View source, DisplayText oldValue, DisplayText newValue) {
            String text = newValue == null ? null : newValue.getText(source.getContext());
            label.setText(text);
            label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows the button with the action's label and icon, and hides it while there is no action.
     */
    static class ActionBinding implements IPEChangeEventListener<View, ActionViewModel> {
        private final Button button;

        ActionBinding(Button button) {
            this.button = button;
        }

        @Override
        public void onChangeEvent(View source, ActionViewModel oldValue, ActionViewModel newValue) {
            if (newValue == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setVisibility(View.VISIBLE);
            button.setText(newValue.getText(source.getContext()));
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(newValue.getIcon(source.getContext()), null, null, null);
        }
    }

    /**
     * Sets the text as the view's content description.
     */
    static class DescriptionBinding implements IPEChangeEventListener<View, DisplayText> {
        private final View target;

        DescriptionBinding(View target) {
            this.target = target;
        }

        @Override
        public void onChangeEvent(View source, DisplayText oldValue, DisplayText newValue) {
            target.setContentDescription(newValue == null ? null : newValue.getText(source.getContext()));
        }
    }
}
