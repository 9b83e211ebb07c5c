/*
 * Keeps presenter instances in memory across activity recreation. savePresenter stores one under a
 * fresh numeric id that is written to the Bundle, and restorePresenter reads the id back, returns
 * the cached presenter and evicts it.
 */
package net.midario.thunderkhloud.lightning.presenter;

import android.os.Bundle;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class PresenterManager {

    private static PresenterManager instance;

    private final Cache<Long, BasePresenter<?, ?>> presenters;
    private final AtomicLong currentId = new AtomicLong();

    PresenterManager(long size, long timeout, TimeUnit timeUnit) {
        presenters = CacheBuilder.newBuilder().maximumSize(size).expireAfterWrite(timeout, timeUnit).build();
    }

    public static PresenterManager getInstance() {
        if (instance == null) {
            // The default holds at most 10 presenters and drops each one 30 seconds after it is
            // saved, so a slower recreation gets null back.
            instance = new PresenterManager(10, 30, TimeUnit.SECONDS);
        }
        return instance;
    }

    public <P extends BasePresenter<?,?>> P restorePresenter(Bundle savedInstanceState, String key) {
        // A missing key yields 0, which no saved presenter uses because ids start at 1, so the
        // result is then null.
        long id = savedInstanceState.getLong(key);
        P result = (P) presenters.getIfPresent(id);
        // Invalidating the entry means each saved id can be restored at most once.
        presenters.invalidate(id);
        return result;
    }

    public void savePresenter(BasePresenter<?,?> presenter, Bundle outState, String key) {
        long id = currentId.incrementAndGet();
        presenters.put(id, presenter);
        outState.putLong(key, id);
    }
}
