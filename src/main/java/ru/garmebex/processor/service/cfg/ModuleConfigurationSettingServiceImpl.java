/*
 * Keeps the settings of module configurations. Stored data is read and written through the tools
 * backend, and a concurrent in-memory cache answers lookups by id and by configuration id. The
 * constructor only sets the backend: setServices must be called next, and then init fills the
 * cache from every stored setting. Each write goes to the backend first, then calls markChanged on
 * the owning configuration, then rebuilds the touched cache entries from fresh backend reads.
 * Event handlers create default settings for a new configuration, copy values from a parent, and
 * resync settings when a module definition or a configuration's module changes.
 */
package ru.garmebex.processor.service.cfg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionSettingExtTools;
import ru.garmebex.processor.other.events.ModuleConfigurationChangeModuleEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangedEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.MapUtils;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.EventService;
import ru.garmebex.processor.service.command.CommandService;

public class ModuleConfigurationSettingServiceImpl implements ModuleConfigurationSettingService {

    private final LoggerObj logger = new LoggerObj(this.getClass());
    private final ModuleConfigurationSettingExtTools tools;
    private ContainerService containerService;
    private ModuleConfigurationService moduleConfigurationService;
    private ModuleDefinitionExtTools moduleDefinitionService;
    private ModuleDefinitionSettingExtTools moduleDefinitionSettingService;
    private CommandService commandService;
    private EventService publisher;

    /**
     * Keys are built through CacheUtils from a method-name constant plus an id. findOne entries
     * hold an Optional per setting id, and find entries hold the list of settings per
     * configuration id.
     */
    private final Map<String, Object> cache;
    /**
     * Set by init to the largest stored setting id, or 0 when nothing is stored.
     */
    private final AtomicLong lastId;

    public ModuleConfigurationSettingServiceImpl(ModuleConfigurationSettingExtTools tools) {
        this.tools = tools;
        this.cache = new ConcurrentHashMap<>();
        this.lastId = new AtomicLong(0);
    }

    /**
     * Wires the collaborators after construction. Until it runs, the methods that reach these
     * services fail on null fields.
     */
    public void setServices(ContainerService containerService, ModuleConfigurationService moduleConfigurationService,
                            ModuleDefinitionExtTools moduleDefinitionService, ModuleDefinitionSettingExtTools moduleDefinitionSettingService,
                            CommandService commandService, EventService publisher) {
        this.containerService = containerService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionSettingService = moduleDefinitionSettingService;
        this.commandService = commandService;
        this.publisher = publisher;
    }

    @Override
    public void init() {
        // инициализацию начнем с очистки кеша
        cache.clear();
        // Loaded entries go in with update set to false, because the per-configuration lists were
        // just cleared.
        List<IModuleConfigurationSettingBean> all = tools.getAll();
        all.forEach(o -> updateCache(o, false));
        // Example: stored ids 3, 7 and 5 give 7, and an empty store gives 0.
        lastId.set(all.stream().mapToLong(IModuleConfigurationSettingBean::getId).max().orElse(0));
    }

    @Override
    public void stop() {
        cache.clear();
    }

    // синхронизация, вызывается когда изменилось описание модуля, или при смене модуля у конфигурации
    private void syncSettings(IModuleConfigurationBean moduleConfigurationBean, IModuleDefinitionBean md,
                              List<IModuleConfigurationSettingBean> all, boolean forceUpdate) {
        // Both event handlers pass null for all. forceUpdate is true when the configuration
        // switches module and false when only the definition changed.
        // The cached settings are dropped first, so those the sync removes leave the cache too.
        new ArrayList<>(find(moduleConfigurationBean)).forEach(this::clearCache);
        // The backend performs the actual sync. The cache rebuild that follows reads from the
        // backend rather than the cache, so it sees the synced result.
        tools.syncSettings(moduleConfigurationBean, md, all, forceUpdate);
        moduleConfigurationService.markChanged(moduleConfigurationBean);
        // на всякий случай полностью обновляем кеш
        tools.find(moduleConfigurationBean).forEach(s -> updateCache(s, true));
    }

