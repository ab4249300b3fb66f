package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;

/**
 * Interface for <b>SourceFilterService</b> that contains section for access source filters.
 *
 */
public interface SourceFilterExtTools {

    /**
     * Position filter: ranges lists explicit positions, while period, countPeriods and startOffset
     * describe a stepped range.
     */
    ISourceFilterBean createPosition(IContextSourceBean contextSource, final boolean forObject, final List<Integer> ranges, int period, int countPeriods, int startOffset);

    /**
     * Number filter on the value of fieldName, bounded by min and max.
     */
    ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, double min, double max);

    /**
     * Exact match on the string of fieldName; needEquals keeps the equal values when true and the
     * other values when false.
     */
    ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, boolean needEquals, String value);

    /**
     * Substring match on the string of fieldName; needContain keeps the values that contain value
     * when true and the other values when false.
     */
    ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, boolean needContain, String value);

    ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, final List<String> paths);
    
    ISourceFilterBean update(ISourceFilterBean filter);

    ISourceFilterBean remove(ISourceFilterBean filter);

    List<ISourceFilterBean> getAll();

    List<ISourceFilterBean> find(IContextSourceBean contextSource);

    Optional<ISourceFilterBean> findOne(final Long filterId);
}
