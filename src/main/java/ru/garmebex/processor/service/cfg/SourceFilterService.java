/*
 * Contract for filters attached to a context source. It covers lifecycle and factory methods for
 * position, numeric-range, string-equality, string-containment and allowed-object-path filters. It
 * also covers update and removal, lookups by source, id or path, path building, and handlers for
 * context-source create, copy and remove events.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.other.events.ContextSourceCopyEvent;
import ru.garmebex.processor.other.events.ContextSourceCreateEvent;
import ru.garmebex.processor.other.events.ContextSourceRemoveEvent;

public interface SourceFilterService {
    /**
     * Cache-key method names, in the same form the other configuration services use.
     */
    String CACHE_METHOD_NAME_find = "find";
    String CACHE_METHOD_NAME_findOne = "findOne";

    void init();

    void stop();


    /**
     * Each create method takes the owning context source first and returns the new filter bean.
     */
    ISourceFilterBean createPosition(IContextSourceBean contextSource, boolean forObject, List<Integer> ranges, int period, int countPeriods, int startOffset);

    ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, double min, double max);

    ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, boolean needEquals, String value);

    ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, boolean needContain, String value);

    ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> pathsToAllowed);

    /**
     * update and remove both return a filter bean.
     */
    ISourceFilterBean update(ISourceFilterBean sourceFilter);

    ISourceFilterBean remove(ISourceFilterBean sourceFilter);

    List<ISourceFilterBean> find(IContextSourceBean contextSource);

    Optional<ISourceFilterBean> findOne(Long id);

    Optional<ISourceFilterBean> findByPath(String path, IContainerBean root);


    String genPath(ISourceFilterBean sourceFilter, IContainerBean root);

    void handleContextSourceCreate(ContextSourceCreateEvent contextSourceCreateEvent);

    void handleContextSourceCopy(ContextSourceCopyEvent contextSourceCopyEvent);

    void handleContextSourceRemove(ContextSourceRemoveEvent contextSourceRemoveEvent);
}
