package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.events.ContainerCopyCompleteEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;

/**
 * Manages the execution contexts that belong to module configurations, with lookups by id, by
 * owning configuration, by path and by system trigger.
 */
public interface ExecutionContextService {

    /**
     * These are cache key prefixes. findOne is keyed by context id, find by configuration id, and
     * findAllSystem has no extra key part.
     */
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_find = "find";
    String CACHE_METHOD_NAME_findAllSystem = "findAllSystem";
    /**
     * Name of the context created automatically when a new module configuration asks for a default
     * one.
     */
    String DEFAULT_NAME = "default";

    void init();

    void stop();

    /**
     * The name must be non-empty and unique within the configuration, otherwise an
     * ArgumentException is thrown.
     */
    IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                 List<IExecutionContextBean> executionContextList,
                                 List<IModuleConfigurationBean> managedConfigurationList,
                                 List<IExecutionContextBean> nextExecutionContextList, Integer maxWorkInterval,
                                 TriggerType triggerType, Integer systemTriggerInterval,
                                 LoggerType loggerType, Boolean enable);

    IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists);

    /**
     * A context already marked removed is returned unchanged, and no event is sent for it.
     */
    IExecutionContextBean remove(IExecutionContextBean executionContext);

    /**
     * Ready only if the context itself is ready and its configuration exists and is ready too.
     */
    boolean isReady(IExecutionContextBean executionContext);

    Optional<IExecutionContextBean> findOne(Long id);

    /**
     * List of execution contexts of the configuration
     *
     * @param cfg not null
     */
    List<IExecutionContextBean> find(IModuleConfigurationBean cfg);

    Optional<IExecutionContextBean> findOne(IModuleConfigurationBean cfg, String name);

    /**
     * Список системных исполенных контекстов конфигурации, готовых к запуску
     *
     * @param currentCounter текущая итерация
     * @return fresh list
     */
    List<IExecutionContextBean> findAllSystemWorkNow(Long currentCounter);

    /**
     * Список системных исполнеиных контекстов конфигурации
     *
     * @return list
     */
    List<IExecutionContextBean> findAllSystem();

    /**
     * Список всех системных исполенных контекстов конфигурации, готовых к запуску
     *
     * @param applicationBean оболочка приложения
     */
    List<IExecutionContextBean> findAllSystemWork(IApplicationBean applicationBean);

    /**
     * Список всех системных исполенных контекстов приложения
     *
     * @param applicationBean оболочка приложения
     */
    List<IExecutionContextBean> findAllSystem(IApplicationBean applicationBean);

    /**
     * @param path path
     * @param root root container
     */
    Optional<IExecutionContextBean> findByPath(String path, IContainerBean root);

    /**
     * @param path path
     * @param root root container
     */
    Optional<IExecutionContextBean> findOrCreateByPath(String path, IContainerBean root);


    /**
     * @param executionContext execution context
     * @param root             root container
     * @param withType         with type
     */
    String genPath(IExecutionContextBean executionContext, IContainerBean root, Boolean withType);

    void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent moduleConfigurationRemoveEvent);

    void handleModuleConfigurationCreate(ModuleConfigurationCreateEvent moduleConfigurationCreateEvent);

    void handleModuleConfigurationCopy(ModuleConfigurationCopyEvent moduleConfigurationCopyEvent);

    void handleContainerRemove(ContainerRemoveEvent containerRemoveEvent);

    void handleContainerCompleteCopy(ContainerCopyCompleteEvent containerCompleteCopyEvent);

    /**
     * If the target has a context with the same name and rewrite is set, that context's lists and
     * settings are overwritten. Otherwise a new context is created under the first free name.
     */
    IExecutionContextBean copy(IExecutionContextBean ec, IModuleConfigurationBean targetModuleConfiguration,
                               boolean rewrite);

    /**
     * Only the owning configuration id changes. The name is not checked against contexts already
     * in the target.
     */
    IExecutionContextBean move(IExecutionContextBean executionContext, IModuleConfigurationBean cfg);

    /**
     * @param executionContextBean executionContextBean
     * @return List caller ExecutionContext's
     */
    @SuppressWarnings("unused")
    List<IExecutionContextBean> getCallers(IExecutionContextBean executionContextBean);
}