    /**
     * Builds one configuration setting for each setting of the configuration's module definition,
     * which is found by module name. A missing module name or an unknown module gives
     * ArgumentException, and a definition without settings gives an empty list. Each create call
     * also marks the configuration changed and caches the new setting.
     */
    private List<IModuleConfigurationSettingBean> createDefaultSettings(IModuleConfigurationBean configuration) {
        ValidateUtils.checkMainMin(configuration, "configuration");
        if (configuration.getModuleName() == null) {
            throw new ArgumentException("configuration");
        }
        IModuleDefinitionBean moduleDefinition = moduleDefinitionService.findOne(configuration.getModuleName()).orElseThrow(() -> new ArgumentException("configuration"));
        List<IModuleDefinitionSettingBean> definitionSettings = moduleDefinitionSettingService.find(moduleDefinition);
        List<IModuleConfigurationSettingBean> result = new LinkedList<>();
        for (IModuleDefinitionSettingBean mds: definitionSettings) {
            IModuleConfigurationSettingBean moduleConfigurationSetting = create(configuration, mds);
            result.add(moduleConfigurationSetting);
        }
        return result;
    }

    private IModuleConfigurationSettingBean create(IModuleConfigurationBean moduleConfigurationBean, IModuleDefinitionSettingBean mds) {
        logger.debug("start create");
        ValidateUtils.checkMainMin(moduleConfigurationBean, "moduleConfigurationBean");
        ValidateUtils.checkMainMin(mds, "mds");
        IModuleConfigurationSettingBean result = tools.create(moduleConfigurationBean, mds);
        moduleConfigurationService.markChanged(moduleConfigurationBean);
        // update is false because the setting is new to its configuration's cached list.
        updateCache(result, false);

        logger.debug("stop create");
        return result;
    }

