/*
 * Manages an ordered list of context sources for one execution context: either the top-level
 * sources of that context or the children of one nested context source. The list is never cached,
 * so every read asks contextSourceService again and an index always refers to the order stored at
 * that moment. Each create method runs inside executeInSystemEnvironment, stores a new bean
 * through contextSourceService.create and hands it to createEnd, which wraps it in a Source and
 * logs a create message. Each update method checks the source type at the index, edits a copy of
 * the bean, stores it and passes the result to update, which wraps and logs it. Nested lists and
 * single sources are split by type: MULTIPART and OBJECT_ARRAY entries open as a SourceList, and
 * all other entries open as a Source.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.ISource;
import ru.garmebex.api.dto.ISourceListManaged;
import ru.garmebex.api.dto.ISourceManaged;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;

public class SourceList implements ISourceListManaged {

    /**
     * The services from here down are never used by this class for its own logic, except
     * contextSourceService and executionContextToolService. Each one is passed unchanged to every
     * Source and nested SourceList, so the whole tree of wrappers works with the same
     * collaborators.
     */
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ExecutionContextService executionContextService;
    private final ContextSourceService contextSourceService;
    private final ContainerService containerService;
    private final ModuleDefinitionExtTools moduleDefinitionService;
    private final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
    private final ExecutionContextToolService executionContextToolService;
    private final SourceFilterService sourceFilterService;
    private final ProcessService processService;
    private final ShapeExtTools shapeService;
    private final LanguageExtTools languageService;

    /**
     * Used only to name the module configuration in log messages and to hand to the Source
     * wrappers. It is resolved once in the constructor, so it is never null after construction.
     */
    private final IModuleConfigurationBean moduleConfiguration;
    private final IExecutionContextBean executionContext;
    /**
     * When null, the list covers the top-level sources of executionContext. When set, it is the
     * parent bean: sources are read and created beneath it.
     */
    private IContextSourceBean contextSource;

    /**
     * Arguments are stored as given. The one exception is a null moduleConfiguration, which is
     * looked up from executionContext.getConfigurationId(), so executionContext must then be
     * non-null. An unknown id fails construction with NotFindException instead of leaving the
     * field empty.
     */
    public SourceList(
            ModuleConfigurationVariableService moduleConfigurationVariableService,
            ModuleConfigurationSettingService moduleConfigurationSettingService,
            ModuleConfigurationService moduleConfigurationService,
            ExecutionContextService executionContextService,
            ContextSourceService contextSourceService,
            ContainerService containerService,
            ModuleDefinitionExtTools moduleDefinitionService,
            ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
            ExecutionContextToolService executionContextToolService,
            SourceFilterService sourceFilterService,
            ProcessService processService,
            ShapeExtTools shapeService,
            IModuleConfigurationBean moduleConfiguration,
            IExecutionContextBean executionContext,
            IContextSourceBean contextSource,
            LanguageExtTools languageService
    ) {
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.containerService = containerService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.executionContextToolService = executionContextToolService;
        this.sourceFilterService = sourceFilterService;
        this.processService = processService;
        this.shapeService = shapeService;
        this.executionContext = executionContext;
        this.moduleConfiguration = moduleConfiguration != null
                ? moduleConfiguration
                : moduleConfigurationService
                .findOne(executionContext.getConfigurationId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        this.contextSource = contextSource;
        this.languageService = languageService;
    }

    /**
     * Several methods take a parameter also named executionContext. Inside them this accessor
     * still returns the owning context, while the bare name means the argument.
     */
    private IExecutionContextBean getExecutionContext() {
        return executionContext;
    }

    /**
     * Picks the find overload from the parent: the children of contextSource when the list is
     * nested, else the sources of the execution context. Every public method calls this afresh, so
     * two calls can see different lists if sources were added or removed in between.
     */
    private List<IContextSourceBean> getSources() {
        if (contextSource != null) {
            return contextSourceService.find(contextSource);
        }
        return contextSourceService.find(executionContext);
    }

    @Override
    public int countSource() {
        return getSources().size();
    }

    /**
     * Out-of-range ids return empty instead of throwing, unlike the update and remove methods.
     * With three sources, ids 0 to 2 give a Source, while 3 and -1 give empty. The wrapper is
     * built for any source type, including MULTIPART and OBJECT_ARRAY, which getSourceManaged
     * refuses.
     */
    @Override
    public Optional<ISource> getSource(int id) {
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            // This local hides the contextSource field, so the new Source wraps the element at id,
            // not the list's parent.
            IContextSourceBean contextSource = sources.get(id);
            return Optional.of(new Source(
                    moduleConfigurationVariableService,
                    moduleConfigurationSettingService,
                    moduleConfigurationService,
                    executionContextService,
                    contextSourceService,
                    containerService,
                    moduleDefinitionService,
                    moduleDefinitionTypeService,
                    executionContextToolService,
                    sourceFilterService,
                    processService,
                    shapeService,
                    moduleConfiguration,
                    executionContext,
                    contextSource,
                    languageService
            ));
        }
        return Optional.empty();
    }

    @Override
    public ISourceManaged createSource(IConfiguration configuration, SourceGetType getType, int countLast, boolean eventDriven) {
        // A lambda may only capture effectively final locals, so the result travels out through a
        // one-slot array. It is read after executeInSystemEnvironment returns, so if the lambda
        // never stored anything the method returns null.
        Source[] arr = new Source[1];
        executionContextToolService.executeInSystemEnvironment(() -> {
            // Arguments are positional: owner context, source type, parent (null at the top
            // level), referenced execution context, referenced module configuration, event flag,
            // value type, value, get type, count of last items, and field list. The configuration
            // must be a ConfigurationN or the cast throws ClassCastException.
            IContextSourceBean contextSourceBean = contextSourceService.create(
                    getExecutionContext(),
                    SourceType.MODULE_CONFIGURATION,
                    contextSource,
                    null,
                    ((ConfigurationN) configuration).getModuleConfiguration(),
                    eventDriven,
                    null,
                    null,
                    getType,
                    countLast,
                    null
            );
            arr[0] = createEnd(contextSourceBean);
        });
        return arr[0];
    }

    /**
     * Shared ending for every create path: wraps the stored bean and records a create message. The
     * message is module configuration name, context name and the bean's main order joined by dots,
     * e.g. configuration "Sales", context "Daily" and main order 2 give "Sales.Daily.2".
     */
    private Source createEnd(IContextSourceBean contextSource) {
        Source source = new Source(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                executionContextToolService,
                sourceFilterService,
                processService,
                shapeService,
                moduleConfiguration,
                executionContext,
                contextSource,
                languageService
        );
        executionContextToolService.add(
                MessageType.CONFIGURATION_CONTROL_SOURCE_CONTEXT_CREATE,
                String.format("%s.%s.%d", moduleConfiguration.getName(), getExecutionContext().getName(), contextSource.getMainOrder()));
        return source;
    }

    /**
     * Mirror of createEnd for the update paths. It differs only in the message type, so create and
     * update events of the same source produce the same key text.
     */
    private Source update(IContextSourceBean contextSource) {
        Source source = new Source(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                executionContextToolService,
                sourceFilterService,
                processService,
                shapeService,
                moduleConfiguration,
                executionContext,
                contextSource,
                languageService
        );
        executionContextToolService.add(
                MessageType.CONFIGURATION_CONTROL_SOURCE_CONTEXT_UPDATE,
                String.format("%s.%s.%d", moduleConfiguration.getName(), getExecutionContext().getName(), contextSource.getMainOrder()));
        return source;
    }

    @Override
    public ISourceManaged createSource(IExecutionContext executionContext, SourceGetType getType, int countLast, boolean eventDriven) {
        Source[] arr = new Source[1];
        executionContextToolService.executeInSystemEnvironment(() -> {
            // The argument becomes the referenced source, while getExecutionContext() stays the
            // owner. Swapping them would attach the new source to the wrong context. The module
            // configuration slot is null for this type, and the argument must be an
            // ExecutionContextN.
            IContextSourceBean contextSourceBean = contextSourceService.create(
                    getExecutionContext(),
                    SourceType.EXECUTION_CONTEXT,
                    contextSource,
                    ((ExecutionContextN) executionContext).getExecutionContext(),
                    null,
                    eventDriven,
                    null,
                    null,
                    getType,
                    countLast,
                    null
            );
            arr[0] = createEnd(contextSourceBean);
        });
        return arr[0];
    }

    /**
     * Shared body for the scalar and one-argument ObjectArray overloads. It stores a STATIC_VALUE
     * with its value type taken from ValueUtils.getValueType. Event-driven is fixed to false, and
     * get type, count and fields are left null because a fixed value is not fetched from anywhere.
     */
    private ISourceManaged createSourceStatic(Object value) {
        Source[] arr = new Source[1];
        executionContextToolService.executeInSystemEnvironment(() -> {
            IContextSourceBean contextSourceBean = contextSourceService.create(
                    getExecutionContext(),
                    SourceType.STATIC_VALUE,
                    contextSource,
                    null,
                    null,
                    false,
                    ValueUtils.getValueType(value),
                    value,
                    null,
                    null,
                    null
            );
            arr[0] = createEnd(contextSourceBean);
        });
        return arr[0];
    }

    /**
     * Each typed overload only narrows which values the interface accepts. All of them end in the
     * same createSourceStatic call.
     */
    @Override
    public ISourceManaged createSource(String value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Byte value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Short value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Integer value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Long value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Float value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Double value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(BigInteger value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(BigDecimal value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(byte[] value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(Boolean value) {
        return createSourceStatic(value);
    }

    /**
     * Unlike the two-argument form, this stores the array as a STATIC_VALUE. getSourceManaged
     * therefore opens it as a Source, and getSourceListManaged returns empty for it.
     */
    @Override
    public ISourceManaged createSource(ObjectArray value) {
        return createSourceStatic(value);
    }

    @Override
    public ISourceManaged createSource(ObjectArray value, List<String> fields) {
        Source[] arr = new Source[1];
        executionContextToolService.executeInSystemEnvironment(() -> {
            // Type OBJECT_ARRAY marks this entry as one that getSourceListManaged opens as a
            // nested list. The field names go into the last slot, which updateSource later sets
            // through setAdditionalParam.
            IContextSourceBean contextSourceBean = contextSourceService.create(
                    getExecutionContext(),
                    SourceType.OBJECT_ARRAY,
                    contextSource,
                    null,
                    null,
                    false,
                    ValueUtils.getValueType(value),
                    value,
                    null,
                    null,
                    fields
            );
            arr[0] = createEnd(contextSourceBean);
        });
        return arr[0];
    }

    @Override
    public ISourceManaged createSource() {
        // The multipart entry holds no value and no reference. Its parts are added by opening it
        // with getSourceListManaged on its index and calling the create methods on the nested list
        // that returns.
        Source[] arr = new Source[1];
        executionContextToolService.executeInSystemEnvironment(() -> {
            // Like the other create methods, the multipart source joins this list: under the
            // nested source when the list was opened on one, else at the top of the context.
            IContextSourceBean contextSourceBean = contextSourceService.create(
                    getExecutionContext(),
                    SourceType.MULTIPART,
                    contextSource,
                    null,
                    null,
                    false,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            arr[0] = createEnd(contextSourceBean);
        });
        return arr[0];
    }

    @Override
    public ISourceManaged updateSource(int id, IConfiguration configuration, SourceGetType getType, int countLast, boolean eventDriven) {
        // The index is checked against a fresh read, and the type check happens before entering
        // the system environment. A wrong type fails with ArgumentException("sourceType") and an
        // out-of-range index with ArgumentException("id"), and in both cases nothing is stored.
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            IContextSourceBean contextSourceBeanCurrent = sources.get(id);
            if (contextSourceBeanCurrent.getSourceType() != SourceType.MODULE_CONFIGURATION) {
                throw new ArgumentException("sourceType");
            }
            Source[] arr = new Source[1];
            executionContextToolService.executeInSystemEnvironment(() -> {
                IContextSourceBean contextSourceBeanEdit;
                // Edits go to the copy from getCopyForChange, not to the bean read from the list.
                // Only the referenced configuration id, get type, count and event flag are set
                // here; whatever else the copy holds is stored as it is.
                contextSourceBeanEdit = contextSourceBeanCurrent.getCopyForChange();
                contextSourceBeanEdit.setSourceId(((ConfigurationN) configuration).getModuleConfiguration().getId());
                contextSourceBeanEdit.setGetType(getType);
                contextSourceBeanEdit.setCountLast(countLast);
                contextSourceBeanEdit.setEventDriven(eventDriven);
                // The bean returned by contextSourceService.update replaces the edited copy. The
                // Source therefore wraps what the store returned and not the local edit.
                contextSourceBeanEdit = contextSourceService.update(contextSourceBeanEdit);
                arr[0] = update(contextSourceBeanEdit);
            });
            return arr[0];
        }
        throw new ArgumentException("id");
    }

    @Override
    public ISourceManaged updateSource(int id, IExecutionContext executionContext, SourceGetType getType, int countLast, boolean eventDriven) {
        // Same flow as the configuration variant, but the entry at id must be of type
        // EXECUTION_CONTEXT.
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            IContextSourceBean contextSourceBeanCurrent = sources.get(id);
            if (contextSourceBeanCurrent.getSourceType() != SourceType.EXECUTION_CONTEXT) {
                throw new ArgumentException("sourceType");
            }
            Source[] arr = new Source[1];
            executionContextToolService.executeInSystemEnvironment(() -> {
                IContextSourceBean contextSourceBeanEdit;
                contextSourceBeanEdit = contextSourceBeanCurrent.getCopyForChange();
                // Here executionContext is the argument, the context being referenced, so its id
                // becomes the source id. The owning context is not touched.
                contextSourceBeanEdit.setSourceId(((ExecutionContextN) executionContext).getExecutionContext().getId());
                contextSourceBeanEdit.setGetType(getType);
                contextSourceBeanEdit.setCountLast(countLast);
                contextSourceBeanEdit.setEventDriven(eventDriven);
                contextSourceBeanEdit = contextSourceService.update(contextSourceBeanEdit);
                arr[0] = update(contextSourceBeanEdit);
            });
            return arr[0];
        }
        throw new ArgumentException("id");
    }

    /**
     * Shared body for the scalar and one-argument ObjectArray updates. It only accepts entries
     * created as STATIC_VALUE, which matches how createSourceStatic stores them. Only setValue is
     * applied to the copy before it is stored.
     */
    public ISourceManaged updateSourceStatic(int id, Object value) {
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            IContextSourceBean contextSourceBeanCurrent = sources.get(id);
            if (contextSourceBeanCurrent.getSourceType() != SourceType.STATIC_VALUE) {
                throw new ArgumentException("sourceType");
            }
            Source[] arr = new Source[1];
            executionContextToolService.executeInSystemEnvironment(() -> {
                IContextSourceBean contextSourceBeanEdit;
                contextSourceBeanEdit = contextSourceBeanCurrent.getCopyForChange();
                contextSourceBeanEdit.setValue(value);
                contextSourceBeanEdit = contextSourceService.update(contextSourceBeanEdit);
                arr[0] = update(contextSourceBeanEdit);
            });
            return arr[0];
        }
        throw new ArgumentException("id");
    }

    /**
     * Every typed updateSource overload below passes straight to updateSourceStatic. They differ
     * only in the value type the interface accepts.
     */
    @Override
    public ISourceManaged updateSource(int id, String value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Byte value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Short value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Integer value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Long value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Float value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Double value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, BigInteger value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, BigDecimal value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, byte[] value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Boolean value) {
        return updateSourceStatic(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, ObjectArray value) {
        return updateSourceStatic(id, value);
    }

    /**
     * Only for entries of type OBJECT_ARRAY, i.e. those made by the two-argument create. The value
     * and the field list are replaced together in one stored update.
     */
    @Override
    public ISourceManaged updateSource(int id, ObjectArray value, List<String> fields) {
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            IContextSourceBean contextSourceBeanCurrent = sources.get(id);
            if (contextSourceBeanCurrent.getSourceType() != SourceType.OBJECT_ARRAY) {
                throw new ArgumentException("sourceType");
            }
            Source[] arr = new Source[1];
            executionContextToolService.executeInSystemEnvironment(() -> {
                IContextSourceBean contextSourceBeanEdit;
                contextSourceBeanEdit = contextSourceBeanCurrent.getCopyForChange();
                contextSourceBeanEdit.setValue(value);
                contextSourceBeanEdit.setAdditionalParam(fields);
                contextSourceBeanEdit = contextSourceService.update(contextSourceBeanEdit);
                arr[0] = update(contextSourceBeanEdit);
            });
            return arr[0];
        }
        throw new ArgumentException("id");
    }

    @Override
    public void removeSource(int id) {
        // An out-of-range index throws ArgumentException("id"), and the store is not touched.
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            // The removed bean is captured here because its main order is still needed for the log
            // message after removal. The local hides the field, so the list's parent is never
            // removed by this call.
            IContextSourceBean contextSource = sources.get(id);
            executionContextToolService.executeInSystemEnvironment(() -> {
                contextSourceService.remove(contextSource);
                executionContextToolService.add(
                        MessageType.CONFIGURATION_CONTROL_SOURCE_CONTEXT_REMOVE,
                        String.format("%s.%s.%d", moduleConfiguration.getName(), getExecutionContext().getName(), contextSource.getMainOrder()));
            });
            // Without this return, control would fall through to the throw meant for a bad index.
            return;
        }
        throw new ArgumentException("id");
    }


    @Override
    public Optional<ISourceListManaged> getSourceListManaged(int id) {
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            IContextSourceBean contextSource = sources.get(id);
            if (contextSource.getSourceType() != SourceType.MULTIPART && contextSource.getSourceType() != SourceType.OBJECT_ARRAY) {
                return Optional.empty();
            }
            return Optional.of(new SourceList(
                    moduleConfigurationVariableService,
                    moduleConfigurationSettingService,
                    moduleConfigurationService,
                    executionContextService,
                    contextSourceService,
                    containerService,
                    moduleDefinitionService,
                    moduleDefinitionTypeService,
                    executionContextToolService,
                    sourceFilterService,
                    processService,
                    shapeService,
                    moduleConfiguration,
                    executionContext,
                    contextSource,
                    languageService
            ));
        }
        return Optional.empty();
    }

    @Override
    public Optional<ISourceManaged> getSourceManaged(int id) {
        List<IContextSourceBean> sources = getSources();
        if (id >= 0 && sources.size() > id) {
            IContextSourceBean contextSource = sources.get(id);
            if (contextSource.getSourceType() != SourceType.MULTIPART && contextSource.getSourceType() != SourceType.OBJECT_ARRAY) {
                return Optional.of(new Source(
                        moduleConfigurationVariableService,
                        moduleConfigurationSettingService,
                        moduleConfigurationService,
                        executionContextService,
                        contextSourceService,
                        containerService,
                        moduleDefinitionService,
                        moduleDefinitionTypeService,
                        executionContextToolService,
                        sourceFilterService,
                        processService,
                        shapeService,
                        moduleConfiguration,
                        executionContext,
                        contextSource,
                        languageService
                ));
            }
            // Reached for MULTIPART and OBJECT_ARRAY entries, which must be opened as a list
            // instead.
            return Optional.empty();

        }
        // Out-of-range ids give empty here too, matching getSource and getSourceListManaged rather
        // than the throwing update and remove methods.
        return Optional.empty();
    }



}
