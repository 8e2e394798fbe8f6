package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.util.List;

/**
 * Receives the changes of a {@link PEListObservable}. Each call gets the owner the listener was
 * bound for, the list before the change and the list after it.
 */
public interface IPEListEventListener {

    /**
     * The whole list was replaced.
     */
    void onReset(Object owner, List originalList, List newList);

    /**
     * The items in oldRange of the original list were replaced by the items in newRange of the new list.
     */
    void onReplaced(Object owner, List originalList, List newList, PEIndexRange oldRange, PEIndexRange newRange);

    void onRemoved(Object owner, List originalList, List newList, PEIndexRange removedRange);

    void onInserted(Object owner, List originalList, List newList, PEIndexRange insertedRange);
}
