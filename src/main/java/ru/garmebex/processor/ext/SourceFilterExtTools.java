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
     * Position filter: include lists explicit positions, while start, end and step describe a
     * stepped range.
     */
    ISourceFilterBean createPosition(IContextSourceBean contextSource, final boolean enable, final List<Integer> include, int start, int end, int step);

    /**
     * Number filter on the value at path, bounded by from and to.
     */
    ISourceFilterBean createNumber(IContextSourceBean contextSource, String path, double from, double to);

    /**
     * Exact match on the string at path; caseSensitive decides whether letter case counts.
     */
    ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String path, boolean caseSensitive, String value);

    /**
     * Substring match on the string at path, with the same caseSensitive rule as the equals
     * filter.
     */
    ISourceFilterBean createStringContain(IContextSourceBean contextSource, String path, boolean caseSensitive, String value);

    ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, final List<String> paths);
    
    ISourceFilterBean update(ISourceFilterBean value);

    ISourceFilterBean remove(ISourceFilterBean value);

    List<ISourceFilterBean> getAll();

    List<ISourceFilterBean> find(IContextSourceBean value);

    Optional<ISourceFilterBean> findOne(final Long filterId);
}
