/*
 * Manages the filters of context sources. Create, update and remove go to SourceFilterExtTools,
 * and the beans it returns are mirrored into a concurrent map keyed by filter id and by context
 * source id. init loads every filter into that map and stop empties it; a lookup that misses the
 * map is loaded through tools. Context source events keep the per-source lists in step: an empty
 * list on create, a copy of each filter on copy, and removal on remove. genPath and findByPath
 * convert between a filter and a dotted path made of its source's path and its index in the sorted
 * list.
 */
package ru.garmebex.processor.service.cfg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;
import ru.garmebex.processor.ext.SourceFilterExtTools;
import ru.garmebex.processor.other.events.ContextSourceCopyEvent;
import ru.garmebex.processor.other.events.ContextSourceCreateEvent;
import ru.garmebex.processor.other.events.ContextSourceRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValidateUtils;

/**
 * Service for source filters that keeps a read cache in front of the tools store. Every write goes
 * through tools first and then updates the cache under the same keys that the find methods read.
 * The filters of a source are kept sorted by main order, because callers address them by their
 * index in that list.
 */
public class SourceFilterServiceImpl implements SourceFilterService {
    private final LoggerObj logger = new LoggerObj(this.getClass()); //logger

    /**
     * Performs the actual create, update, remove and lookups; the cache holds only beans that
     * tools returned.
     */
    private final SourceFilterExtTools tools; //tools
    private final ContextSourceService contextSourceService; //context source service
    /**
     * Keys are built from a method name plus an id ("find" with a context source id, "findOne"
     * with a filter id).
     */
    private final Map<String, Object> cache; //cache

    /**
     * The cache starts empty until init fills it.
     */
    public SourceFilterServiceImpl(SourceFilterExtTools tools, ContextSourceService contextSourceService) {
        this.tools = tools;
        this.contextSourceService = contextSourceService;
        cache = new ConcurrentHashMap<>();
    }

    /**
     * Clearing first means filters dropped since the last load do not survive a restart. Each
     * loaded bean is then added as new, and every add re-sorts its source's list, so all lists end
     * up in main order.
     */
    @Override
    public void init() {
        cache.clear();
        List<ISourceFilterBean> all = tools.getAll();
        all.forEach(sourceFilter -> updateCache(sourceFilter, false, null));
    }

    /**
     * Only the cache is cleared; tools is not touched.
     */
    @Override
    public void stop() {
        cache.clear();
    }

    /**
     * Adds or refreshes one bean in the cache. When objOld is given, its entries are dropped first.
     */
    private void updateCache(ISourceFilterBean obj, boolean update, ISourceFilterBean objOld) {
        //old object
        if (objOld != null) {
            // Drops the cache entries keyed by the old bean's filter id and context source id
            // before the new bean is stored.
            clearCache(objOld);
        }

        //findOne
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());

