package com.brivitra.patientengagement.core.mvvmObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Keeps the bindings each owner (a view or fragment) made to observables, so the owner can drop
 * all of them at once. Owners are held weakly.
 */
public final class PEBindingManager {

    private static final Map<Object, List<Runnable>> bindingsByOwner = new WeakHashMap<>();

    private PEBindingManager() {
    }

    /**
     * Records a binding of the owner; the runnable removes the binding.
     */
    static synchronized void addBinding(Object owner, Runnable unbind) {
        List<Runnable> bindings = bindingsByOwner.get(owner);
        if (bindings == null) {
            bindings = new ArrayList<>();
            bindingsByOwner.put(owner, bindings);
        }
        bindings.add(unbind);
    }

    /**
     * Removes every binding the owner made.
     */
    public static void unbindAll(Object owner) {
        List<Runnable> bindings;
        synchronized (PEBindingManager.class) {
            bindings = bindingsByOwner.remove(owner);
        }
        if (bindings != null) {
            for (Runnable unbind : bindings) {
                unbind.run();
            }
        }
    }
}
