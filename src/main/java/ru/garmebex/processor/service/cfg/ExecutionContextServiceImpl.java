/*
 * Manages execution contexts of module configurations by putting an in-memory cache and event
 * publishing in front of the tools backend, which does the actual lookups and writes. Reads go
 * through CacheUtils.getOrCreate-style helpers keyed by a method-name constant plus argument, so a
 * miss falls back to tools and stores the result. Every write (create, update, remove) goes to
 * tools first and then refreshes or clears the matching cache entries through updateCache and
 * clearCache. setServices must be called before use, and init fills the cache with all contexts.
 * The handle* methods react to configuration and container events by creating, copying, removing
 * or re-pointing contexts.
 */
package ru.garmebex.processor.service.cfg;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.ext.ExecutionContextExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.other.events.ContainerCopyCompleteEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyCompleteEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyEvent;
import ru.garmebex.processor.other.events.ExecutionContextCreateEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.MyStringUtils;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.EventService;
import ru.garmebex.processor.service.command.CommandService;

public class ExecutionContextServiceImpl implements ExecutionContextService {

    private final LoggerObj logger = new LoggerObj(getClass());

    /**
     * Backend for all persistence and uncached queries; every cache miss and every write ends up
     * here.
     */
    private final ExecutionContextExtTools tools;
    /**
     * Set only by setServices and null until then; isReady, findAllSystem(application), path
     * lookups and the event handlers all depend on it.
     */
    private ModuleConfigurationService moduleConfigurationService;
    private ContainerService containerService;
    private ModuleDefinitionExtTools moduleDefinitionService;
    private ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
    /**
     * Receives the create, remove, copy and copy-complete events; also null until setServices is
     * called, so create and remove need that call first.
     */
    private EventService publisher;
    /**
     * Holds three kinds of entry built by CacheUtils from a method-name constant and arguments: an
     * Optional per id for findOne, a list per configuration id for find, and one list for
     * findAllSystem.
     */
    private final Map<String, Object> cache;

    public ExecutionContextServiceImpl(ExecutionContextExtTools tools) {
        this.tools = tools;
        this.cache = new ConcurrentHashMap<>();
    }

