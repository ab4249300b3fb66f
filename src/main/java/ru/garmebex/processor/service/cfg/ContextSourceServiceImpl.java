/*
 * Keeps an in-memory index of context sources beside the persistent store reached through tools,
 * so lookups by id, by execution context, by parent and by event-driven source rarely reach the
 * store. Every write (create, update, remove, move) goes to tools first, and then updateCache or
 * clearCache adjusts the shared map. The event handlers react to removal, creation, copying and
 * copy completion of module configurations, execution contexts and containers, which keeps the
 * sources consistent with what they reference. Paths are dotted list indexes under an execution
 * context path; genPath builds them and findByPath walks them back. setServices must run before
 * any method that publishes events or calls the other services.
 */
package ru.garmebex.processor.service.cfg;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ContextSourceCopyEvent;
import ru.garmebex.processor.other.events.ContextSourceCreateEvent;
import ru.garmebex.processor.other.events.ContextSourceRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyCompleteEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyEvent;
import ru.garmebex.processor.other.events.ExecutionContextCreateEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.BooleanUtils;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.other.utils.StringUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.EventService;
import ru.garmebex.processor.service.command.CommandService;

/**
 * Cached entries are keyed by one of the CACHE_METHOD_NAME constants plus an id: a bean id, an
 * execution context id, a parent id or a source id.
 */
public class ContextSourceServiceImpl implements ContextSourceService {
    private final LoggerObj logger = new LoggerObj(this.getClass()); //logger

    /**
     * Store operations; each write is made here before the cache is changed.
     */
    private final ContextSourceExtTools tools; //tools
    /**
     * The next five fields are set only through setServices, after construction, and stay null
     * until then.
     */
    private CommandService commandService; //command service
    private ExecutionContextService executionContextService; //execution context service
    private ModuleConfigurationService moduleConfigurationService; //module configuration service
    private ContainerService containerService; //container Service
    private EventService publisher; //publisher
    /**
     * Shared by every lookup and write in the class; it is a ConcurrentHashMap, so concurrent
     * single-entry access does not corrupt it.
     */
    private final Map<String, Object> cache; //cache

    public ContextSourceServiceImpl(ContextSourceExtTools tools) {
        this.tools = tools;
        cache = new ConcurrentHashMap<>();
    }

    /**
     * Takes the collaborators separately from the constructor, since these services also depend on
     * each other.
     */
    public void setServices(CommandService commandService, ExecutionContextService executionContextService, ModuleConfigurationService moduleConfigurationService, ContainerService containerService, EventService publisher) {
        this.commandService = commandService;
        this.executionContextService = executionContextService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.containerService = containerService;
        this.publisher = publisher;
    }

    @Override
    public void init() {
        // Clearing first lets init be called again without leaving stale entries behind.
        cache.clear();
        List<IContextSourceBean> all = tools.getAll();
        // update=false makes every loaded bean also seed its last command position entry.
        all.forEach(contextSource -> updateCache(contextSource, false, null));
    }

    @Override
    public void stop() {
        cache.clear();
    }

    /**
     * When objOld is given, its old entries are dropped before the new state is written, so a
     * source that moved to another context or parent leaves its old lists. Each top-level or child
     * list is re-sorted by main order after every insert.
     */
    private void updateCache(IContextSourceBean obj, boolean update, IContextSourceBean objOld) {
        //old object
        if (objOld != null) {
            // Passing false here also drops the cached last command position. With update=true the
            // position is not written back below, so the next getLastCommandPositionInCache
            // reloads it from the bean that is passed in.
            clearCache(objOld, false);
        }

        //findOne
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());

