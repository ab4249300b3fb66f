/*
 * Manages module configurations by delegating storage to ModuleConfigurationExtTools and keeping a
 * concurrent cache of lookup results in front of it. For create, update and remove, the storage
 * call runs first, then the cache is adjusted through updateCache or clearCache, then events are
 * published and STOP or UPDATE commands are queued. Cached lookups pass a method-name constant and
 * a key to CacheUtils with a supplier that queries tools, while findOneForce and the
 * work-directory calls go straight to tools. setServices must be called after construction and
 * before init, because init and most methods use the collaborators it assigns. Application and
 * container events fan out to remove, copy or stop each configuration of the affected owner.
 */
package ru.garmebex.processor.service.cfg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IConfiguration;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ContainerUpdateEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationChangeModuleEvent;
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

public class ModuleConfigurationServiceImpl implements ModuleConfigurationService {

    private final LoggerObj logger = new LoggerObj(getClass());

    /**
     * Storage layer, and the only collaborator set in the constructor.
     */
    private final ModuleConfigurationExtTools tools;

    /**
     * Assigned by setServices, not the constructor; it and the fields below stay null until that
     * call.
     */
    private ContainerService containerService;
    private ModuleDefinitionExtTools moduleDefinitionExtTools;
    private CommandService commandService;
    private ModuleConfigurationSettingService moduleConfigurationSettingService;
    private ModuleConfigurationVariableService moduleConfigurationVariableService;
    private ApplicationExtTools applicationService;
    private EventService publisher;

    /**
     * Shared lookup cache, read and filled through CacheUtils in the find methods, kept in step by
     * updateCache and clearCache, and emptied by init and stop.
     */
    private final Map<String, Object> cache;

    public ModuleConfigurationServiceImpl(ModuleConfigurationExtTools tools) {
        this.tools = tools;
        cache = new ConcurrentHashMap<>();
    }

    public void setServices(ContainerService containerService,
                            ModuleDefinitionExtTools moduleDefinitionExtTools,
                            CommandService commandService,
                            ModuleConfigurationSettingService moduleConfigurationSettingService,
                            ModuleConfigurationVariableService moduleConfigurationVariableService,
                            ApplicationExtTools applicationService,
                            EventService publisher) {
        this.containerService = containerService;
        this.moduleDefinitionExtTools = moduleDefinitionExtTools;
        this.commandService = commandService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.applicationService = applicationService;
        this.publisher = publisher;
    }

    @Override
    public void init() {
        // The cache is emptied and refilled from every stored configuration with update false, and
        // the setting and variable services are initialised only after that.
        cache.clear();
        List<IModuleConfigurationBean> all = tools.getAll();
        all.forEach(o -> updateCache(o, false, null));
        moduleConfigurationSettingService.init();
        moduleConfigurationVariableService.init();
    }

    @Override
    public void stop() {
        cache.clear();
    }

    /**
     * Puts one configuration into every cached view: the findOne entry by id, the work list only
     * when ValidateUtils counts it ready, and the lists by module name, container id and, when
     * set, application id. Passing objOld removes its entries first. A move or module change
     * therefore leaves no stale list entry, and a configuration that stops being ready drops out
     * of getAllWork. Example: objOld in container 3 and obj in container 5 removes it from the
     * container-3 list and adds it to the container-5 list.
     */
    private void updateCache(IModuleConfigurationBean obj,
                             boolean update,
                             IModuleConfigurationBean objOld) {
        if (objOld != null) {
            clearCache(objOld);
        }
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        if (ValidateUtils.isReady(obj, false)) {
            CacheUtils.updateInCacheArrayWithoutTransaction(
                    cache, obj, update, CACHE_METHOD_NAME_getAllWork);
        }
        CacheUtils.updateInCacheArrayWithoutTransaction(
                cache, obj, update, CACHE_METHOD_NAME_findByModuleDefinition, obj.getModuleName());
        CacheUtils.updateInCacheArrayWithoutTransaction(
                cache, obj, update, CACHE_METHOD_NAME_findByContainer, obj.getContainerId());
        if (obj.getApplicationId() != null) {
            CacheUtils.updateInCacheArrayWithoutTransaction(
                    cache, obj, update, CACHE_METHOD_NAME_findByApplication, obj.getApplicationId());
        }
    }

