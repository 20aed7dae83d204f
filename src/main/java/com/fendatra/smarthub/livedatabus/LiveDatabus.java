/*
 * A process-wide singleton that maps string keys to MutableLiveData objects. The map is created
 * lazily under the class lock, so concurrent first calls still produce one instance.
 */
package com.fendatra.smarthub.livedatabus;

import androidx.lifecycle.MutableLiveData;

import java.util.HashMap;
import java.util.Map;

/**
 * 基于 LiveData 的事件总线：每个 key 对应一个 MutableLiveData，
 * setValue 的一方和 observe 的一方通过同一个 key 拿到同一个对象。
 */
public class LiveDatabus {

    private static LiveDatabus instance;

    private final Map<String, MutableLiveData<Object>> bus = new HashMap<>();

    private LiveDatabus() {
    }

    public static synchronized LiveDatabus getInstance() {
        if (instance == null) {
            instance = new LiveDatabus();
        }
        return instance;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> MutableLiveData<T> with(String key, Class<T> type) {
        // The first caller for a key creates its LiveData, and later callers get that same object.
        // Values are held as Object, so the cast on return is unchecked.
        if (!bus.containsKey(key)) {
            bus.put(key, new MutableLiveData<Object>());
        }
        return (MutableLiveData<T>) bus.get(key);
    }
}
