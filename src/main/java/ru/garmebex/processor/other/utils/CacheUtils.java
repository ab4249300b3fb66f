/*
 * Keeps values in a caller-supplied map under string keys made by joining the key parts with a
 * space. List entries are normalized to ArrayList on access and then mutated in place, so updates
 * and removals change the stored list itself. None of the methods synchronize, so concurrent
 * callers must coordinate access to the map.
 */
package ru.garmebex.processor.other.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

public class CacheUtils {
    public static <T> void updateInCacheArrayWithoutTransaction(Map<String, Object> cache, T object, boolean update, Object... keys) {
        // No supplier is passed, so a missing entry becomes a fresh empty ArrayList stored in the
        // map.
        List<T> list = CacheUtils.getOrCreateAsArrayList(cache, null, keys);

        if (update) {
            int indexOf = list.indexOf(object);
            // With update set, the first equal element is replaced; otherwise, or when no equal
            // element exists, the object is appended, which allows duplicates.
            if (indexOf > -1) {
                list.set(indexOf, object);
                return;
            }
        }

        list.add(object);
    }

    public static <T> void removeInCacheArrayWithoutTransaction(Map<String, Object> cache, T object, Object... keys) {
        List<T> list = CacheUtils.getOrCreateAsArrayList(cache, null, keys);

        int indexOf;
        // Repeats until no equal element remains, so every duplicate is removed.
        while ((indexOf = list.indexOf(object)) > -1) {
            list.remove(indexOf);
        }
    }

    public static <T> void putInCacheWithoutTransaction(Map<String, Object> cache, T object, Object... keys) {
        String key = buildKey(keys);
        cache.put(key, object);
    }

    public static <T> void removeInCacheWithoutTransaction(Map<String, Object> cache, Object... keys) {
        String key = buildKey(keys);
        cache.remove(key);
    }

    public static <T> List<T> getOrCreateAsArrayList(Map<String, Object> cache, Supplier<List<T>> initSupplier, Object... keys) {
        Object o = getOrCreate(cache, initSupplier, keys);
        // A value that is not an ArrayList is converted and written back: a collection is copied,
        // and a single object becomes a one-element list.
        if (!(o instanceof ArrayList)) {
            if (o != null) {
                if (Collection.class.isAssignableFrom(o.getClass())) {
                    o = new ArrayList((Collection) o);
                } else {
                    o = new ArrayList<>(List.of(o));
                }
            } else {
                o = new ArrayList<>();
            }
            String key = buildKey(keys);
            cache.put(key, o);
        }
        return (ArrayList<T>) o;
    }

    public static <T> T getOrCreate(Map<String, Object> cache, Supplier<T> initSupplier, Object... keys) {
        String key = buildKey(keys);
        Object value = cache.get(key);

        if (value == null && initSupplier != null) {
            value = cache.computeIfAbsent(key, (k) -> initSupplier.get());
        }
        return (T) value;
    }


    private static String buildKey(Object... keys) {
        return StringUtils.join(keys, " ");
    }
}
