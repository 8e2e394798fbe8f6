package com.brivitra.patientengagement.core.mvvmObserver;

/**
 * Receives the changes of a {@link PEChangeObservable}.
 *
 * @param <O> the type of the owner the listener was bound for
 * @param <T> the type of the observed value
 */
public interface IPEChangeEventListener<O, T> {
    void onChangeEvent(O source, T oldValue, T newValue);
}