        //findByEventDriven
        if (SourceType.MODULE_CONFIGURATION.equals(obj.getSourceType())) {
            // Only module configuration and execution context sources are listed as event-driven,
            // under their source id. Turning the flag off removes the bean from that list.
            if (obj.getEventDriven()) {
                CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_findByCfgEventDriven, obj.getSourceId());
            } else {
                CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findByCfgEventDriven, obj.getSourceId());
            }
        } else if (SourceType.EXECUTION_CONTEXT.equals(obj.getSourceType())) {
            if (obj.getEventDriven()) {
                CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_findByExecutionContextEventDriven, obj.getSourceId());
            } else {
                CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findByExecutionContextEventDriven, obj.getSourceId());
            }
        }

        // A bean with a parent goes only into its parent's child list. Top-level beans go into
        // their execution context's list. The sort step reads the list with a null loader and
        // writes it back ordered by getMainOrder.
        if (obj.getParentId() != null) {
            //findChild
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_findChilds, obj.getParentId());
            //sort
            CacheUtils.putInCacheWithoutTransaction(cache,
                    CacheUtils.getOrCreateAsArrayList(cache, null, CACHE_METHOD_NAME_findChilds, obj.getParentId())
                            .stream()
                            .map(o -> (IContextSourceBean) o)
                            .sorted(Comparator.comparing(IContextSourceBean::getMainOrder))
                            .collect(Collectors.toList()),
                    CACHE_METHOD_NAME_findChilds, obj.getParentId());
        } else {
            //find
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_find, obj.getExecutionContextId());
            //sort
            CacheUtils.putInCacheWithoutTransaction(cache,
                    CacheUtils.getOrCreateAsArrayList(cache, null, CACHE_METHOD_NAME_find, obj.getExecutionContextId())
                            .stream()
                            .map(o -> (IContextSourceBean) o)
                            .sorted(Comparator.comparing(IContextSourceBean::getMainOrder))
                            .collect(Collectors.toList()),
                    CACHE_METHOD_NAME_find, obj.getExecutionContextId());
        }

        // On update the cached position is kept apart from the bean, so a save does not overwrite
        // a position advanced by changeLastCommandPosition.
        if (!update) {
            CacheUtils.putInCacheWithoutTransaction(cache, obj.getLastCommandPosition(), CACHE_METHOD_NAME_getLastCommandPosition, obj.getId());
        }
    }

    /**
     * With update=false the last command position entry is dropped too. The beans' own fields pick
     * the keys, so the state that is passed in must be the one that was cached.
     */
    private void clearCache(IContextSourceBean obj, boolean update) {
        //findOne
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());

        //findByEventDriven
        if (SourceType.MODULE_CONFIGURATION.equals(obj.getSourceType())) {
            CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findByCfgEventDriven, obj.getSourceId());
        } else if (SourceType.EXECUTION_CONTEXT.equals(obj.getSourceType())) {
            CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findByExecutionContextEventDriven, obj.getSourceId());
        }

        if (!update) {
            CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_getLastCommandPosition, obj.getId());
        }

        //find
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_find, obj.getExecutionContextId());

        //find child
        if (obj.getParentId() != null) {
            CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findChilds, obj.getParentId());
        }
    }

    /**
     * Validates the context and the optional source beans, stores the new source through tools,
     * indexes it and then announces it with a create event.
     */
    @Override
    public IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType, IContextSourceBean parent,
                                     IExecutionContextBean executionContextSource, IModuleConfigurationBean source,
                                     Boolean eventDriven,
                                     ValueType valueType, Object value,
                                     SourceGetType getType, Integer countLast, Object additionalParam) {
        logger.debug("start create");

        // executionContextSource and source are optional, so they are checked only when they are
        // present. Which one is used depends on sourceType.
        ValidateUtils.checkMainMin(executionContext, "executionContext");
        if (executionContextSource != null) {
            ValidateUtils.checkMainMin(executionContextSource, "executionContextSource");
        }
        if (source != null) {
            ValidateUtils.checkMainMin(source, "source");
        }

        //create
        IContextSourceBean result = tools.create(executionContext, sourceType, parent,
                executionContextSource, source,
                eventDriven,
                valueType, value,
                getType, countLast, additionalParam);
        // With update=false the new bean's last command position is cached as well.
        updateCache(result, false, null);
        publisher.publishEvent(new ContextSourceCreateEvent(result));

        logger.debug("stop create");

        return result;
    }

    /**
     * Stores the changed bean and then moves its cache entries from the stored state to the
     * returned state.
     */
    @Override
    public IContextSourceBean update(IContextSourceBean contextSource) {
        logger.debug("start update");

        ValidateUtils.checkMainMin(contextSource, "contextSource");

        //update
        // The stored bean is the previous state for clearing cache entries; the bean passed in
        // may already carry the new context or parent (move).
        IContextSourceBean old = findOne(contextSource.getId()).orElse(contextSource);
        // The old state must be read before this call, because the stored bean changes here.
        IContextSourceBean result = tools.update(contextSource);
        updateCache(result, true, old);

        logger.debug("stop update");

        return result;
    }

    /**
     * A bean whose remove marker is already set comes back unchanged, so the cascading removal
     * handlers can reach the same source twice without a second store call or event.
     */
    @Override
    public IContextSourceBean remove(IContextSourceBean contextSource) {
        logger.debug("start remove");

        ValidateUtils.checkMainMin(contextSource, "contextSource");

        if (contextSource.getRemove() != null) {
            return contextSource;
        }

        IContextSourceBean result = tools.remove(contextSource);

        // The event is published before the cache entries are dropped.
        publisher.publishEvent(new ContextSourceRemoveEvent(result));

        //clear cache
        clearCache(result, false);

        logger.debug("stop remove");

        return result;
    }

    /**
     * Top-level sources of the context, ordered by main order once indexed. tools.find is the
     * loader handed to the cache for this key.
     */
    @Override
    public List<IContextSourceBean> find(IExecutionContextBean executionContext) {
        ValidateUtils.checkMainMin(executionContext, "executionContext");
        return CacheUtils.getOrCreateAsArrayList(cache, () -> tools.find(executionContext), CACHE_METHOD_NAME_find, executionContext.getId());
    }

    /**
     * Direct children of contextSource, under the findChilds key that updateCache keeps sorted.
     */
    @Override
    public List<IContextSourceBean> find(IContextSourceBean contextSource) {
        ValidateUtils.checkMainMin(contextSource, "contextSource");
        return CacheUtils.getOrCreateAsArrayList(cache, () -> tools.find(contextSource), CACHE_METHOD_NAME_findChilds, contextSource.getId());
    }

    /**
     * Entries are wrapped in Optional, so an id that is absent from the store is cached as an
     * empty Optional.
     */
    @Override
    public Optional<IContextSourceBean> findOne(Long id) {
        return CacheUtils.getOrCreate(cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    /**
     * The position only moves forward. With a cached 5, a request of 3 returns null and changes
     * nothing, while 5 or 7 is written to the store and the cache and then returned.
     */
    @Override
    public Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition) {
        ValidateUtils.checkMainMin(contextSource, "contextSource");
        // A null or negative position is rejected before anything is read.
        if (lastCommandPosition == null || lastCommandPosition.intValue() < 0) {
            throw new ArgumentException("lastCommandPosition");
        }

        //get
        Long value = getLastCommandPositionInCache(contextSource);
        if (value > lastCommandPosition) {
            return null;
        }

        tools.changeLastCommandPosition(contextSource, lastCommandPosition);
        CacheUtils.putInCacheWithoutTransaction(cache, lastCommandPosition, CACHE_METHOD_NAME_getLastCommandPosition, contextSource.getId());

        return lastCommandPosition;
    }

    /**
     * On a cache miss the loader is the passed bean's own getter, so the first call seeds the
     * entry from that bean's field.
     */
    @Override
    public Long getLastCommandPositionInCache(IContextSourceBean contextSource) {
        ValidateUtils.checkMainMin(contextSource, "contextSource");
        return CacheUtils.getOrCreate(cache, contextSource::getLastCommandPosition, CACHE_METHOD_NAME_getLastCommandPosition, contextSource.getId());
    }

    /**
     * Inverts genPath: the execution context is found by path and the rest of the path is read as
     * list indexes. An index beyond a list's size ends the walk with an empty Optional, since the
     * lambda returns null.
     */
    @Override
    public Optional<IContextSourceBean> findByPath(String path, IContainerBean root) {
        return executionContextService.findByPath(path, root)
                .map(executionContext -> {
                    // Strips the execution context path, leaving dotted list indexes such as
                    // "2.0". That means the entry at index 2 of the context's top-level list, then
                    // index 0 of its children. The absolute form goes first, since the relative
                    // one is its tail.
                    String sourcePath = path;
                    // The absolute form is removed first, because the relative path is its tail
                    // and removing that first would leave the absolute prefix behind.
                    if (root != null) {
                        sourcePath = sourcePath.replace(executionContextService.genPath(executionContext, null, false), "");
                    }
                    sourcePath = sourcePath.replace(executionContextService.genPath(executionContext, root, false), "");

                    String[] positions = StringUtils.split(sourcePath, ".");
                    IContextSourceBean found = null;
                    // The first index selects among the context's top-level sources. Each later
                    // one selects among the children of the source found before it.
                    for (String str : positions) {
                        List<IContextSourceBean> sources = found != null ? find(found) : find(executionContext);
                        // A segment that is not a number throws NumberFormatException.
                        int positionInList = Integer.parseInt(str);
                        if (positionInList >= sources.size()) {
                            found = null;
                            break;
                        }
                        found = sources.get(positionInList);
                    }
                    return found;
                });
    }

    /**
     * Event-driven sources whose source is the module configuration with this id.
     */
    @Override
    public List<IContextSourceBean> findByCfgEventDriven(Long id) {
        ValidateUtils.checkId(id);
        return CacheUtils.getOrCreateAsArrayList(cache, () -> tools.findByCfgEventDriven(id), CACHE_METHOD_NAME_findByCfgEventDriven, id);
    }

    /**
     * Event-driven sources whose source is the execution context with this id.
     */
    @Override
    public List<IContextSourceBean> findByExecutionContextEventDriven(Long id) {
        ValidateUtils.checkId(id);
        return CacheUtils.getOrCreateAsArrayList(cache, () -> tools.findByExecutionContextEventDriven(id), CACHE_METHOD_NAME_findByExecutionContextEventDriven, id);
    }

    /**
     * Resolves the owning execution context and then builds only the index part of the path.
     */
    @Override
    public String genPathSimple(IContextSourceBean contextSource) {
        if (contextSource == null || contextSource.getExecutionContextId() == null) {
            throw new ArgumentException("contextSource");
        }
        IExecutionContextBean executionContext = executionContextService
                .findOne(contextSource.getExecutionContextId())
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        return genPathSimple(contextSource, executionContext);
    }

    /**
     * For C under B under A, the chain is [C, B, A]. The loop finds A in the context's list (say
     * "1"), B in A's children ("0") and C in B's children ("3"), which gives "1.0.3".
     */
    private String genPathSimple(IContextSourceBean contextSource, IExecutionContextBean executionContext) {
        if (contextSource == null || contextSource.getExecutionContextId() == null) {
            throw new ArgumentException("contextSource");
        }

        List<IContextSourceBean> contextSources = new ArrayList<>();
        contextSources.add(contextSource);
        IContextSourceBean contextSourceParent = contextSource;
        // Climbs parent ids through findOne until a bean has no parent. Each parent found is
        // added, so the last element is the top-level source.
        while ((contextSourceParent = (contextSourceParent.getParentId() != null ? findOne(contextSourceParent.getParentId()).get() : null)) != null) {
            contextSources.add(contextSourceParent);
        }

        //generate context path
        LinkedList<String> pathElements = new LinkedList<>();
        for (int i = contextSources.size() - 1; i >= 0; i--) {
            List<IContextSourceBean> sources = null;
            // The top-level element is located in the execution context's list and every other
            // element in its parent's children.
            if (i == contextSources.size() - 1) {
                sources = find(executionContext);
            } else {
                sources = find(contextSources.get(i + 1));
            }
            // indexOf uses equals, so it depends on how the bean type defines equality.
            int indexOf = sources.indexOf(contextSources.get(i));
            // A source that is missing from the list where it should be makes the path impossible,
            // so it throws instead of returning a partial path.
            if (indexOf == -1) {
                throw new NotFindException(String.format("context %d not find in execution context %d", contextSources.get(i).getId(), executionContext.getId()));
            }
            pathElements.add(String.valueOf(indexOf));
        }

        return String.join(".", pathElements);
    }

    @Override
    public String genPath(IContextSourceBean contextSource, IContainerBean root) {
        if (contextSource == null || contextSource.getExecutionContextId() == null) {
            throw new ArgumentException("contextSource");
        }

        IExecutionContextBean executionContext = executionContextService
                .findOne(contextSource.getExecutionContextId())
                .orElseThrow(() -> new NotFindException("ExecutionContext"));
        // Joins the execution context path and the index path with ".", the form that findByPath
        // parses.
        return String.join(".", List.of(executionContextService.genPath(executionContext, root, false), genPathSimple(contextSource, executionContext)));
    }

    /**
     * Removes every context source whose source is the removed module configuration.
     */
    @Override
    public void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent moduleConfigurationRemoveEvent) {
        tools.findBySource(moduleConfigurationRemoveEvent.getModuleConfigurationBean()).forEach(this::remove);
    }

    /**
     * Removes every context source whose source is the removed execution context.
     */
    @Override
    public void handleExecutionContextRemove(ExecutionContextRemoveEvent executionContextRemoveEvent) {
        tools.findBySource(executionContextRemoveEvent.getExecutionContextBean()).forEach(this::remove);
    }

    /**
     * Removes the context sources that reference any module configuration found in the removed
     * container.
     */
    @Override
    public void handleContainerRemove(ContainerRemoveEvent event) {
        moduleConfigurationService.find(event.getContainerBean())
                .forEach(c -> tools.findBySource(c).forEach(this::remove));
    }

    /**
     * Seeds an empty top-level list for the new context, and then creates one source for each
     * descriptor that came with the event.
     */
    @Override
    public void handleExecutionContextCreate(ExecutionContextCreateEvent executionContextCreateEvent) {
        //add to cache empty list
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find, executionContextCreateEvent.getExecutionContextBean().getId());

        if (CollectionUtils.isNotEmpty(executionContextCreateEvent.getSources())) {
            executionContextCreateEvent.getSources().forEach(s -> {
                // The first element names the source type. What follows depends on that type.
                List<String> list = NameUtils.getList(s);

                //source type
                SourceType sourceType = SourceType.valueOf(list.get(0));

                //params for static value
                ValueType valueType = null;
                Object value = null;
                // Nothing below assigns additionalParam, so it stays null for every descriptor.
                Object additionalParam = null;
                boolean eventDriven = false;

                // Event-driven types take an optional flag as the second element. STATIC_VALUE
                // reads a value type and then the value text. CALLER_RELATIVE_NAME keeps the
                // second element as the relative path. Any other type keeps the defaults.
                switch (sourceType) {
                    case MODULE_CONFIGURATION:
                        if (list.size() > 1) {
                            //event driven
                            eventDriven = BooleanUtils.toBoolean(list.get(1));
                        }
                        break;
                    case EXECUTION_CONTEXT:
                        if (list.size() > 1) {
                            //event driven
                            eventDriven = BooleanUtils.toBoolean(list.get(1));
                        }
                        break;
                    case STATIC_VALUE:
                        //value type
                        valueType = ValueType.valueOf(list.get(1));
                        //value
                        value = ValueUtils.createObjectVariableFromString(valueType, list.get(2));
                        break;
                    case CALLER_RELATIVE_NAME:
                        value = list.get(1);
                        break;
                }

                //create
                create(executionContextCreateEvent.getExecutionContextBean(), sourceType, null,
                        null, null, eventDriven,
                        valueType, value, null, null, additionalParam);
            });
        }
    }

    /**
     * Copies the parent context's top-level sources into the new context in main order, so their
     * new main orders follow the same sequence.
     */
    @Override
    public void handleExecutionContextCopy(ExecutionContextCopyEvent event) {
        // Iterating a snapshot keeps the cache list changes made by create out of the loop.
        new ArrayList<>(find(event.getExecutionContextBeanParent()))
                .stream()
                .sorted(Comparator.comparing(IContextSourceBean::getMainOrder))
                .forEach(cs -> copy(cs, null, event.getExecutionContextBean()));
    }

    /**
     * Creates a duplicate in the target context that keeps the same source bean; copy completion
     * remaps it later. The copy event carries the new and the original bean, and the children are
     * copied depth-first under the new bean.
     */
    @Override
    public IContextSourceBean copy(IContextSourceBean cs, IContextSourceBean parent, IExecutionContextBean targerExecutionContext) {
        ValidateUtils.checkMainMin(cs, "cs");
        ValidateUtils.checkMainMin(targerExecutionContext, "targerExecutionContext");

        // The source bean is looked up again by id for the two source types that carry a
        // referenced bean, and it is null for the others.
        IContextSourceBean contextSourceBean = create(targerExecutionContext, cs.getSourceType(),
                parent,
                SourceType.EXECUTION_CONTEXT.equals(cs.getSourceType()) ? executionContextService.findOne(cs.getSourceId()).get() : null,
                SourceType.MODULE_CONFIGURATION.equals(cs.getSourceType()) ? moduleConfigurationService.findOne(cs.getSourceId()).get() : null,
                cs.getEventDriven(),
                cs.getType(), cs.getValue(), cs.getGetType(), cs.getCountLast(), cs.getAdditionalParam());
        publisher.publishEvent(new ContextSourceCopyEvent(contextSourceBean, cs));

        //copy child
        new ArrayList<>(find(cs)).forEach(cs2 -> copy(cs2, contextSourceBean, targerExecutionContext));

        return contextSourceBean;
    }

    /**
     * Reparents the source, or makes it top-level when parent is null, possibly in another
     * context; update moves its cache entries using the stored state.
     */
    @Override
    public IContextSourceBean move(IContextSourceBean cs, IContextSourceBean parent, IExecutionContextBean executionContext) {
        ValidateUtils.checkMainMin(cs, "cs");
        ValidateUtils.checkMainMin(executionContext, "executionContext");

        // The setters run on a change copy, so the bean that was passed in is left as it was.
        cs = cs.getCopyForChange();
        cs.setExecutionContextId(executionContext.getId());
        cs.setParentId(parent != null ? parent.getId() : null);

        return update(cs);
    }

    /**
     * For each copied context, every top-level source is remapped recursively. Sources that point
     * into the copied container are redirected to the matching bean in the new container.
     */
    @Override
    public void handleExecutionContextCopyComplete(ExecutionContextCopyCompleteEvent event) {
        // A target lies under the source container when NameUtils.isInContainer says so, so a
        // container "a" does not match paths under "ab".
        String containerPath = event.getContainerPath();
        String containerPathSource = event.getContainerPathSource();

        event.getExecutionContextBeans()
                .forEach(ec -> {
                    new ArrayList<>(find(ec))
                            .forEach(cs -> {
                                handleExecutionContextCopyComplete(cs, containerPath, containerPathSource);
                            });
                });
    }

    /**
     * Children are handled before the bean itself. If containerPathSource is "a", containerPath is
     * "b" and the source's path is "a.x", it looks up "b.x" and, when that exists, updates
     * sourceId to its id.
     */
    private void handleExecutionContextCopyComplete(IContextSourceBean cs, String containerPath, String containerPathSource) {
        new ArrayList<>(find(cs)).forEach(cs2 -> handleExecutionContextCopyComplete(cs2, containerPath, containerPathSource));

        Long sourceId = null;
        if (SourceType.MODULE_CONFIGURATION.equals(cs.getSourceType())) {
            sourceId = moduleConfigurationService.findOne(cs.getSourceId())
                    .map(c -> moduleConfigurationService.genPath(c, null))
                    .filter(path -> NameUtils.isInContainer(path, containerPathSource))
                    .flatMap(path -> {
                        // The substring keeps the separator after the old prefix, so "a.x" becomes
                        // "b" plus ".x".
                        String newPath = containerPath + path.substring(containerPathSource.length());
                        return moduleConfigurationService.findByPath(newPath, null);
                    })
                    .map(IIdGet::getId)
                    .orElse(null);

        } else if (SourceType.EXECUTION_CONTEXT.equals(cs.getSourceType())) {
            sourceId = executionContextService.findOne(cs.getSourceId())
                    .map(ec -> executionContextService.genPath(ec, null, false))
                    .filter(path -> NameUtils.isInContainer(path, containerPathSource))
                    .flatMap(path -> {
                        String newPath = containerPath + path.substring(containerPathSource.length());
                        return executionContextService.findByPath(newPath, null);
                    })
                    .map(IExecutionContextBean::getId)
                    .orElse(null);
        }

        // When the target is outside the copied container or has no counterpart, the source keeps
        // its original reference.
        if (sourceId != null) {
            cs = cs.getCopyForChange();
            cs.setSourceId(sourceId);
            update(cs);
        }
    }

    /**
     * Resolves what a source points to. Module configuration and execution context sources load
     * their referenced bean and throw when it is missing.
     */
    @Override
    public Object getSource(IContextSourceBean contextSourceBean, IExecutionContextBean executionContextBean) {
        ValidateUtils.checkMainMin(contextSourceBean, "contextSourceBean");
        switch (contextSourceBean.getSourceType()) {
            case MODULE_CONFIGURATION:
                return moduleConfigurationService.findOne(contextSourceBean.getSourceId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
            case EXECUTION_CONTEXT:
                return executionContextService.findOne(contextSourceBean.getSourceId())
                        .orElseThrow(() -> new NotFindException("ExecutionContext"));
            // The stored value is a path relative to the container of the caller context's module
            // configuration, so only this branch needs executionContextBean.
            case CALLER_RELATIVE_NAME:
                ValidateUtils.checkMainMin(executionContextBean, "executionContextBean");
                IModuleConfigurationBean moduleConfigurationBean = moduleConfigurationService.findOne(executionContextBean.getConfigurationId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
                IContainerBean containerBean = containerService.findOne(moduleConfigurationBean.getContainerId())
                        .orElseThrow(() -> new NotFindException("Container"));
                String path = (String) contextSourceBean.getValue();
                // When NameUtils.isCorrectName accepts the path, it is resolved as an execution
                // context, and otherwise as a module configuration.
                if (NameUtils.isCorrectName(path)) {
                    return executionContextService.findByPath(path, containerBean)
                            .orElseThrow(() -> new NotFindException(String.format("ExecutionContext %s", path)));
                } else {
                    return moduleConfigurationService.findByPath(path, containerBean)
                            .orElseThrow(() -> new NotFindException(String.format("ModuleConfiguration %s", path)));
                }
            // Static values and any other types resolve to null here.
            default:
                return null;

        }
    }
}
