package com.brivitra.patientengagement.core.mvvmObserver;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * An event that carries information, sent to its bound listeners each time it is emitted.
 *
 * @param <T> the type of the information
 */
public class PEEventInfoObservable<T> {

    /**
     * Receives the emitted events.
     */
    public interface Listener<O, T> {
        void onEvent(O source, T info);
    }

    private final List<Binding<?, T>> bindings = new ArrayList<>();

    /**
     * Sends the information to every bound listener whose owner still exists.
     */
    public void emit(T info) {
        for (Binding<?, T> binding : new ArrayList<>(bindings)) {
            binding.fire(info);
        }
    }

    /**
     * Binds the listener for the owner until {@link PEBindingManager#unbindAll(Object)} is called for the owner.
     */
    public <O> void bind(O owner, Listener<O, T> listener) {
        Binding<O, T> binding = new Binding<>(owner, listener);
        bindings.add(binding);
        PEBindingManager.addBinding(owner, () -> bindings.remove(binding));
    }

    private static final class Binding<O, T> {
        private final WeakReference<O> owner;
        private final Listener<O, T> listener;

        Binding(O owner, Listener<O, T> listener) {
            this.owner = new WeakReference<>(owner);
            this.listener = listener;
        }

        void fire(T info) {
            O target = owner.get();
            if (target != null) {
                listener.onEvent(target, info);
            }
        }
    }
}
