package epic.mychart.android.library.custominterfaces;

/** Listener of a ReorderableListView drag: whether a row may be dragged, where it is, where it is dropped. */
public interface DragListener {
    boolean canDrag(int position);

    void onDragPositionChanged(int position);

    void onDrop(int fromPosition, int toPosition);
}
