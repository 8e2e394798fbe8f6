/*
 * Shows one item view per entry of a QuestionnairesViewModel's questionnaireItems and rebuilds the
 * whole list whenever that value changes. A tap on an item calls onAnswerClick on that item's view
 * model. Any other view model passed to setViewModel is ignored, and the view keeps what it
 * already showed.
 */
package epic.mychart.android.library.appointments.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Keep;

import com.brivitra.patientengagement.core.mvvmObserver.IPEChangeEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEBindingManager;

import epic.mychart.android.library.appointments.ViewModels.FutureDetailBindable;
import epic.mychart.android.library.appointments.ViewModels.QuestionnaireViewModel;
import epic.mychart.android.library.appointments.ViewModels.QuestionnairesViewModel;

import java.util.List;

/**
 * The questionnaires to answer before the visit, one item each; a tap on an item's button opens
 * its questionnaire. It binds only to a QuestionnairesViewModel.
 */
public class QuestionnairesSectionView extends LinearLayout implements ArrivalDetailView {

    @Keep
    public QuestionnairesSectionView(Context context) {
        super(context);
        // Set in both constructors so items stack top to bottom however the view is created.
        setOrientation(VERTICAL);
    }

    public QuestionnairesSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    @Override
    public void setViewModel(FutureDetailBindable viewModel) {
        // Another view model type returns before the old binding is dropped, so the current items
        // stay.
        if (!(viewModel instanceof QuestionnairesViewModel)) {
            return;
        }
        // Runs before the new binding so that only one view model's list drives this view.
        PEBindingManager.unbindAll(this);
        ((QuestionnairesViewModel) viewModel).questionnaireItems.bindAndFire(this, new IPEChangeEventListener<QuestionnairesSectionView, List<QuestionnaireViewModel>>() {
            @Override
            public void onChangeEvent(QuestionnairesSectionView source, List<QuestionnaireViewModel> oldValue, List<QuestionnaireViewModel> newValue) {
                // Each change clears all item views and builds new ones, with no diffing; a null
                // list leaves the section empty.
                source.removeAllViews();
                if (newValue == null) {
                    return;
                }
                // Items are added in list order, and an empty list also leaves the section empty.
                for (QuestionnaireViewModel questionnaire : newValue) {
                    // Each change creates a new view for every item; old item views are not
                    // reused.
                    QuestionnaireItemView itemView = new QuestionnaireItemView(source.getContext());
                    itemView.setQuestionnaire(questionnaire);
                    source.addView(itemView);
                }
            }
        });
    }

    /**
     * One questionnaire: its header, description and the button that opens it.
     */
    private static class QuestionnaireItemView extends FutureDetailItemView {
        /**
         * Kept so a tap on this item reaches the view model it was bound to.
         */
        private QuestionnaireViewModel questionnaire;

        QuestionnaireItemView(Context context) {
            super(context);
        }

        void setQuestionnaire(QuestionnaireViewModel questionnaire) {
            this.questionnaire = questionnaire;
            bindItem(questionnaire);
        }

        @Override
        protected void onItemClicked() {
            // A tap before setQuestionnaire has been called does nothing.
            if (questionnaire != null) {
                questionnaire.onAnswerClick();
            }
        }
    }
}