        //find
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_find, obj.getContextSourceId());
        //sort
        CacheUtils.putInCacheWithoutTransaction(cache,
                sort(CacheUtils.getOrCreateAsArrayList(cache, null, CACHE_METHOD_NAME_find, obj.getContextSourceId())),
                CACHE_METHOD_NAME_find, obj.getContextSourceId());
    }

    /**
     * Removes the findOne entry for the filter and takes the bean out of its source's find list;
     * the list key itself stays.
     */
    private void clearCache(ISourceFilterBean obj) {
        //findOne
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());

        //find
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_find, obj.getContextSourceId());
    }

    /**
     * Stream.sorted is stable here, so filters with equal main order keep their current relative
     * order; the result is a new list.
     */
    private List<ISourceFilterBean> sort(List<ISourceFilterBean> sourceFilters) {
        return sourceFilters.stream()
                .sorted(Comparator.comparing(ISourceFilterBean::getMainOrder))
                .collect(Collectors.toList());
    }

    /**
     * The arguments go to tools in the order given, unchanged.
     */
    @Override
    public ISourceFilterBean createPosition(IContextSourceBean contextSource, boolean forObject, List<Integer> ranges, int period, int countPeriods, int startOffset) {
        // The supplier delays the tools call until create has checked the source.
        return create(contextSource, () -> tools.createPosition(contextSource, forObject, ranges, period, countPeriods, startOffset));
    }

    @Override
    public ISourceFilterBean createNumber(IContextSourceBean contextSource, String fieldName, double min, double max) {
        return create(contextSource, () -> tools.createNumber(contextSource, fieldName, min, max));
    }

    @Override
    public ISourceFilterBean createStringEquals(IContextSourceBean contextSource, String fieldName, boolean needEquals, String value) {
        return create(contextSource, () -> tools.createStringEquals(contextSource, fieldName, needEquals, value));
    }

    @Override
    public ISourceFilterBean createStringContain(IContextSourceBean contextSource, String fieldName, boolean needContain, String value) {
        return create(contextSource, () -> tools.createStringContain(contextSource, fieldName, needContain, value));
    }

    @Override
    public ISourceFilterBean createObjectPaths(IContextSourceBean contextSource, List<String> paths) {
        return create(contextSource, () -> tools.createObjectPaths(contextSource, paths));
    }

    /**
     * Checks the source, creates the filter through tools and adds it to the cache.
     */
    private ISourceFilterBean create(IContextSourceBean contextSource, Supplier<ISourceFilterBean> creator) {
        logger.debug("start create");

        // Runs before creator.get, so a source that fails the check never reaches tools.
        ValidateUtils.checkMainMin(contextSource, "contextSource");

        //create
        ISourceFilterBean result = creator.get();
        // update is false because the bean is new: it is added to its source's list, and that list
        // is re-sorted.
        updateCache(result, false, null);

        logger.debug("stop create");

        return result;
    }

    @Override
    public ISourceFilterBean update(ISourceFilterBean sourceFilter) {
        logger.debug("start update");

        // Checked before tools.update, so nothing is written for a bean that fails the check.
        ValidateUtils.checkMainMin(sourceFilter, "sourceFilter");

        //update
        ISourceFilterBean result = tools.update(sourceFilter);
        // The bean passed in is used as the previous state for clearing cache entries.
        updateCache(result, true, sourceFilter);

        logger.debug("stop update");

        return result;
    }

    @Override
    public ISourceFilterBean remove(ISourceFilterBean sourceFilter) {
        logger.debug("start remove");

        ValidateUtils.checkMainMin(sourceFilter, "sourceFilter");

        // A filter that already has a remove mark is returned unchanged.
        if (sourceFilter.getRemove() != null) {
            return sourceFilter;
        }

        // The cache is cleared under the ids of the bean tools returns, not the one passed in.
        ISourceFilterBean result = tools.remove(sourceFilter);

        //clear cache
        clearCache(result);

        logger.debug("stop remove");

        return result;
    }

    @Override
    public List<ISourceFilterBean> find(IContextSourceBean contextSource) {
        ValidateUtils.checkMainMin(contextSource, "contextSource");
        // On a miss, the supplier loads the source's filters from tools and sorts them by main
        // order.
        return CacheUtils.getOrCreateAsArrayList(cache, () -> sort(tools.find(contextSource)), CACHE_METHOD_NAME_find, contextSource.getId());
    }

    @Override
    public Optional<ISourceFilterBean> findOne(Long id) {
        // id is not validated here; a miss asks tools for the filter.
        return CacheUtils.getOrCreate(cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    /**
     * Reads the form written by genPath: a context source path, then the filter's index in that
     * source's list. An index past the end of the list makes the result empty.
     */
    @Override
    public Optional<ISourceFilterBean> findByPath(String path, IContainerBean root) {
        // The path must contain a dot; e.g. "4.1.2" splits into the source path "4.1" and the
        // index 2.
        int lastDot = path.lastIndexOf('.');
        // A segment that is not a number throws NumberFormatException.
        int positionInList = Integer.parseInt(path.substring(lastDot + 1));
        return contextSourceService.findByPath(path.substring(0, lastDot), root)
                .map(contextSource -> {
                    List<ISourceFilterBean> sourceFilters = find(contextSource);
                    // Mapping to null makes the Optional empty, so an index at or past the list
                    // size yields no filter.
                    return positionInList < sourceFilters.size() ? sourceFilters.get(positionInList) : null;
                });
    }

    /**
     * The result is the context source path as ContextSourceService.genPath gives it, a dot, and
     * the filter's index in the source's list.
     */
    @Override
    public String genPath(ISourceFilterBean sourceFilter, IContainerBean root) {
        if (sourceFilter == null || sourceFilter.getContextSourceId() == null) {
            throw new ArgumentException("sourceFilter");
        }

        // The source is looked up by the filter's context source id through that service's own
        // findOne.
        IContextSourceBean contextSource = contextSourceService
                .findOne(sourceFilter.getContextSourceId())
                .orElseThrow(() -> new NotFindException("ContextSource"));
        // indexOf uses equals, so the given bean must equal one in the sorted list. With main
        // orders 1, 3 and 7, the filter with 7 is at index 2.
        int indexOf = find(contextSource).indexOf(sourceFilter);
        if (indexOf == -1) {
            throw new NotFindException(String.format("filter %d not find in context source %d", sourceFilter.getId(), contextSource.getId()));
        }
        // E.g. source path "2.1" and index 0 give "2.1.0", which findByPath reads back.
        return String.join(".", List.of(contextSourceService.genPath(contextSource, root), String.valueOf(indexOf)));
    }

    /**
     * Storing an empty list straight away lets find for the new source be answered from the cache.
     */
    @Override
    public void handleContextSourceCreate(ContextSourceCreateEvent contextSourceCreateEvent) {
        //add to cache empty list
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find, contextSourceCreateEvent.getContextSourceBean().getId());
    }

    /**
     * The new source gets a copy of each filter of the copied source, in main order. Child
     * sources get their own copy events.
     */
    @Override
    public void handleContextSourceCopy(ContextSourceCopyEvent contextSourceCopyEvent) {
        // The event's bean is the new source; its parent bean is the source being copied.
        IContextSourceBean contextSource = contextSourceCopyEvent.getContextSourceBean();
        // The list is copied first because each copy goes through create, which updates cached
        // lists while this loop runs.
        new ArrayList<>(find(contextSourceCopyEvent.getContextSourceBeanParent()))
                .forEach(sourceFilter -> copy(sourceFilter, contextSource));
    }

    /**
     * The filter beans have boxed settings. A null flag is copied as false, a null number as 0 and
     * a missing number bound as an open bound.
     */
    private ISourceFilterBean copy(ISourceFilterBean sourceFilter, IContextSourceBean contextSource) {
        // A type without a case gives null, and nothing is created.
        switch (sourceFilter.getType()) {
            case POSITION: {
                ISourceFilterPositionBean filter = (ISourceFilterPositionBean) sourceFilter;
                // E.g. a null period becomes 0 and a null forObject becomes false; ranges is
                // passed on as it is.
                return createPosition(contextSource, Boolean.TRUE.equals(filter.getForObject()), filter.getRanges(),
                        Objects.requireNonNullElse(filter.getPeriod(), 0),
                        Objects.requireNonNullElse(filter.getCountPeriods(), 0),
                        Objects.requireNonNullElse(filter.getStartOffset(), 0));
            }
            case NUMBER: {
                ISourceFilterNumberBean filter = (ISourceFilterNumberBean) sourceFilter;
                // A null min becomes negative infinity and a null max becomes positive infinity.
                return createNumber(contextSource, filter.getFieldName(),
                        Objects.requireNonNullElse(filter.getMin(), Double.NEGATIVE_INFINITY),
                        Objects.requireNonNullElse(filter.getMax(), Double.POSITIVE_INFINITY));
            }
            case STRING_EQUAL: {
                ISourceFilterStringEqualsBean filter = (ISourceFilterStringEqualsBean) sourceFilter;
                // A null needEquals is passed as false; value may be null.
                return createStringEquals(contextSource, filter.getFieldName(), Boolean.TRUE.equals(filter.getNeedEquals()), filter.getValue());
            }
            case STRING_CONTAIN: {
                ISourceFilterStringContainBean filter = (ISourceFilterStringContainBean) sourceFilter;
                return createStringContain(contextSource, filter.getFieldName(), Boolean.TRUE.equals(filter.getNeedContain()), filter.getValue());
            }
            case OBJECT_PATHS: {
                ISourceFilterObjectPathsBean filter = (ISourceFilterObjectPathsBean) sourceFilter;
                return createObjectPaths(contextSource, filter.getPaths());
            }
            default:
                return null;
        }
    }

    /**
     * Removes every filter of the removed source, then drops its list from the cache.
     */
    @Override
    public void handleContextSourceRemove(ContextSourceRemoveEvent contextSourceRemoveEvent) {
        IContextSourceBean contextSource = contextSourceRemoveEvent.getContextSourceBean();
        // Iterating a copy matters because remove takes each bean out of this source's cached
        // list, which find may return directly.
        new ArrayList<>(find(contextSource)).forEach(this::remove);
        // After the filters are gone, the source's list key is dropped from the cache as well.
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_find, contextSource.getId());
    }
}
