/*
 * Process-wide bus: register() gives each caller its own PublishSubject under a tag, and post()
 * pushes a value to every subject registered under that tag at that moment. Subscribers miss
 * values posted before they subscribe, and posting to a tag nobody registered does nothing.
 */
package com.jalnoren.utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import rx.Observable;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;

/**
 * Delivers values posted under a tag to every observable registered under it.
 */
public class RxBus {

    private static final RxBus INSTANCE = new RxBus();

    private final Map<String, List<Subject>> subjects = new ConcurrentHashMap<>();

    public static RxBus getInstance() {
        return INSTANCE;
    }

    /**
     * The type argument only fixes T for the caller; posted values are never checked against it.
     */
    @SuppressWarnings("unchecked")
    public <T> Observable<T> register(String tag, Class<T> type) {
        List<Subject> list = subjects.get(tag);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            subjects.put(tag, list);
        }
        Subject<T, T> subject = PublishSubject.create();
        list.add(subject);
        return subject;
    }

    public void unregister(String tag, Observable<?> observable) {
        List<Subject> list = subjects.get(tag);
        if (list != null) {
            // Removal matches the very subject instance that register() returned for this tag.
            list.remove(observable);
        }
    }

    @SuppressWarnings("unchecked")
    public void post(String tag, Object value) {
        List<Subject> list = subjects.get(tag);
        if (list == null) return;
        for (Subject subject : list) {
            subject.onNext(value);
        }
    }
}
