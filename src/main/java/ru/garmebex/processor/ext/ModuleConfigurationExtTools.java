/*
 * Contract for module configurations, each placed in a container and an application and built from
 * a module definition. Besides create, update and remove, it lists configurations by container,
 * definition or application, and looks one up by id. It also manages a work directory for each
 * configuration and a changed mark.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;

/**
 * Interface for <b>ModuleConfigurationService</b> that contains section for access module configurations.
 *
 */
public interface ModuleConfigurationExtTools {

    /**
     * Owner, parent and execution-context links are passed as Long ids, not beans; autoStartUp is
     * the only primitive flag, so it cannot be null.
     */
    IModuleConfigurationBean create(IContainerBean container, IApplicationBean application, IModuleDefinitionBean moduleDefinition,
                                    String name, String description, Long ownerId, Long parentId, Long executionContextId, Boolean enable,
                                    LoggerType type, Boolean useStorage, Boolean threadSafe, boolean autoStartUp);

    /**
     * Returns the bean paired with a list of Boolean flags in a Map.Entry.
     */
    Map.Entry<IModuleConfigurationBean, List<Boolean>> update(IModuleConfigurationBean configuration);

    IModuleConfigurationBean remove(IModuleConfigurationBean configuration);

    List<IModuleConfigurationBean> getAll();
    
    List<IModuleConfigurationBean> getAllWork();

    List<IModuleConfigurationBean> find(IContainerBean containerBean);

    List<IModuleConfigurationBean> find(IModuleDefinitionBean moduleDefinitionBean);

    Optional<IModuleConfigurationBean> findOne(Long moduleConfigurationId);

    List<IModuleConfigurationBean> find(IApplicationBean application);

    String getWorkDirectory(IModuleConfigurationBean moduleCfg);

    void initWorkDirectoryFromPath(IModuleConfigurationBean moduleCfg, String path);

    void markChanged(IModuleConfigurationBean configuration);

}
