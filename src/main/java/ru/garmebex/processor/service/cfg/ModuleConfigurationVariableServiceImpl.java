/*
 * Keeps the free-form variables of module configurations. It is backed by the tools storage and a
 * concurrent cache holding three kinds of entries: the variable by id, the variable list per
 * configuration id, and a last-change timestamp per variable id. createOrChange and remove write
 * to storage, mark the owning configuration changed and then adjust the cache; no command is sent.
 * Setup runs in order: constructor, setServices, then init, and stop clears the cache. Event
 * handlers start a new configuration with an empty list, copy a parent's values, and drop every
 * variable when a configuration's module changes.
 */
package ru.garmebex.processor.service.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;
import ru.garmebex.processor.other.events.ModuleConfigurationChangeModuleEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.MapUtils;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.EventService;

public class ModuleConfigurationVariableServiceImpl implements ModuleConfigurationVariableService {

    private final LoggerObj logger = new LoggerObj(this.getClass());
    private final ModuleConfigurationVariableExtTools tools;
    private ModuleConfigurationService moduleConfigurationService;
    private ContainerService containerService;
    private EventService publisher;

    private final Map<String, Object> cache;
    private final AtomicLong lastId;

    public ModuleConfigurationVariableServiceImpl(ModuleConfigurationVariableExtTools tools) {
        this.tools = tools;
        this.cache = new ConcurrentHashMap<>();
        this.lastId = new AtomicLong(0);
    }