    private void updateCache(IModuleConfigurationSettingBean obj, boolean update) {
        // Both entries must stay in step: the id entry serves findOne by id, and the
        // per-configuration list serves find and findOne by name.
        CacheUtils.putInCacheWithoutTransaction(this.cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.updateInCacheArrayWithoutTransaction(this.cache, obj, update, CACHE_METHOD_NAME_find, obj.getCfgId());
    }

    /**
     * Inverse of updateCache: it drops the id entry and removes the setting from its
     * configuration's list.
     */
    private void clearCache(IModuleConfigurationSettingBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(this.cache, CACHE_METHOD_NAME_findOne, obj.getId());
        CacheUtils.removeInCacheArrayWithoutTransaction(this.cache, obj, CACHE_METHOD_NAME_find, obj.getCfgId());
    }

    @Override
    public void changeValues(IModuleConfigurationBean cfg, Map<String, Object> keyValuePair, boolean sentUpdateConfiguration) {
        logger.debug("start changeValues");
        ValidateUtils.checkMainMin(cfg, "cfg");
        // A null or empty map changes nothing, so neither markChanged nor a command is issued.
        if (keyValuePair == null || keyValuePair.isEmpty()) {
            return;
        }
        // The backend reports whether any value actually changed, and only then is the
        // configuration marked.
        boolean changed = tools.changeValues(cfg, keyValuePair, sentUpdateConfiguration);
        if (changed) {
            moduleConfigurationService.markChanged(cfg);
        }

        // Only settings named in the map are refreshed, and the refresh runs even when nothing
        // changed. Map names that match no setting of the configuration are skipped.
        tools.find(cfg).stream()
                .filter(s -> keyValuePair.containsKey(s.getName()))
                .forEach(s -> updateCache(s, true));

        if (sentUpdateConfiguration && changed) {
            // Queues one UPDATE command for the configuration, with 0 as the second argument, only
            // when the caller asked for it and a value changed.
            this.commandService.addToAutoExecutingList(List.of(this.commandService.build(cfg, CommandType.UPDATE, null)),0);
        }

        logger.debug("stop changeValues");
    }

    @Override
    public List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean cfg) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        // On a miss, the backend list for this configuration is loaded and stored under the
        // configuration id.
        return CacheUtils.getOrCreateAsArrayList(this.cache, () -> tools.find(cfg), CACHE_METHOD_NAME_find, cfg.getId());
    }


    @Override
    public Optional<IModuleConfigurationSettingBean> findOne(Long id) {
        ValidateUtils.checkId(id);
        return CacheUtils.getOrCreate(this.cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public Optional<IModuleConfigurationSettingBean> findOne(IModuleConfigurationBean cfg, String name) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        ValidateUtils.checkString(name, "name");
        // A linear scan of the cached list. If several settings share the name, any one of them
        // may be returned.
        return find(cfg).stream()
                .filter(s -> Objects.equals(s.getName(), name))
                .findAny();
    }

    @Override
    public Optional<IModuleConfigurationSettingBean> findByPath(String path, IContainerBean root) {
        // The configuration is resolved from the whole path and the setting name from
        // NameUtils.getSubName. A missing setting is mapped to null, which turns the result into
        // an empty Optional, as an unknown configuration does.
        return moduleConfigurationService.findByPath(path, root)
                .map(moduleConfiguration -> findOne(moduleConfiguration, NameUtils.getSubName(path))
                        .orElse(null));
    }

    @Override
    public String genPath(IModuleConfigurationSettingBean moduleConfigurationSetting, IContainerBean root) {
        if (moduleConfigurationSetting == null || moduleConfigurationSetting.getCfgId() == null) {
            throw new ArgumentException();
        }
        IModuleConfigurationBean moduleConfiguration = moduleConfigurationService.findOne(moduleConfigurationSetting.getCfgId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));

        // Joins the container path relative to root with the name built from the configuration
        // name and the setting name.
        return containerService.genPath(containerService.findOne(moduleConfiguration.getContainerId()).get(), root) +
                NameUtils.genName(moduleConfiguration.getName(), moduleConfigurationSetting.getName());
    }

    @Override
    public void handleModuleConfigurationCreate(ModuleConfigurationCreateEvent moduleConfigurationCreateEvent) {
        // A non-empty result has already been cached setting by setting inside create.
        if (createDefaultSettings(moduleConfigurationCreateEvent.getModuleConfigurationBean()).isEmpty()) {
            // если настроек не создалось по умолчанию, то пустой список устанавливаем в кеш
            CacheUtils.putInCacheWithoutTransaction(this.cache, new ArrayList<>(), CACHE_METHOD_NAME_find,
                    moduleConfigurationCreateEvent.getModuleConfigurationBean().getId());
        }
    }

    @Override
    public void handleModuleConfigurationCopy(ModuleConfigurationCopyEvent event) {
        // заполняем значения настроек источника; a setting without a value is copied as null
        Map<String, Object> map = find(event.getModuleConfigurationBeanParent()).stream()
                .collect(HashMap::new, (m, s) -> m.put(s.getName(), s.getValue()), HashMap::putAll);

        if (MapUtils.isNotEmpty(map)) {
            // Passing true means the target configuration gets an UPDATE command when any copied
            // value differs.
            changeValues(event.getModuleConfigurationBean(), map, true);
        }
    }

    @Override
    public void handleModuleDefinitionChanged(ModuleDefinitionChangedEvent moduleDefinitionChangedEvent) {
        // нужно произвести обновление всех конфигураций с данным описанием модуля
        moduleConfigurationService.find(moduleDefinitionChangedEvent.getModuleDefinitionBean())
                .forEach(moduleConfigurationBean -> syncSettings(moduleConfigurationBean,
                        moduleDefinitionChangedEvent.getModuleDefinitionBean(), null, false));
    }

    @Override
    public void handleModuleConfigurationChangeModule(ModuleConfigurationChangeModuleEvent moduleConfigurationChangeModuleEvent) {
        // Only the configuration named in the event is resynced, with forceUpdate true.
        syncSettings(moduleConfigurationChangeModuleEvent.getModuleConfigurationBean(),
                moduleConfigurationChangeModuleEvent.getModuleDefinitionBean(),
                null, true);
    }
}