    /**
     * Injects collaborators after construction, so must run before any method other than the
     * constructor-only init path touches them.
     */
    public void setServices(CommandService commandService, ModuleConfigurationService moduleConfigurationService,
                            ContainerService containerService, ModuleDefinitionExtTools moduleDefinitionService,
                            ModuleDefinitionTypeExtTools moduleDefinitionTypeService, EventService publisher) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.containerService = containerService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.publisher = publisher;
    }


    @Override
    public void init() {
        // The cache is emptied first so entries from a previous run cannot survive; each context
        // is then added once with update=false as a fresh entry.
        cache.clear();
        List<IExecutionContextBean> all = tools.getAll();
        all.forEach(o -> updateCache(o, false, null));
    }

    @Override
    public void stop() {
        // After clearing, lookups repopulate lazily from tools through the getOrCreate helpers.
        cache.clear();
    }

    /**
     * Refreshes every cache entry that can hold obj. When objOld is given, its entries are removed
     * first, so a changed configuration id or trigger type does not leave obj in the old lists;
     * for example, moving a context from configuration 5 to 7 drops it from the find list of 5
     * before it is added to the list of 7.
     */
    private void updateCache(IExecutionContextBean obj, boolean update, IExecutionContextBean objOld) {

        if (objOld != null) {
            clearCache(objOld);
        }

        // Stored as an Optional so a cache hit has the same shape as the result of
        // CacheUtils.getOrCreate in findOne.
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update,
                CACHE_METHOD_NAME_find, obj.getConfigurationId());
        // Only SYSTEM-triggered contexts join the findAllSystem list, while clearCache removes
        // from that list unconditionally, so a context switched away from SYSTEM leaves it on
        // update.
        if (TriggerType.SYSTEM.equals(obj.getTriggerType())) {
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_findAllSystem);
        }
    }

    private void clearCache(IExecutionContextBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_find, obj.getConfigurationId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findAllSystem);
    }

    @Override
    public IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                        List<IExecutionContextBean> executionContextList,
                                        List<IModuleConfigurationBean> managedConfigurationList,
                                        List<IExecutionContextBean> nextExecutionContextList, Integer maxWorkInterval,
                                        TriggerType triggerType, Integer systemTriggerInterval,
                                        LoggerType loggerType, Boolean enable) {
        return create(configuration, name, type,
                executionContextList, managedConfigurationList,
                nextExecutionContextList, maxWorkInterval,
                triggerType, systemTriggerInterval,
                loggerType, enable, false);
    }

    /**
     * Shared by the public create and by the default-context path; createDefaultSources only
     * changes the payload of the published event.
     */
    private IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                         List<IExecutionContextBean> executionContextList,
                                         List<IModuleConfigurationBean> managedConfigurationList,
                                         List<IExecutionContextBean> nextExecutionContextList,
                                         Integer maxWorkInterval, TriggerType triggerType,
                                         Integer systemTriggerInterval, LoggerType loggerType, Boolean enable,
                                         Boolean createDefaultSources) {
        logger.debug("start create");
        ValidateUtils.checkMainMin(configuration, "configuration");
        ValidateUtils.checkString(name, "name");
        // Names must be unique within one configuration; the check uses the cached find list and
        // throws before anything is written to tools.
        if (find(configuration).stream().anyMatch(s -> Objects.equals(s.getName(), name))) {
            throw new ArgumentException("name already exist");
        }
        IExecutionContextBean result = tools.create(configuration, name, type, executionContextList,
                managedConfigurationList, nextExecutionContextList, maxWorkInterval,
                triggerType, systemTriggerInterval, loggerType, enable);
        // The cache is updated before the event is published, so listeners that call find or
        // findOne already see the new context.
        updateCache(result, false, null);
        // With createDefaultSources set, the event carries the module definition's default
        // execution context, looked up by the configuration's module name, or null when no
        // definition is found; otherwise it carries null.
        publisher.publishEvent(new ExecutionContextCreateEvent(result, createDefaultSources ?
                moduleDefinitionService.findOne(configuration.getModuleName())
                        .map(IModuleDefinitionBean::getDefaultExecutionContext).orElse(null) : null));
        logger.debug("stop create");
        return result;
    }

    @Override
    public IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists) {
        logger.debug("start save");
        ValidateUtils.checkMainMin(executionContext, "executionContext");
        // The previous state is read from the cache before tools.update, so updateCache can clear
        // entries keyed by the old configuration id; if nothing is cached, the argument itself
        // serves as the old state.
        IExecutionContextBean old = findOne(executionContext.getId()).orElse(executionContext);
        IExecutionContextBean result = tools.update(executionContext, checkLists);
        updateCache(result, true, old);
        logger.debug("stop save");
        return result;
    }

    @Override
    public IExecutionContextBean remove(IExecutionContextBean executionContext) {
        logger.debug("start remove");
        ValidateUtils.checkMainMin(executionContext, "executionContext");
        // A context with a remove marker is returned unchanged, so repeated removals from
        // cascading handlers publish no second event.
        if (executionContext.getRemove() != null) {
            return executionContext;
        }
        IExecutionContextBean result = tools.remove(executionContext);

        // Contexts that reference the removed one through their execution-context or next lists
        // are re-read from tools and re-cached as updates, so cached copies match the state after
        // tools.remove.
        tools.findByMemberOfExecutionContextListSimple(executionContext).forEach(ec -> updateCache(ec, true, null));
        tools.findByMemberOfNextExecutionContextListSimple(executionContext).forEach(ec -> updateCache(ec, true, null));
        //publisher
        publisher.publishEvent(new ExecutionContextRemoveEvent(result));
        // Cache entries are cleared only after the event, so listeners handling the removal can
        // still find the context by id.
        clearCache(result);
        logger.debug("stop remove");
        return result;
    }

    @Override
    public boolean isReady(IExecutionContextBean executionContext) {
        // Ready needs all three: the context itself passes ValidateUtils.isReady, its
        // configuration still exists, and that configuration is ready.
        Optional<IModuleConfigurationBean> moduleConfigurationOptional = moduleConfigurationService.findOne(executionContext.getConfigurationId());
        return ValidateUtils.isReady(executionContext, false)
                && moduleConfigurationOptional.isPresent()
                && moduleConfigurationService.isReady(moduleConfigurationOptional.get());
    }

    @Override
    public Optional<IExecutionContextBean> findOne(Long id) {
        return CacheUtils.getOrCreate(cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public List<IExecutionContextBean> find(IModuleConfigurationBean cfg) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        return CacheUtils.getOrCreateAsArrayList(cache, () -> tools.find(cfg),
                CACHE_METHOD_NAME_find, cfg.getId());
    }

    @Override
    public Optional<IExecutionContextBean> findOne(IModuleConfigurationBean cfg, String name) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        ValidateUtils.checkString(name, "name");
        // findFirst is enough because create keeps names unique within a configuration.
        return this.find(cfg).stream().filter(ec -> ec.getName().equals(name)).findFirst();
    }

    /**
     * A currentCounter of 1 is the first iteration, where only contexts with interval 0 are
     * picked; afterwards a context with interval n runs when the counter is a multiple of n. For
     * example, interval 3 runs at counters 3, 6, 9 and so on, interval 1 runs at 2, 3, 4 but not
     * at 1, and interval 0 runs only at 1.
     */
    @Override
    public List<IExecutionContextBean> findAllSystemWorkNow(Long currentCounter) {
        List<IExecutionContextBean> list = findAllSystem();
        if (currentCounter == 1L) {
            return list.stream()
                    .filter(ec -> ec.getSystemTriggerInterval() == 0)
                    .filter(this::isReady)
                    .collect(Collectors.toList());
        }
        // Excluding interval 0 before the modulo avoids an ArithmeticException from division by
        // zero.
        return list.stream()
                .filter(ec -> ec.getSystemTriggerInterval() != 0)
                .filter(ec -> (currentCounter % ec.getSystemTriggerInterval() == 0))
                .filter(this::isReady)
                .collect(Collectors.toList());
    }

    @Override
    public List<IExecutionContextBean> findAllSystem() {
        // The list of all SYSTEM-triggered contexts is loaded from tools once and then kept
        // current by updateCache and clearCache.
        return CacheUtils.getOrCreateAsArrayList(cache, tools::findAllSystem,
                CACHE_METHOD_NAME_findAllSystem);
    }

    @Override
    public List<IExecutionContextBean> findAllSystemWork(IApplicationBean applicationBean) {
        return findAllSystem(applicationBean).stream().filter(this::isReady).collect(Collectors.toList());
    }

    @Override
    public List<IExecutionContextBean> findAllSystem(IApplicationBean applicationBean) {
        ValidateUtils.checkMainMin(applicationBean, "applicationBean");
        // A context belongs to the application when its configuration is found and carries the
        // application's id; contexts whose configuration cannot be found are left out.
        return findAllSystem().stream().filter(e -> moduleConfigurationService.findOne(e.getConfigurationId())
                .filter(c -> Objects.equals(c.getApplicationId(), applicationBean.getId())).isPresent())
                .collect(Collectors.toList());
    }

    @Override
    public Optional<IExecutionContextBean> findByPath(String path, IContainerBean root) {
        // The path resolves to a configuration through moduleConfigurationService, and
        // NameUtils.getSubName of the same path gives the context name inside it.
        return moduleConfigurationService.findByPath(path, root).flatMap(moduleConfiguration ->
                findOne(moduleConfiguration, NameUtils.getSubName(path)));
    }

    @Override
    public Optional<IExecutionContextBean> findOrCreateByPath(String path, IContainerBean root) {
        // A context is created only when the configuration part of the path resolves; its type
        // comes from NameUtils.getLastPartName, and all other settings are null. An unknown
        // configuration yields an empty Optional.
        return moduleConfigurationService.findByPath(path, root).map(moduleConfiguration ->
                findOne(moduleConfiguration, NameUtils.getSubName(path))
                        .orElseGet(() -> create(moduleConfiguration, NameUtils.getSubName(path),
                                NameUtils.getLastPartName(path), null, null,
                                null, null, null,
                                null, null, null)));
    }

    @Override
    public String genPath(IExecutionContextBean executionContext, IContainerBean root, Boolean withType) {
        // A configuration id is required because the path is built from the configuration's
        // container and name.
        if (executionContext == null || executionContext.getConfigurationId() == null) {
            throw new ArgumentException();
        }
        IModuleConfigurationBean moduleConfiguration = moduleConfigurationService.findOne(executionContext.getConfigurationId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        // The full name is made of the container path relative to root, the configuration name,
        // the context name and, when withType is true, the context type as extension.
        return NameUtils.genFullNameWithExt(containerService.genPath(containerService.findOne(moduleConfiguration
                        .getContainerId()).orElseThrow(() -> new NotFindException("Container"))
                , root), moduleConfiguration.getName(), executionContext.getName(),
                withType ? executionContext.getType() : null);
    }

    /**
     * The find list is copied because each remove clears the context from that cached list while
     * it is being iterated. Contexts that manage this configuration are re-cached first, so their
     * cached managed lists reflect the backend.
     */
    public void removeByCfg(IModuleConfigurationBean moduleConfigurationBean) {
        List<IExecutionContextBean> executionContexts = new ArrayList<>(find(moduleConfigurationBean));

        tools.findByMemberOfManagedConfigurationListSimple(moduleConfigurationBean).forEach(ec ->
                updateCache(ec, true, null));

        executionContexts.forEach(this::remove);
    }

    @Override
    public void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent moduleConfigurationRemoveEvent) {
        removeByCfg(moduleConfigurationRemoveEvent.getModuleConfigurationBean());
    }

    @Override
    public void handleContainerRemove(ContainerRemoveEvent event) {
        // Container removal cascades to every configuration the container holds, and from there to
        // their contexts.
        moduleConfigurationService.find(event.getContainerBean()).forEach(this::removeByCfg);
    }

    /**
     * Re-points references after a container copy: for each context in the copied containers, any
     * referenced context or managed configuration whose path lies under the source container is
     * swapped for the one at the same relative path under the new container, if that one exists.
     * With source path S and target path T, a reference at S plus suffix X is looked up at T plus
     * X.
     */
    @Override
    public void handleContainerCompleteCopy(ContainerCopyCompleteEvent event) {

        // A path lies in the copied tree when it lies in the source container.
        String containerPath = event.getContainerPath();
        String containerPathSource = event.getContainerPathSource();
        LinkedList<IExecutionContextBean> executionContextsAll = new LinkedList<>();

        event.getContainerBeans().forEach(c -> moduleConfigurationService.find(c).forEach(cfg ->
                new ArrayList<>(find(cfg)).forEach(ec -> {
                    boolean needUpdateExecutionContextList = false;
                    // Ids are resolved through findOne, and ids without a context are dropped; if
                    // the list is later rewritten, those ids do not come back.
                    List<IExecutionContextBean> executionContexts = ec.getExecutionContextList()
                            .stream().flatMap(id -> findOne(id).stream())
                            .collect(Collectors.toList());
                    // Edits go to a changeable copy, so the cached ec stays as it was until update
                    // stores the result.
                    IExecutionContextBean executionContextBeanTmp = ec.getCopyForChange();
                    for (int i = 0; i < executionContexts.size(); i++) {
                        IExecutionContextBean executionContext = executionContexts.get(i);
                        String path = genPath(executionContext, null, false);
                        if (NameUtils.isInContainer(path, containerPathSource)) {
                            String newPath = containerPath + path.substring(containerPathSource.length());
                            // A reference with no counterpart in the copy keeps pointing into the
                            // source tree.
                            Optional<IExecutionContextBean> executionContextBeanOptional = findByPath(newPath, null);
                            if (executionContextBeanOptional.isPresent()) {
                                executionContexts.set(i, executionContextBeanOptional.get());
                                needUpdateExecutionContextList = true;
                            }
                        }
                    }
                    if (needUpdateExecutionContextList) {
                        executionContextBeanTmp.setExecutionContextList(executionContexts.stream()
                                .map(IIdGet::getId).collect(Collectors.toList()));
                    }
                    boolean needUpdateManagedConfigurationList = false;
                    List<IModuleConfigurationBean> moduleConfigurations = ec.getManagedConfigurationList()
                            .stream().flatMap(id -> moduleConfigurationService.findOne(id).stream())
                            .collect(Collectors.toList());
                    for (int i = 0; i < moduleConfigurations.size(); i++) {
                        IModuleConfigurationBean moduleConfiguration = moduleConfigurations.get(i);
                        String path = moduleConfigurationService.genPath(moduleConfiguration, null);
                        if (NameUtils.isInContainer(path, containerPathSource)) {
                            String newPath = containerPath + path.substring(containerPathSource.length());
                            Optional<IModuleConfigurationBean> moduleConfigurationBeanOptional = moduleConfigurationService.findByPath(newPath, null);
                            if (moduleConfigurationBeanOptional.isPresent()) {
                                moduleConfigurations.set(i, moduleConfigurationBeanOptional.get());
                                needUpdateManagedConfigurationList = true;
                            }
                        }
                    }
                    if (needUpdateManagedConfigurationList) {
                        executionContextBeanTmp.setManagedConfigurationList(moduleConfigurations.stream()
                                .map(IIdGet::getId).collect(Collectors.toList()));
                    }
                    // Both lists are saved in a single update, and only when at least one
                    // reference changed; checkLists is false.
                    if (needUpdateManagedConfigurationList || needUpdateExecutionContextList) {
                        update(executionContextBeanTmp, false);
                    }

                    //register
                    executionContextsAll.add(ec);
                })
        ));
        //send event complete
        publisher.publishEvent(new ExecutionContextCopyCompleteEvent(event.getContainerPath(),
                event.getContainerPathSource(), executionContextsAll));
    }

    @Override
    public void handleModuleConfigurationCreate(ModuleConfigurationCreateEvent moduleConfigurationCreateEvent) {
        // A new configuration gets an empty cached find list, so the first find on it is answered
        // from the cache without asking tools.
        CacheUtils.putInCacheWithoutTransaction(cache, new ArrayList<>(), CACHE_METHOD_NAME_find,
                moduleConfigurationCreateEvent.getModuleConfigurationBean().getId());
        // The configuration is re-read by id, and Optional.get throws if it is not found. The
        // default context is created enabled and with createDefaultSources true, so its event
        // carries the module's default execution context.
        if (moduleConfigurationCreateEvent.getNeedCreateDefault()) {
            create(moduleConfigurationService.findOne(moduleConfigurationCreateEvent.getModuleConfigurationBean()
                            .getId()).get(), DEFAULT_NAME, null,
                    null, null, null,
                    null, null,
                    null, null, true, true);
        }
    }

    @Override
    public void handleModuleConfigurationCopy(ModuleConfigurationCopyEvent event) {
        // Every context of the parent configuration is copied into the new one with rewrite on; a
        // copy of the list is iterated because copy writes through create or update.
        new ArrayList<>(find(event.getModuleConfigurationBeanParent())).forEach(ec -> copy(ec,
                event.getModuleConfigurationBean(), true));
    }

    @Override
    public IExecutionContextBean copy(IExecutionContextBean ec, IModuleConfigurationBean targetModuleConfiguration, boolean rewrite) {
        // A target context with the same name decides between overwriting and creating.
        List<IExecutionContextBean> targetExecutionContexts = find(targetModuleConfiguration);
        IExecutionContextBean executionContext = targetExecutionContexts.stream()
                .filter(ec2 -> ec2.getName().equals(ec.getName())).findAny().orElse(null);
        // When overwriting, the target keeps its id, name and type and takes the source's lists,
        // trigger, logger, enable flag and intervals.
        if (executionContext != null && rewrite) {
            executionContext = executionContext.getCopyForChange();
            executionContext.setManagedConfigurationList(new ArrayList<>(ec.getManagedConfigurationList()));
            executionContext.setExecutionContextList(new ArrayList<>(ec.getExecutionContextList()));
            executionContext.setNextExecutionContextList(ec.getNextExecutionContextList());
            executionContext.setSystemTriggerInterval(ec.getSystemTriggerInterval());
            executionContext.setTriggerType(ec.getTriggerType());
            executionContext.setLoggerType(ec.getLoggerType());
            executionContext.setEnable(ec.getEnable());
            executionContext.setMaxWorkInterval(ec.getMaxWorkInterval());
            executionContext = update(executionContext, false);
        } else {
            // Otherwise a new context is created under a name derived from the source name that is
            // not among the target's names. This also happens when the name exists but rewrite is
            // false. Referenced ids are resolved to beans, and ids without a match are dropped.
            executionContext = create(targetModuleConfiguration, MyStringUtils.genFirstFreeName(
                    targetExecutionContexts.stream().map(IExecutionContextBean::getName)
                            .collect(Collectors.toList()), ec.getName()), ec.getType(),
                    ec.getExecutionContextList().stream().flatMap(id -> findOne(id).stream())
                            .collect(Collectors.toList()),
                    ec.getManagedConfigurationList().stream()
                            .flatMap(id -> moduleConfigurationService.findOne(id).stream())
                            .collect(Collectors.toList()),
                    ec.getNextExecutionContextList().stream().flatMap(id -> findOne(id).stream())
                            .collect(Collectors.toList()), ec.getMaxWorkInterval(),
                    ec.getTriggerType(), ec.getSystemTriggerInterval(),
                    ec.getLoggerType(), ec.getEnable());
        }
        // The event is published in both branches and pairs the resulting context with its source.
        publisher.publishEvent(new ExecutionContextCopyEvent(executionContext, ec));
        return executionContext;
    }

    @Override
    public IExecutionContextBean move(IExecutionContextBean executionContext, IModuleConfigurationBean cfg) {
        ValidateUtils.checkMainMin(executionContext, "executionContext");
        ValidateUtils.checkMainMin(cfg, "cfg");
        // Only the configuration id changes; the old cached state read in update lets the context
        // leave the old configuration's find list. update does not repeat create's name-uniqueness
        // check.
        executionContext = executionContext.getCopyForChange();
        executionContext.setConfigurationId(cfg.getId());
        return update(executionContext, false);
    }

    @Override
    public List<IExecutionContextBean> getCallers(IExecutionContextBean executionContextBean) {
        ValidateUtils.checkMainMin(executionContextBean, "executionContextBean");
        // Callers are always fetched from tools and never cached.
        return tools.getCallers(executionContextBean);
    }

}