    public void setServices(ModuleConfigurationService moduleConfigurationService, ContainerService containerService, EventService publisher) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.containerService = containerService;
        this.publisher = publisher;
    }

    @Override
    public void init() {
        // инициализацию начнем с очистки кеша
        cache.clear();
        List<IModuleConfigurationVariableBean> all = tools.getAll();
        // One timestamp covers the whole load, so after init every variable reports the init time
        // as its last change, not its stored version time.
        long currentTimeMillis = System.currentTimeMillis();
        all.forEach(o -> updateCache(o, false, currentTimeMillis));
        lastId.set(all.stream().mapToLong(IModuleConfigurationVariableBean::getId).max().orElse(0));
    }

    @Override
    public void stop() {
        cache.clear();
    }

    /**
     * A null lastChange leaves the timestamp entry untouched. Both callers shown pass a time.
     */
    private void updateCache(IModuleConfigurationVariableBean obj, boolean update, Long lastChange) {
        CacheUtils.putInCacheWithoutTransaction(this.cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(this.cache, obj, update, CACHE_METHOD_NAME_find, obj.getCfgId());
        if (lastChange != null) {
            CacheUtils.putInCacheWithoutTransaction(this.cache, lastChange, CACHE_METHOD_NAME_getLastChange, obj.getId());
        }
    }

    /**
     * Removes all three entries that updateCache keeps for this variable.
     */
    private void clearCache(IModuleConfigurationVariableBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(this.cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(this.cache, obj, CACHE_METHOD_NAME_find, obj.getCfgId());
        CacheUtils.removeInCacheWithoutTransaction(this.cache, CACHE_METHOD_NAME_getLastChange, obj.getId());
    }

    @Override
    public void createOrChange(IModuleConfigurationBean cfg, Map<String, Object> keyValuePair) {
        logger.debug("start createOrChange");
        ValidateUtils.checkMainMin(cfg, "cfg");

        if (keyValuePair == null || keyValuePair.isEmpty()) {
            return;
        }

        // Taken once before the write, so every variable touched by this call gets the same
        // last-change time.
        long currentTimeMillis = System.currentTimeMillis();

        // производим установку переменным указанные значения
        tools.createOrChange(cfg, keyValuePair);
        // Marked unconditionally, because the backend call returns no change flag.
        moduleConfigurationService.markChanged(cfg);

        // Reads back from storage so that newly created variables get cache entries too. update is
        // true for all of them.
        tools.find(cfg).stream()
                .filter(s -> keyValuePair.containsKey(s.getName()))
                .forEach(s -> updateCache(s, true, currentTimeMillis));

        logger.debug("stop createOrChange");
    }

    @Override
    public void remove(IModuleConfigurationBean cfg, List<String> names) {
        logger.debug("start remove");
        ValidateUtils.checkMainMin(cfg, "cfg");
        ValidateUtils.checkCollection(names, "names");

        // Captured before the backend removal, because afterwards storage no longer returns these
        // variables and their ids would be lost for clearing the cache. Names that match no
        // variable are simply ignored.
        List<IModuleConfigurationVariableBean> removedVariables = tools.find(cfg).stream()
                .filter(s -> names.contains(s.getName()))
                .collect(Collectors.toList());

        tools.remove(cfg, names);

        moduleConfigurationService.markChanged(cfg);

        removedVariables.forEach(this::clearCache);

        logger.debug("stop remove");
    }

    @Override
    public List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean cfg) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        return CacheUtils.getOrCreateAsArrayList(this.cache, () -> tools.find(cfg), CACHE_METHOD_NAME_find, cfg.getId());
    }

    @Override
    public Optional<IModuleConfigurationVariableBean> findOne(Long id) {
        ValidateUtils.checkId(id);
        return CacheUtils.getOrCreate(this.cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public Optional<IModuleConfigurationVariableBean> findOne(IModuleConfigurationBean cfg, String name) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        ValidateUtils.checkString(name, "name");
        return find(cfg).stream()
                .filter(s -> Objects.equals(s.getName(), name))
                .findAny();
    }

    @Override
    public Long getLastChange(Long id) {
        ValidateUtils.checkId(id);
        // On a cache miss the time is taken from the stored version.
        return CacheUtils.getOrCreate(this.cache, () -> findOne(id).map(v -> v.getVersion().getTime()).orElse(null), CACHE_METHOD_NAME_getLastChange, id);
    }

    @Override
    public Optional<IModuleConfigurationVariableBean> findByPath(String path, IContainerBean root) {
        // Empty when either the configuration or the variable named by the sub-name is missing.
        return moduleConfigurationService.findByPath(path, root).flatMap(moduleConfiguration -> findOne(moduleConfiguration, NameUtils.getSubName(path)));
    }

    @Override
    public void handleModuleConfigurationCreate(ModuleConfigurationCreateEvent moduleConfigurationCreateEvent) {
        // в репозитории переменных при создании ничего не надо, только в кеш пустой список передать
        CacheUtils.putInCacheWithoutTransaction(this.cache, new ArrayList<>(), CACHE_METHOD_NAME_find, moduleConfigurationCreateEvent.getModuleConfigurationBean().getId());
    }

    @Override
    public String genPath(IModuleConfigurationVariableBean moduleConfigurationVariable, IContainerBean root) {
        if (moduleConfigurationVariable == null || moduleConfigurationVariable.getCfgId() == null) {
            throw new ArgumentException();
        }
        IModuleConfigurationBean moduleConfiguration = moduleConfigurationService.findOne(moduleConfigurationVariable.getCfgId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));

        return containerService.genPath(containerService.findOne(moduleConfiguration.getContainerId()).get(), root) +
                NameUtils.genName(moduleConfiguration.getName(), moduleConfigurationVariable.getName());
    }

    @Override
    public void handleModuleConfigurationCopy(ModuleConfigurationCopyEvent event) {
        // заполняем значения переменных источника; a variable without a value is copied as null
        Map<String, Object> map = find(event.getModuleConfigurationBeanParent()).stream()
                .collect(HashMap::new, (m, v) -> m.put(v.getName(), v.getValue()), HashMap::putAll);

        // createOrChange writes each copied name and value into the target configuration and
        // stamps them with one shared time.
        if (MapUtils.isNotEmpty(map)) {
            createOrChange(event.getModuleConfigurationBean(), map);
        }
    }

    @Override
    public void handleModuleConfigurationChangeModule(ModuleConfigurationChangeModuleEvent moduleConfigurationChangeModuleEvent) {
        // произведем удаление всех переменных для данной конфигурации
        List<IModuleConfigurationVariableBean> moduleConfigurationVariableBeans = find(moduleConfigurationChangeModuleEvent.getModuleConfigurationBean());
        List<String> names = moduleConfigurationVariableBeans.stream().map(IModuleConfigurationVariableBean::getName).collect(Collectors.toList());
        // Skipped for a configuration without variables, which avoids a needless markChanged.
        if (CollectionUtils.isNotEmpty(names)) {
            remove(moduleConfigurationChangeModuleEvent.getModuleConfigurationBean(), names);
        }
    }
}
