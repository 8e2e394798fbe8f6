/*
 * Turns a list of title strings into RecyclerView rows. Each row is inflated from the link item
 * layout and given a QuestionnaireViewHolder carrying the shared click listener, then bound by
 * setting its title from the list at that position. Indices reported to the listener therefore
 * match positions in the titles list.
 */
package com.brivitra.patientengagement.todo.questionnaires;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.todo.R;

import java.util.List;

public class QuestionnaireAdapter extends RecyclerView.Adapter<QuestionnaireViewHolder> {
    public interface ItemClickListener {
        /**
         * Called when a user has selected an item in the list.
         *
         * @param index The 0-based index of the item in the list.
         */
        void onItemSelected(int index);
    }

    private List<String> items;
    private ItemClickListener listener;

    public QuestionnaireAdapter(List<String> titles, ItemClickListener listener) {
        items = titles;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * position must lie within 0..getItemCount() - 1.
     */
    public void bindItem(QuestionnaireViewHolder holder, int position) {
        holder.setTitleText(items.get(position));
    }

    @Override
    public QuestionnaireViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.wp_todo_questionnaires_list_link_item, parent, false);
        return new QuestionnaireViewHolder(layout, listener);
    }

    @Override
    public void onBindViewHolder(QuestionnaireViewHolder holder, int position) {
        bindItem(holder, position);
    }
}
