/* Stands in for the embedding application's storage: one in-memory table of records. */
package ru.garmebex.example.storage;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.garmebex.processor.other.exceptions.NotFindException;

/** Records of type I (all of them Beans), ids from a counter; removal only marks the record. */
@SuppressWarnings("unchecked")
public class Store<I> {
    /**
     * One Bean per id; save and remove replace the object under an existing id and never add a
     * second.
     */
    private final Map<Long, Bean> rows = new ConcurrentHashMap<>();
    /**
     * Starts at 0 and is incremented before use, so the first id is 1; ids are never reused.
     */
    private final AtomicLong ids = new AtomicLong();

    /** Stores a new record with the next id and both dates set to now. */
    I add(Bean b) {
        // Fills in the caller's bean, so the object passed in is itself the stored row and is the
        // one returned.
        b.id = ids.incrementAndGet();
        // created and version share one Date instance.
        b.created = b.version = new Date();
        rows.put(b.id, b);
        return (I) b;
    }

    /** Stores a copy of a known record with a new version date and returns the copy. */
    I save(I record) {
        // The row becomes the copy, so the returned object is not the argument.
        Bean b = ((Bean) record).copy();
        if (b.id == null || !rows.containsKey(b.id)) {
            throw new NotFindException(String.valueOf(b.id));
        }
        b.version = new Date();
        rows.put(b.id, b);
        return (I) b;
    }

    /** Marks the record removed; it stays reachable by id but leaves every list. */
    I remove(I record) {
        // Going through save gives the same NotFindException for an unknown record and a fresh
        // version date, which then doubles as the removal date.
        Bean b = (Bean) save(record);
        b.remove = b.version;
        return (I) b;
    }

    /** The record with this id, removed or not; empty for an unknown id. */
    Optional<I> one(Long id) {
        // The null check is needed because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        return Optional.ofNullable(id == null ? null : (I) rows.get(id));
    }

    /** Records not removed that match, in id order. */
    List<I> find(Predicate<I> filter) {
        return rows.values().stream().filter(b -> b.remove == null).sorted(Comparator.comparing(b -> b.id))
                .map(b -> (I) b).filter(filter).collect(Collectors.toList());
    }
}
