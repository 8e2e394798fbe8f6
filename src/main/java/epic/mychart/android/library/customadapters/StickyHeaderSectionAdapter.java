/*
 * Lays the rows of several sections end to end in one RecyclerView adapter: a section contributes
 * a header row when hasHeader() is true, plus one row per item in its observable list. Position
 * lookups walk the sections in order, subtracting each section's row count until the position
 * falls inside one, then map that section's row 0 to the header and the later rows to item
 * indexes. A section registers with its adapter in addSection and redraws the whole list on any
 * change to its list.
 */
package epic.mychart.android.library.customadapters;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.brivitra.patientengagement.core.model.PEIndexRange;
import com.brivitra.patientengagement.core.mvvmObserver.IPEListEventListener;
import com.brivitra.patientengagement.core.mvvmObserver.PEListObservable;

import java.util.ArrayList;
import java.util.List;

/**
 * A sectioned list for a RecyclerView whose top section header can stay pinned ("sticky") above
 * the list.
 */
public final class StickyHeaderSectionAdapter {

    private StickyHeaderSectionAdapter() {
    }

    /**
     * An adapter made of sections: each section is an optional header row followed by one row per
     * item of its observable list. The rows follow the lists as they change.
     */
    public abstract static class SectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;
        private final List<Section> sections = new ArrayList<>();
        private View stickyHeaderView;

        public SectionAdapter(Context context) {
            this.context = context;
        }

        public void addSection(Section section) {
            // The back-reference is set so that changes in the section's list reach this adapter;
            // a section added to two adapters reports only to the last one.
            section.adapter = this;
            sections.add(section);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            int count = 0;
            for (Section section : sections) {
                count += section.getRowCount();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: for a section with a header and 2 items (3 rows) followed by a headerless
            // section with 4 items, position 4 passes the first section (4 - 3 = 1) and becomes
            // item 1 of the second.
            for (Section section : sections) {
                int rows = section.getRowCount();
                if (position < rows) {
                    if (section.hasHeader()) {
                        if (position == 0) {
                            return section.getHeaderViewType();
                        }
                        position--;
                    }
                    return section.getViewTypeForItem(position, section.items.get(position));
                }
                position -= rows;
            }
            // Reached when the position is at or beyond getItemCount().
            throw new IndexOutOfBoundsException("No row at " + position);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Same walk as in getItemViewType, but a position past the end binds nothing instead
            // of throwing.
            for (Section section : sections) {
                int rows = section.getRowCount();
                if (position < rows) {
                    if (section.hasHeader()) {
                        if (position == 0) {
                            section.bindHeaderViewHolder(holder);
                            return;
                        }
                        position--;
                    }
                    section.bindItem(holder, position, section.items.get(position));
                    return;
                }
                position -= rows;
            }
        }

        /**
         * The sticky header for the list scrolled to firstVisiblePosition: the header of the section
         * showing there, or null when that section has none. The view is created once.
         */
        public View getStickyHeaderView(int firstVisiblePosition) {
            // The walk reduces a copy of the position, so updateStickyHeaderView still gets the
            // original firstVisiblePosition.
            int position = firstVisiblePosition;
            for (Section section : sections) {
                int rows = section.getRowCount();
                if (position < rows) {
                    // Only the section holding the top row is considered; if it has no header, the
                    // result is null.
                    if (!section.hasHeader()) {
                        return null;
                    }
                    // One view serves every section, so any field that bindStickyHeaderView leaves
                    // unset keeps the value from the section bound before.
                    if (stickyHeaderView == null) {
                        stickyHeaderView = createStickyHeaderView(context);
                    }
                    updateStickyHeaderView(firstVisiblePosition, stickyHeaderView);
                    section.bindStickyHeaderView(stickyHeaderView);
                    return stickyHeaderView;
                }
                position -= rows;
            }
            return null;
        }

        protected abstract View createStickyHeaderView(Context context);

        protected abstract void updateStickyHeaderView(int position, View rootView);

        /** One section of the list: an optional header row and the rows of its items. */
        public abstract static class Section {
            private PEListObservable items;
            private SectionAdapter adapter;

            /**
             * Every kind of list change calls notifyDataSetChanged, so the ranges passed in are
             * not used.
             */
            private final IPEListEventListener itemsListener = new IPEListEventListener() {
                @Override
                public void onReset(Object owner, List originalList, List newList) {
                    notifyChanged();
                }

                @Override
                public void onReplaced(Object owner, List originalList, List newList, PEIndexRange oldRange, PEIndexRange newRange) {
                    notifyChanged();
                }

                @Override
                public void onRemoved(Object owner, List originalList, List newList, PEIndexRange removedRange) {
                    notifyChanged();
                }

                @Override
                public void onInserted(Object owner, List originalList, List newList, PEIndexRange insertedRange) {
                    notifyChanged();
                }
            };

            public Section(PEListObservable items) {
                setItems(items);
            }

            public void setItems(PEListObservable items) {
                // When this runs from the constructor, adapter is still null, so notifyChanged
                // does nothing until addSection links the section.
                this.items = items;
                items.bindAndFire(this, itemsListener);
            }

            /** Redraws the list after a change of this section. */
            public void notifyChanged() {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            int getRowCount() {
                // The header counts as one row: a header with 3 items gives 4 rows, and no header
                // with an empty list gives 0.
                return (hasHeader() ? 1 : 0) + items.size();
            }

            public int getHeaderViewType() {
                // If item view types also return 0, header rows and item rows share view holders.
                return 0;
            }

            public void bindStickyHeaderView(View rootView) {
            }

            public void bindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            }

            public abstract boolean hasHeader();

            public abstract int getViewTypeForItem(int position, Object item);

            public abstract void bindItem(RecyclerView.ViewHolder holder, int position, Object item);
        }
    }
}
