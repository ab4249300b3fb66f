/*
 * Contract for context-source beans attached to an execution context, each of which can reference
 * a parent source and a source execution context or module configuration. Besides create, update
 * and remove, it finds sources by owning context, by parent source, by id and by referenced
 * source. It also finds event-driven sources by the Long id of a configuration or context.
 * changeLastCommandPosition stores a command position for a source and returns a Long.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

/**
 * Interface for <b>ContextSourceService</b> that contains section for access context sources.
 *
 */
public interface ContextSourceExtTools {

    /**
     * eventDriven and countLast are boxed and may be null. value and additionalParam are untyped
     * Objects, so the signature does not tie them to valueType.
     */
    IContextSourceBean create(IExecutionContextBean executionContext,
                              SourceType type,
                              IContextSourceBean parent,
                              IExecutionContextBean sourceExecutionContext,
                              IModuleConfigurationBean sourceModuleCfg,
                              Boolean eventDriven,
                              ValueType valueType,
                              Object value,
                              SourceGetType getType,
                              Integer countLast,
                              Object additionalParam);

    IContextSourceBean update(IContextSourceBean contextSource);

    IContextSourceBean remove(IContextSourceBean contextSource);

    List<IContextSourceBean> getAll();

    List<IContextSourceBean> find(IExecutionContextBean executionContext);

    /**
     * This overload and the execution-context one above both take a single reference, so a bare
     * find(null) call is ambiguous and does not compile; the same holds for findBySource.
     */
    List<IContextSourceBean> find(IContextSourceBean contextSource);

    Optional<IContextSourceBean> findOne(Long id);

    Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition);

    /**
     * Both event-driven lookups take raw Long ids, unlike the findBySource overloads, which take
     * beans.
     */
    List<IContextSourceBean> findByCfgEventDriven(Long sourceModuleCfgId);

    List<IContextSourceBean> findByExecutionContextEventDriven(Long sourceExecutionContextId);

    List<IContextSourceBean> findBySource(IExecutionContextBean sourceExecutionContext);

    List<IContextSourceBean> findBySource(IModuleConfigurationBean sourceModuleCfg);
}
