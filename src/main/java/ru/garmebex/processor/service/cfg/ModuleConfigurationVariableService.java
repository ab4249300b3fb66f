/*
 * Contract for the service that holds module-configuration variables. It covers lifecycle, writes
 * by a name-value map, removal by names, and lookups by configuration, id, name or path. It also
 * covers a per-variable last-change time, path building, and handlers for configuration create,
 * copy and module-change events.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.other.events.ModuleConfigurationChangeModuleEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;

public interface ModuleConfigurationVariableService {
    /**
     * Method-name constants that the implementation combines with an id to form cache keys.
     */
    String CACHE_METHOD_NAME_find = "find";
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_getLastChange = "getLastChange";

    void init();

    void stop();

    void createOrChange(IModuleConfigurationBean cfg, Map<String, Object> keyValuePair);

    void remove(IModuleConfigurationBean cfg, List<String> names);

    List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean cfg);

    Optional<IModuleConfigurationVariableBean> findOne(Long id);
    Optional<IModuleConfigurationVariableBean> findByPath(String path, IContainerBean root);


    void handleModuleConfigurationCreate(ModuleConfigurationCreateEvent moduleConfigurationCreateEvent);

    Optional<IModuleConfigurationVariableBean> findOne(IModuleConfigurationBean cfg, String name);

    /**
     * The implementation returns milliseconds, taken either from a cached write time or from the
     * stored version.
     */
    Long getLastChange(Long id);

    String genPath(IModuleConfigurationVariableBean moduleConfigurationVariable, IContainerBean root);

    void handleModuleConfigurationCopy(ModuleConfigurationCopyEvent event);

    void handleModuleConfigurationChangeModule(ModuleConfigurationChangeModuleEvent moduleConfigurationChangeModuleEvent);
}
