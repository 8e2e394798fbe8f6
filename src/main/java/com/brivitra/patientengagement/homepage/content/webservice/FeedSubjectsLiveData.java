package com.brivitra.patientengagement.homepage.content.webservice;

import androidx.annotation.NonNull;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The feed's subjects (one per person). It keeps its observers so that the feed model can tell
 * them about a single removed item, and asks for a refresh each time the feed is observed again.
 */
public class FeedSubjectsLiveData extends MutableLiveData<List<Subject>> {

    /**
     * Told when the feed becomes observed again, so that a refresh put off meanwhile can run.
     */
    public interface FeedRefreshListener {
        void onRefresh();
    }

    private final FeedRefreshListener refreshListener;
    private final List<WeakReference<Observer>> observers = new ArrayList<>();

    public FeedSubjectsLiveData(FeedRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    @Override
    public void observe(@NonNull LifecycleOwner owner, @NonNull Observer<? super List<Subject>> observer) {
        super.observe(owner, observer);
        observers.add(new WeakReference<>(observer));
    }

    @Override
    public void observeForever(@NonNull Observer<? super List<Subject>> observer) {
        super.observeForever(observer);
        observers.add(new WeakReference<>(observer));
    }

    @Override
    public void removeObserver(@NonNull Observer<? super List<Subject>> observer) {
        super.removeObserver(observer);
        observers.removeIf(reference -> reference.get() == null || reference.get() == observer);
    }

    /**
     * @return the observers still registered (a copy)
     */
    public List<WeakReference<Observer>> getObservers() {
        return new ArrayList<>(observers);
    }

    @Override
    protected void onActive() {
        super.onActive();
        refreshListener.onRefresh();
    }
}