    /**
     * Mirror of updateCache: removes the id entry and the list entries keyed by this bean's own
     * module name, container id and application id. It therefore needs the bean with the values
     * under which it was cached.
     */
    private void clearCache(IModuleConfigurationBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_getAllWork);
        CacheUtils.removeInCacheArrayWithoutTransaction(cache,
                obj, CACHE_METHOD_NAME_findByModuleDefinition, obj.getModuleName());
        CacheUtils.removeInCacheArrayWithoutTransaction(cache,
                obj, CACHE_METHOD_NAME_findByContainer, obj.getContainerId());
        if (obj.getApplicationId() != null) {
            CacheUtils.removeInCacheArrayWithoutTransaction(cache,
                    obj, CACHE_METHOD_NAME_findByApplication, obj.getApplicationId());
        }
    }

    @Override
    public IModuleConfigurationBean create(IContainerBean container,
                                           IApplicationBean applicationBean,
                                           IModuleDefinitionBean module,
                                           String name,
                                           String description,
                                           Long dataSavePeriod,
                                           Long bufferSize,
                                           Long threadBufferSize,
                                           Boolean generateSystemData,
                                           LoggerType loggerType,
                                           Boolean logErrors,
                                           Boolean enable,
                                           boolean needCreateDefault) {
        logger.debug("start create");
        ValidateUtils.checkMainMin(container, "container");
        if (applicationBean != null) {
            ValidateUtils.checkMainMin(applicationBean, "applicationBean");
        }
        ValidateUtils.checkMainMin(module, "module");
        ValidateUtils.checkString(name, "name");
        // Name uniqueness is checked only against configurations of the same container, read
        // through the cached find; the same name may exist in another container.
        if (find(container).stream().anyMatch(s -> Objects.equals(s.getName(), name))) {
            throw new ArgumentException("name already exist");
        }
        IModuleConfigurationBean result = tools.create(container, applicationBean, module,
                name, description, dataSavePeriod, bufferSize, threadBufferSize,
                generateSystemData, loggerType, logErrors, enable, needCreateDefault);
        // The event goes out before updateCache runs and carries needCreateDefault to listeners
        // such as the setting service's create handler.
        publisher.publishEvent(new ModuleConfigurationCreateEvent(result, needCreateDefault));
        updateCache(result, false, null);
        logger.debug("stop create");
        return result;
    }

    @Override
    public IModuleConfigurationBean update(IModuleConfigurationBean moduleConfigurationBean) {
        logger.debug("start update");
        ValidateUtils.checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");

        // If the id is found neither in the cache nor in storage, the incoming bean itself serves
        // as the old state.
        IModuleConfigurationBean old = findOne(moduleConfigurationBean.getId()).orElse(moduleConfigurationBean);
        // tools.update returns the saved bean paired with a list of flags: index 0 leads to an
        // UPDATE command, index 1 to a module-change event and index 2 to a STOP command.
        var entry = tools.update(moduleConfigurationBean);
        IModuleConfigurationBean result = entry.getKey();
        // The stored bean is the old state, so its cache entries are cleared before the saved
        // result is added.
        updateCache(result, true, old);
        if (entry.getValue().get(1)) {
            publisher.publishEvent(new ModuleConfigurationChangeModuleEvent(result,
                    moduleDefinitionExtTools.findOne(result.getModuleName())
                            .orElseThrow(() -> new NotFindException("ModuleDefinition"))));
        }
        // STOP takes precedence: when flags 0 and 2 are both set only STOP is queued, so each
        // update adds at most one command.
        if (entry.getValue().get(2)) {
            commandService.addToAutoExecutingList(List.of(commandService.build(result, CommandType.STOP, null)), 0);
        } else
        if (entry.getValue().get(0)) {
            commandService.addToAutoExecutingList(List.of(commandService.build(result, CommandType.UPDATE, null)), 0);
        }
        logger.debug("stop update");
        return result;
    }

    @Override
    public IModuleConfigurationBean move(IModuleConfigurationBean cfg, IContainerBean container) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        ValidateUtils.checkMainMin(container, "container");
        // The caller's bean stays unchanged; the altered copy goes through update, which moves it
        // between the cached container lists.
        IModuleConfigurationBean copy = cfg.getCopyForChange();
        copy.setContainerId(container.getId());
        return update(copy);
    }

    @Override
    public IModuleConfigurationBean remove(IModuleConfigurationBean moduleConfigurationBean) {
        logger.debug("start remove");
        ValidateUtils.checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");
        // An already-removed configuration is returned as is, so repeated removes publish no
        // second event and queue no second STOP command.
        if (moduleConfigurationBean.getRemove() != null) {
            return moduleConfigurationBean;
        }
        IModuleConfigurationBean result = tools.remove(moduleConfigurationBean);
        // The cache is cleared using the argument bean rather than the result returned by tools;
        // then come the event and a STOP command.
        clearCache(moduleConfigurationBean);
        publisher.publishEvent(new ModuleConfigurationRemoveEvent(result));
        commandService.addToAutoExecutingList(List.of(commandService.build(result, CommandType.STOP, null)), 0);
        logger.debug("stop remove");
        return result;
    }

    @Override
    public boolean isReady(IModuleConfigurationBean moduleConfigurationBean) {
        // A null bean yields empty lookups instead of calls with a null id. The conditions are
        // then checked in order, stopping at the first false: bean ready, module definition found
        // and ready, container found and ready.
        Optional<IContainerBean> containerOptional = moduleConfigurationBean != null ?
                containerService.findOne(moduleConfigurationBean.getContainerId()) : Optional.empty();
        Optional<IModuleDefinitionBean> moduleDefinitionOptional = moduleConfigurationBean != null ?
                moduleDefinitionExtTools.findOne(moduleConfigurationBean.getModuleName()) : Optional.empty();
        return ValidateUtils.isReady(moduleConfigurationBean, false)
                && moduleDefinitionOptional.isPresent()
                && ValidateUtils.isReady(moduleDefinitionOptional.get(), false)
                && containerOptional.isPresent()
                && containerService.isReady(containerOptional.get());
    }

    @Override
    public List<IModuleConfigurationBean> getAllWork() {
        // The list holds only configurations that updateCache saw as ready.
        return CacheUtils.getOrCreateAsArrayList(cache, tools::getAllWork, CACHE_METHOD_NAME_getAllWork);
    }

    @Override
    public List<IModuleConfigurationBean> find(IContainerBean container) {
        ValidateUtils.checkMainMin(container, "container");
        return CacheUtils.getOrCreateAsArrayList(cache,
                () -> tools.find(container), CACHE_METHOD_NAME_findByContainer, container.getId());
    }

    @Override
    public List<IModuleConfigurationBean> find(IModuleDefinitionBean moduleDefinition) {
        ValidateUtils.checkMainMin(moduleDefinition, "moduleDefinition");
        return CacheUtils.getOrCreateAsArrayList(cache,
                () -> tools.find(moduleDefinition), CACHE_METHOD_NAME_findByModuleDefinition, moduleDefinition.getName());
    }

    @Override
    public List<IModuleConfigurationBean> findRecursive(IContainerBean container) {
        // Wrapped in a new list so addAll does not change the list returned by find. The result is
        // depth-first, each container's own configurations before its children's: root A with
        // child B gives A's configurations, then B's.
        List<IModuleConfigurationBean> res = new ArrayList<>(find(container));
        containerService.find(container).forEach(con -> res.addAll(findRecursive(con)));
        return res;
    }

    @Override
    public Optional<IModuleConfigurationBean> findOne(Long id) {
        return CacheUtils.getOrCreate(cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public Optional<IModuleConfigurationBean> findOneForce(Long id) {
        // Straight to tools, so the result neither comes from nor goes into the cache.
        return tools.findOne(id);
    }

    @Override
    public Optional<IModuleConfigurationBean> findOne(IContainerBean container, String name) {
        ValidateUtils.checkMainMin(container, "container");
        ValidateUtils.checkString(name, "name");
        // findAny yields at most one match; create refuses a second equal name within one
        // container.
        return find(container).stream()
                .filter(c -> Objects.equals(c.getName(), name))
                .findAny();
    }

    @Override
    public List<IModuleConfigurationBean> find(IApplicationBean applicationBean) {
        ValidateUtils.checkMainMin(applicationBean, "applicationBean");
        return CacheUtils.getOrCreateAsArrayList(cache,
                () -> tools.find(applicationBean), CACHE_METHOD_NAME_findByApplication, applicationBean.getId());
    }

    @Override
    public String getWorkDirectory(IModuleConfigurationBean moduleConfigurationBean) {
        ValidateUtils.checkMainMin(moduleConfigurationBean, "configuration");
        return tools.getWorkDirectory(moduleConfigurationBean);
    }

    @Override
    public Optional<IModuleConfigurationBean> findByPath(String path, IContainerBean rootContainer) {
        // A path containing "::" is resolved to a container below rootContainer, and its last
        // part, taken by NameUtils.getMainName, is the configuration name. A bare name is searched
        // directly in rootContainer, and an unresolved container gives an empty result.
        IContainerBean container = path.contains("::") ?
                containerService.findByPath(path, rootContainer).orElse(null) : rootContainer;
        return container != null ? findOne(container, NameUtils.getMainName(path)) : Optional.empty();
    }

    @Override
    public String genPath(IModuleConfigurationBean moduleConfiguration, IContainerBean rootContainer) {
        // A null configuration throws; a configuration whose container is not found gets a full
        // name with no container prefix.
        if (moduleConfiguration == null) {
            throw new ArgumentException();
        }
        return containerService.findOne(moduleConfiguration.getContainerId())
                .map(c -> NameUtils.genFullName(containerService.genPath(c, rootContainer), moduleConfiguration.getName(), null))
                .orElse(NameUtils.genFullName(null, moduleConfiguration.getName(), null));
    }

    @Override
    public void handleApplicationRemove(ApplicationRemoveEvent event) {
        // Iterates a copy because each remove clears the configuration from the cached lists that
        // find reads.
        new ArrayList<>(find(event.getApplicationBean())).forEach(this::remove);
    }

    @Override
    public void handleContainerUpdate(ContainerUpdateEvent event) {
        // Only a container that is no longer ready stops its configurations; each one is re-read
        // by id, and get throws if it is found in neither cache nor storage.
        if (!containerService.isReady(event.getContainerBean())) {
            find(event.getContainerBean()).forEach(configuration -> commandService.addToAutoExecutingList(
                    List.of(commandService.build(findOne(configuration.getId()).get(), CommandType.STOP, null)), 0));
        }
    }

    @Override
    public void handleContainerRemove(ContainerRemoveEvent event) {
        new ArrayList<>(find(event.getContainerBean())).forEach(this::remove);
    }

    @Override
    public IModuleConfigurationBean copy(IModuleConfigurationBean source, IContainerBean containerBean) {
        // The copy takes the first name not already used in the target container, derived from the
        // source name, and passes needCreateDefault as false. Application and module definition
        // are looked up by id and name, and get throws if either is missing.
        IModuleConfigurationBean moduleConfigurationCopy = create(containerBean,
                source.getApplicationId() != null ? applicationService.findOneI(source.getApplicationId()).get() : null,
                moduleDefinitionExtTools.findOne(source.getModuleName()).get(),
                MyStringUtils.genFirstFreeName(find(containerBean).stream()
                        .map(IConfiguration::getName).collect(Collectors.toList()), source.getName()),
                source.getDescription(), source.getDataSavePeriod(), source.getBufferSize(),
                source.getThreadBufferSize(), source.getGenerateSystemData(), source.getLoggerType(),
                source.getLogErrors(), source.getEnable(), false);
        // By this point create has already published its create event; the work directory is then
        // seeded from the source's, and a copy event naming both beans follows.
        tools.initWorkDirectoryFromPath(moduleConfigurationCopy, getWorkDirectory(source));
        publisher.publishEvent(new ModuleConfigurationCopyEvent(moduleConfigurationCopy, source));
        return moduleConfigurationCopy;
    }

    @Override
    public void handleContainerCopy(ContainerCopyEvent event) {
        IContainerBean container = event.getContainerBean();
        // Iterates a copy of the source container's list, since each copy call goes through
        // create, which updates cached container lists.
        new ArrayList<>(find(event.getContainerSourceBean())).forEach(c -> copy(c, container));
    }

    @Override
    public void markChanged(IModuleConfigurationBean moduleConfigurationBean) {
        // Delegates to tools without touching the cache.
        tools.markChanged(moduleConfigurationBean);
    }
}
