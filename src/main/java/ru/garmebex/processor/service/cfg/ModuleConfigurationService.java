/*
 * Declares the operations on module configurations. These cover init and stop, creation with the
 * full set of run settings, and update, move and remove. They also cover the readiness check,
 * lookups by container, module definition, application, id, name and path, and handlers for
 * application and container events. The implementation keeps a lookup cache named by the five
 * constants below: init rebuilds it and stop empties it.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ContainerUpdateEvent;

public interface ModuleConfigurationService {

    /**
     * Names under which the implementation caches results: findOne by configuration id,
     * findByModuleDefinition by module name, findByContainer by container id and findByApplication
     * by application id; getAllWork has no key.
     */
    String CACHE_METHOD_NAME_getAllWork = "getAllWork";
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_findByModuleDefinition = "findByModuleDefinition";
    String CACHE_METHOD_NAME_findByContainer = "findByContainer";
    String CACHE_METHOD_NAME_findByApplication = "findByApplication";

    void init();

    void stop();

    /**
     * The implementation rejects a name already used in the same container, and passes
     * needCreateDefault both to storage and to the creation event it publishes.
     */
    IModuleConfigurationBean create(IContainerBean container,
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
                                    boolean needCreateDefault);

    IModuleConfigurationBean update(IModuleConfigurationBean moduleConfigurationBean);

    /**
     * Implemented as an update of a copy carrying the new container id, so it raises the same
     * events and commands as update.
     */
    IModuleConfigurationBean move(IModuleConfigurationBean moduleConfigurationBean, IContainerBean container);

    IModuleConfigurationBean remove(IModuleConfigurationBean moduleConfigurationBean);

    boolean isReady(IModuleConfigurationBean moduleConfigurationBean);

    List<IModuleConfigurationBean> getAllWork();

    List<IModuleConfigurationBean> find(IContainerBean containerBean);

    List<IModuleConfigurationBean> find(IModuleDefinitionBean module);

    List<IModuleConfigurationBean> findRecursive(IContainerBean container);

    Optional<IModuleConfigurationBean> findOne(Long id);

    /**
     * Reads storage directly, bypassing the cache that findOne uses.
     */
    Optional<IModuleConfigurationBean> findOneForce(Long id);

    List<IModuleConfigurationBean> find(IApplicationBean applicationBean);

    Optional<IModuleConfigurationBean> findOne(IContainerBean container, String name);

    String getWorkDirectory(IModuleConfigurationBean moduleConfigurationBean);

    /**
     * A path containing "::" names a container below rootContainer; a bare name is looked up in
     * rootContainer itself.
     */
    Optional<IModuleConfigurationBean> findByPath(String path, IContainerBean rootContainer);

    String genPath(IModuleConfigurationBean moduleConfiguration, IContainerBean rootContainer);

    void handleApplicationRemove(ApplicationRemoveEvent event);

    void handleContainerUpdate(ContainerUpdateEvent event);

    void handleContainerRemove(ContainerRemoveEvent event);

    IModuleConfigurationBean copy(IModuleConfigurationBean source, IContainerBean containerBean);

    void handleContainerCopy(ContainerCopyEvent event);

    void markChanged(IModuleConfigurationBean moduleConfigurationBean);
}
