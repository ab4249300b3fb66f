/*
 * Declares the service that manages context sources: entries attached to an execution context that
 * can nest under a parent source and carry a module configuration or a typed value. It covers
 * creation, update, removal, lookups by context, parent, id, path and event-driven flag, and path
 * generation. It also handles copying and moving sources and reacting to removal, creation and
 * copy events for configurations, execution contexts and containers. The scheduler calls init
 * after the execution context service has started and stop before it stops.
 */
package ru.garmebex.processor.service.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyCompleteEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyEvent;
import ru.garmebex.processor.other.events.ExecutionContextCreateEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;

public interface ContextSourceService {

    /**
     * Method-name strings. Only find, findOne, findByCfgEventDriven and
     * findByExecutionContextEventDriven match a method here exactly, and renaming a method leaves
     * these values unchanged.
     */
    String CACHE_METHOD_NAME_find = "find";
    String CACHE_METHOD_NAME_findChilds = "findChilds";
    String CACHE_METHOD_NAME_findOne = "findOne";
    String CACHE_METHOD_NAME_getLastCommandPosition = "getLastCommandPosition";
    String CACHE_METHOD_NAME_findByCfgEventDriven = "findByCfgEventDriven";
    String CACHE_METHOD_NAME_findByExecutionContextEventDriven = "findByExecutionContextEventDriven";

    void init();

    void stop();

    /**
     * A source may hang under parent; find(parent) returns such children.
     */
    IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType, IContextSourceBean parent, IExecutionContextBean executionContextSource,
                              IModuleConfigurationBean source, Boolean eventDriven, ValueType valueType, Object value, SourceGetType getType,
                              Integer countLast, Object additionalParam);

    IContextSourceBean update(IContextSourceBean contextSource);

    IContextSourceBean remove(IContextSourceBean contextSource);

    List<IContextSourceBean> find(IExecutionContextBean executionContext);

    List<IContextSourceBean> find(IContextSourceBean parent);

    Optional<IContextSourceBean> findOne(Long id);

    Long changeLastCommandPosition(IContextSourceBean contextSourceBean, Long commandPosition);

    Long getLastCommandPositionInCache(IContextSourceBean contextSourceBean);

    Optional<IContextSourceBean> findByPath(String path, IContainerBean container);

    /**
     * Takes a raw configuration id rather than a bean, unlike the find overloads. The next method
     * takes an execution context id in the same way.
     */
    List<IContextSourceBean> findByCfgEventDriven(Long configuration_id);

    List<IContextSourceBean> findByExecutionContextEventDriven(Long execution_context_id);

    /**
     * genPathSimple needs only the source. genPath also takes a container, which is the same pair
     * findByPath takes to look a source up by path.
     */
    String genPathSimple(IContextSourceBean current);

    String genPath(IContextSourceBean source, IContainerBean container);

    void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent event);

    void handleExecutionContextRemove(ExecutionContextRemoveEvent event);

    void handleContainerRemove(ContainerRemoveEvent event);

    void handleExecutionContextCreate(ExecutionContextCreateEvent event);

    void handleExecutionContextCopy(ExecutionContextCopyEvent event);

    /**
     * copy and move take identical arguments: the source, the new parent and the target execution
     * context.
     */
    IContextSourceBean copy(IContextSourceBean source, IContextSourceBean parent, IExecutionContextBean newExecutionContext);

    IContextSourceBean move(IContextSourceBean source, IContextSourceBean parent, IExecutionContextBean newExecutionContext);

    /**
     * Separate from handleExecutionContextCopy, so a copy is handled in two steps: once when it
     * starts and again when it is complete.
     */
    void handleExecutionContextCopyComplete(ExecutionContextCopyCompleteEvent executionContextCopyCompleteEvent);

    Object getSource(IContextSourceBean contextSource, IExecutionContextBean entryExecutionContext);
}
