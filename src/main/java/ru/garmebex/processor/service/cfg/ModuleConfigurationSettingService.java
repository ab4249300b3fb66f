/*
 * Declares the service for the settings of a module configuration. It covers init and stop, bulk
 * value changes, lookups by configuration, id, name and path, and four event handlers.
 * ModuleConfigurationServiceImpl.init calls this init after rebuilding its own cache. Three of the
 * handled events are those that service publishes on create, copy and module change; the fourth
 * reports module definition changes.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.other.events.ModuleConfigurationChangeModuleEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangedEvent;

public interface ModuleConfigurationSettingService {

    String CACHE_METHOD_NAME_find = "find";
    String CACHE_METHOD_NAME_findOne = "findOne";

    void init();

    void stop();

    void changeValues(IModuleConfigurationBean moduleConfiguration,
                      Map<String, Object> values,
                      boolean needUpdate);

    List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean moduleConfiguration);

    Optional<IModuleConfigurationSettingBean> findOne(Long id);

    Optional<IModuleConfigurationSettingBean> findOne(IModuleConfigurationBean moduleConfiguration, String name);

    Optional<IModuleConfigurationSettingBean> findByPath(String path, IContainerBean rootContainer);

    String genPath(IModuleConfigurationSettingBean moduleConfigurationSetting, IContainerBean rootContainer);

    /**
     * Receives the event published by ModuleConfigurationServiceImpl.create, which carries its
     * needCreateDefault flag; copies publish it with false.
     */
    void handleModuleConfigurationCreate(ModuleConfigurationCreateEvent event);

    void handleModuleConfigurationCopy(ModuleConfigurationCopyEvent event);

    void handleModuleDefinitionChanged(ModuleDefinitionChangedEvent event);

    void handleModuleConfigurationChangeModule(ModuleConfigurationChangeModuleEvent event);
}
