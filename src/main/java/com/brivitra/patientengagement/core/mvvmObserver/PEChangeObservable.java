package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A value that tells its bound listeners when it changes.
 *
 * @param <T> the type of the value
 */
public class PEChangeObservable<T> {

    private T value;

    private final List<Binding<?, T>> bindings = new ArrayList<>();

    public PEChangeObservable(T initialValue) {
        this.value = initialValue;
    }

    public T getValue() {
        return value;
    }

    /**
     * Sets the value. Bound listeners are called only if the new value differs from the old one.
     */
    public void setValue(T newValue) {
        T oldValue = this.value;
        if (Objects.equals(oldValue, newValue)) {
            return;
        }
        this.value = newValue;
        for (Binding<?, T> binding : new ArrayList<>(bindings)) {
            binding.fire(oldValue, newValue);
        }
    }

    /**
     * Binds the listener for the owner; it is called on every change until
     * {@link PEBindingManager#unbindAll(Object)} is called for the owner.
     */
    public <O> void bindTo(O owner, IPEChangeEventListener<O, T> listener) {
        Binding<O, T> binding = new Binding<>(owner, listener);
        bindings.add(binding);
        PEBindingManager.addBinding(owner, () -> bindings.remove(binding));
    }

    /**
     * Binds the listener like {@link #bindTo} and calls it at once with the current value.
     */
    public <O> void bindAndFire(O owner, IPEChangeEventListener<O, T> listener) {
        bindTo(owner, listener);
        listener.onChangeEvent(owner, value, value);
    }

    private static final class Binding<O, T> {
        private final WeakReference<O> owner;
        private final IPEChangeEventListener<O, T> listener;

        Binding(O owner, IPEChangeEventListener<O, T> listener) {
            this.owner = new WeakReference<>(owner);
            this.listener = listener;
        }

        void fire(T oldValue, T newValue) {
            O target = owner.get();
            if (target != null) {
                listener.onChangeEvent(target, oldValue, newValue);
            }
        }
    }
}
