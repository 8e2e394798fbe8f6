/*
 * Holds a list of items and tells bound listeners of each change as a reset, an insertion or a
 * replacement, passing both the list before the change and the list after it. Every mutation
 * builds a fresh list and swaps it in, so the old list handed to listeners stays as it was.
 * Bindings hold their owner weakly and register an unbind action with PEBindingManager, which
 * removes them when unbindAll runs for that owner.
 */
package com.brivitra.patientengagement.core.mvvmObserver;

import com.brivitra.patientengagement.core.model.PEIndexRange;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * A list that tells its bound listeners how it changes.
 *
 * @param <E> the type of the items
 */
public class PEListObservable<E> {

    private List<E> items;

    private final List<Binding> bindings = new ArrayList<>();

    public PEListObservable(List<E> items) {
        // The items are copied, so later changes to the caller's list do not reach this one.
        this.items = new ArrayList<>(items);
    }

    public int size() {
        return items.size();
    }

    public E get(int index) {
        return items.get(index);
    }

    /**
     * @return the last item, or null if the list is empty
     */
    public E last() {
        // Returns null both for an empty list and when the last item is itself null.
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /**
     * Replaces all items.
     */
    public void setItems(List<? extends E> newItems) {
        List<E> originalList = items;
        items = new ArrayList<>(newItems);
        // Listeners run over a copy of the bindings, so one that unbinds during its callback does
        // not disturb the loop.
        for (Binding binding : new ArrayList<>(bindings)) {
            binding.reset(originalList, items);
        }
    }

    public void clear() {
        setItems(new ArrayList<E>());
    }

    public void add(E item) {
        List<E> newItems = new ArrayList<>(items);
        newItems.add(item);
        // The range is built before insert swaps the list, so it starts at the old size: with 3
        // items the new one is at start 3, count 1.
        insert(newItems, new PEIndexRange(items.size(), 1));
    }

    /**
     * Adds the items at the end.
     */
    public void addAll(List<? extends E> newItems) {
        List<E> allItems = new ArrayList<>(items);
        allItems.addAll(newItems);
        insert(allItems, new PEIndexRange(items.size(), newItems.size()));
    }

    /**
     * Replaces the item at the index.
     */
    public void replace(int index, E item) {
        List<E> newItems = new ArrayList<>(items);
        // An index outside the list makes set throw before the list is swapped, so no listener is
        // called.
        newItems.set(index, item);
        PEIndexRange range = new PEIndexRange(index, 1);
        replace(newItems, range, range);
    }

    /**
     * Replaces the items in the range by the given items.
     */
    public void replaceRange(PEIndexRange range, List<? extends E> replacement) {
        // Keeps the items before the range and after its end: with [a, b, c, d], start 1, end 3
        // and replacement [x], the result is [a, x, d], and listeners get the given range as old
        // and one at start 1 with count 1 as new.
        List<E> newItems = new ArrayList<>(items.subList(0, range.getStart()));
        newItems.addAll(replacement);
        newItems.addAll(items.subList(range.getEnd(), items.size()));
        replace(newItems, range, new PEIndexRange(range.getStart(), replacement.size()));
    }

    /**
     * Binds the listener for the owner and calls its onReset at once with the current items.
     */
    public void bindAndFire(Object owner, IPEListEventListener listener) {
        Binding binding = new Binding(owner, listener);
        bindings.add(binding);
        PEBindingManager.addBinding(owner, () -> bindings.remove(binding));
        // The original list passed is empty, so the listener treats every current item as new.
        listener.onReset(owner, new ArrayList<E>(), items);
    }

    private void insert(List<E> newItems, PEIndexRange insertedRange) {
        List<E> originalList = items;
        items = newItems;
        for (Binding binding : new ArrayList<>(bindings)) {
            binding.inserted(originalList, items, insertedRange);
        }
    }

    private void replace(List<E> newItems, PEIndexRange oldRange, PEIndexRange newRange) {
        List<E> originalList = items;
        items = newItems;
        for (Binding binding : new ArrayList<>(bindings)) {
            binding.replaced(originalList, items, oldRange, newRange);
        }
    }

    private static final class Binding {
        private final WeakReference<Object> owner;
        private final IPEListEventListener listener;

        Binding(Object owner, IPEListEventListener listener) {
            this.owner = new WeakReference<>(owner);
            this.listener = listener;
        }

        void reset(List originalList, List newList) {
            // An owner that has already been collected gets no callback, even if unbindAll was
            // never called for it.
            Object target = owner.get();
            if (target != null) {
                listener.onReset(target, originalList, newList);
            }
        }

        void inserted(List originalList, List newList, PEIndexRange range) {
            Object target = owner.get();
            if (target != null) {
                listener.onInserted(target, originalList, newList, range);
            }
        }

        void replaced(List originalList, List newList, PEIndexRange oldRange, PEIndexRange newRange) {
            Object target = owner.get();
            if (target != null) {
                listener.onReplaced(target, originalList, newList, oldRange, newRange);
            }
        }
    }
}
