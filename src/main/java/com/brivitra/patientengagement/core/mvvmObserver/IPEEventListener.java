package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Receives an event that carries no information.
 *
 * @param <O> the type of the owner the listener was bound for
 */
public interface IPEEventListener<O> {
    void onEvent(O source);
}
