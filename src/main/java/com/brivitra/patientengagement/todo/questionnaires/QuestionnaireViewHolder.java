/*
 * Holds one row's title view and forwards row taps to the adapter's ItemClickListener with the
 * row's current adapter position.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

public class QuestionnaireViewHolder extends RecyclerView.ViewHolder {
    private TextView titleText;

    public QuestionnaireViewHolder(
            View itemView,
            final QuestionnaireAdapter.ItemClickListener listener) {
        super(itemView);
        titleText = itemView.findViewById(R.id.wp_todo_questionnaires_list_task_title_text);

        itemView.setOnClickListener(v -> onItemClicked(listener, v));
    }

    private void onItemClicked(
            QuestionnaireAdapter.ItemClickListener listener,
            View ignored) {
        // NO_POSITION means the row has no current adapter position, for example while being
        // removed, so such taps are dropped.
        int index = getAdapterPosition();
        if (index != RecyclerView.NO_POSITION)
            listener.onItemSelected(index);
    }

    public void setTitleText(String title) {
        titleText.setText(title);
    }
}
