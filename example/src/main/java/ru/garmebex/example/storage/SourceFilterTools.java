/* Stands in for the embedding application's storage: source filters kept in memory. */
package ru.garmebex.example.storage;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.ext.SourceFilterExtTools;

/** The create methods take their arguments in the order Source.java passes them; a new filter goes last. */
public class SourceFilterTools implements SourceFilterExtTools {
    /**
     * Holds the filters of every source. It is package-private, so other classes in this package
     * reach the records directly.
     */
    final Store<ISourceFilterBean> store = new Store<>();

    /**
     * Builds the filter without storing it: each create method fills in its fields and then passes
     * it to store.add. mainOrder is the count of the source's live filters, so with two already
     * stored the new one gets 2 and sorts last in find.
     */
    private FilterBean add(IContextSourceBean contextSource, SourceFilterType type) {
        FilterBean f = new FilterBean(contextSource.getId(), type);
        f.setMainOrder((long) find(contextSource).size());
        return f;
    }

    /**
     * All values are stored as given; ranges, period, countPeriods and startOffset are not checked
     * here.
     */
    public ISourceFilterBean createPosition(IContextSourceBean contextSource, boolean forObject, List<Integer> ranges,
                                            int period, int countPeriods, int startOffset) {
        FilterBean f = add(contextSource, SourceFilterType.POSITION);
        f.setForObject(forObject);
        f.setRanges(ranges);
        f.setPeriod(period);
        f.setCountPeriods(countPeriods);
        f.setStartOffset(startOffset);
        return store.add(f);
    }

    /**
     * min and max are not compared, so a min above max is stored as it is.
     */
    public ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, double min, double max) {
        FilterBean f = add(contextSource, SourceFilterType.NUMBER);
        f.setFieldName(fieldName);
        f.setMin(min);
        f.setMax(max);
        return store.add(f);
    }

    public ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, boolean needEquals, String value) {
        FilterBean f = add(contextSource, SourceFilterType.STRING_EQUAL);
        f.setFieldName(fieldName);
        f.setNeedEquals(needEquals);
        f.setValue(value);
        return store.add(f);
    }

    public ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, boolean needContain, String value) {
        FilterBean f = add(contextSource, SourceFilterType.STRING_CONTAIN);
        f.setFieldName(fieldName);
        f.setNeedContain(needContain);
        f.setValue(value);
        return store.add(f);
    }

    public ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> paths) {
        FilterBean f = add(contextSource, SourceFilterType.OBJECT_PATHS);
        f.setPaths(paths);
        return store.add(f);
    }

    /**
     * Delegates to Store.save: an unknown or null id throws NotFindException, and the returned
     * filter is the stored copy, not the argument.
     */
    public ISourceFilterBean update(ISourceFilterBean filter) { return store.save(filter); }
    /**
     * Only marks the filter removed: find and getAll drop it, while findOne still returns it.
     */
    public ISourceFilterBean remove(ISourceFilterBean filter) { return store.remove(filter); }
    public List<ISourceFilterBean> getAll() { return store.find(f -> true); }

    /** Filters of the source in mainOrder. */
    public List<ISourceFilterBean> find(IContextSourceBean contextSource) {
        // store.find yields id order, and Stream.sorted is stable for this ordered stream, so
        // filters with equal mainOrder keep their id order.
        return store.find(f -> Objects.equals(f.getContextSourceId(), contextSource.getId())).stream()
                .sorted(Comparator.comparing(ISourceFilterBean::getMainOrder)).collect(Collectors.toList());
    }

    /**
     * Includes removed filters; a null id gives an empty Optional.
     */
    public Optional<ISourceFilterBean> findOne(Long id) { return store.one(id); }
}
