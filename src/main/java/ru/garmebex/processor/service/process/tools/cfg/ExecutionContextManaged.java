/*
 * Adds write access to the read-only execution context view it extends. Setters and list edits go
 * through update, which edits a copy of the bean, stores it through executionContextService and
 * replaces the held executionContext with the stored result. Child execution contexts and managed
 * configurations are kept in the bean as ordered lists of ids. The get methods wrap the bean found
 * for an id in a new ExecutionContextN, ConfigurationN or ConfigurationManaged, and the insert,
 * update and remove methods rebuild the id list by position. Every source call is handed unchanged
 * to the sourceList set up by the parent class.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IConfigurationManaged;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.IExecutionContextManaged;
import ru.garmebex.api.dto.ISourceListManaged;
import ru.garmebex.api.dto.ISourceManaged;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;

public class ExecutionContextManaged extends ExecutionContextN implements IExecutionContextManaged {

    /**
     * passes every dependency unchanged to ExecutionContextN, so the configuration lookup and
     * source list built there serve this class too
     */
    public ExecutionContextManaged(ModuleConfigurationVariableService moduleConfigurationVariableService,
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
                                   LanguageExtTools languageService) {
        super(moduleConfigurationVariableService,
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
                languageService);
    }

    // applies the change to a copy in the system environment, saves it and reports the update
    private void update(Consumer<IExecutionContextBean> consumer) {
        executionContextToolService.executeInSystemEnvironment(() -> {
            // the held bean is never edited directly; the consumer works on a copy, and only the
            // saved result becomes the new executionContext
            final IExecutionContextBean copy = executionContext.getCopyForChange();
            consumer.accept(copy);
            // the returned bean replaces the field, so later getters, counts and range checks read
            // the stored state rather than the edited copy
            executionContext = executionContextService.update(copy, false);
            // the message text is the configuration name and this context's name joined by a dot,
            // e.g. configuration cfg and context main give cfg.main; getName reads the field
            // reassigned just above, so a rename reports the new name
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_EXECUTION_CONTEXT_UPDATE, String.format("%s.%s", moduleConfiguration.getName(), getName()));
        });
    }

    @Override
    public void setName(String name) {
        // the name is passed on as given, null included; only setType replaces null
        update(ec -> ec.setName(name));
    }

    @Override
    public void setType(String type) {
        // a null type is stored as an empty string, so getType returns an empty string and not
        // null after this call
        update(ec -> ec.setType(type != null ? type : ""));
    }

    @Override
    public void setMaxWorkInterval(int maxWorkInterval) {
        // accepted values are -1 and any positive number: -1 and 5 pass, while 0 and -2 throw
        // ArgumentException before anything is saved
        if (maxWorkInterval >= -1 && maxWorkInterval != 0) {
            update(ec -> ec.setMaxWorkInterval(maxWorkInterval));
        } else
            throw new ArgumentException("maxWorkInterval");
    }

    @Override
    public void setEnable(boolean enable) {
        update(ec -> ec.setEnable(enable));
    }

    @Override
    public int countExecutionContexts() {
        // counts the child ids in the currently held bean, which is the last saved state
        return executionContext.getExecutionContextList().size();
    }

    @Override
    public Optional<IExecutionContext> getExecutionContext(int id) {
        final List<Long> executionContexts = executionContext.getExecutionContextList();
        // valid ids run from 0 to count-1 and anything outside gives an empty Optional; an id in
        // range whose stored context cannot be found throws NotFindException instead; the module
        // configuration slot is null, so the child looks up its own configuration by its bean's
        // configuration id
        return id >= 0 && executionContexts.size() > id
                ? Optional.of(new ExecutionContextN(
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
                null,
                executionContextService.findOne(executionContexts.get(id)).orElseThrow(() -> new NotFindException("ExecutionContext")),
                languageService
        ))
                : Optional.empty();
    }

    @Override
    public void insertExecutionContext(int id, IExecutionContext executionContext) {
        // insert also accepts id equal to the count, which appends: with 3 children, ids 0 to 3
        // pass and 4 throws ArgumentException; a valid id shifts the child at that position and
        // all later ones one place right
        if (id >= 0 && countExecutionContexts() >= id)
            update(ec -> {
                // the id list is copied into a new ArrayList, edited there and set back whole, so
                // the copy bean's existing list object is not changed in place
                final List<Long> executionContextIds = new ArrayList<>(ec.getExecutionContextList());
                // the argument must be an ExecutionContextN or a subclass, because its stored bean
                // id is read through that class; only the id is kept in the list
                executionContextIds.add(id, ((ExecutionContextN) executionContext).getExecutionContext().getId());
                ec.setExecutionContextList(executionContextIds);
            });
        else
            throw new ArgumentException("id");
    }

    @Override
    public void updateExecutionContext(int id, IExecutionContext executionContext) {
        // update needs an existing position, 0 to count-1; set replaces the id there without
        // moving any other entry
        if (id >= 0 && countExecutionContexts() > id)
            update(ec -> {
                final List<Long> executionContextIds = new ArrayList<>(ec.getExecutionContextList());
                executionContextIds.set(id, ((ExecutionContextN) executionContext).getExecutionContext().getId());
                ec.setExecutionContextList(executionContextIds);
            });
        else
            throw new ArgumentException("id");
    }

    @Override
    public void removeExecutionContext(int id) {
        // same range rule as update; id equal to the count is rejected here although insert
        // accepts it
        if (id >= 0 && countExecutionContexts() > id)
            update(ec -> {
                final List<Long> executionContextIds = new ArrayList<>(ec.getExecutionContextList());
                // id is an int, so this removes by position rather than by matching a Long value,
                // and later ids move one place left
                executionContextIds.remove(id);
                ec.setExecutionContextList(executionContextIds);
            });
        else
            throw new ArgumentException("id");
    }

    @Override
    public int countManagedConfigurations() {
        // counts the managed configuration ids in the currently held bean
        return executionContext.getManagedConfigurationList().size();
    }

    @Override
    public Optional<IConfiguration> getManagedConfiguration(int id) {
        final List<Long> configurations = executionContext.getManagedConfigurationList();
        // same range and NotFindException rules as getExecutionContext; the found configuration
        // bean is wrapped with null in the execution-context slot
        return id >= 0 && configurations.size() > id
                ? Optional.of(new ConfigurationN(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                sourceFilterService,
                executionContextToolService,
                processService,
                shapeService,
                moduleConfigurationService.findOne(configurations.get(id)).orElseThrow(() -> new NotFindException("ModuleConfiguration")),
                null,
                languageService
        ))
                : Optional.empty();
    }

    @Override
    public Optional<IConfigurationManaged> getManagedConfigurationManaged(int id) {
        final List<Long> configurations = executionContext.getManagedConfigurationList();
        // differs from getManagedConfiguration only in returning the writable ConfigurationManaged
        // wrapper over the same stored configuration
        return id >= 0 && configurations.size() > id
                ? Optional.of(new ConfigurationManaged(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                sourceFilterService,
                executionContextToolService,
                processService,
                shapeService,
                moduleConfigurationService.findOne(configurations.get(id)).orElseThrow(() -> new NotFindException("ModuleConfiguration")),
                null,
                languageService
        ))
                : Optional.empty();
    }

    @Override
    public void insertManagedConfiguration(int id, IConfiguration configuration) {
        // accepts ids 0 to count inclusive, so id equal to the count appends at the end
        if (id >= 0 && countManagedConfigurations() >= id)
            update(ec -> {
                final List<Long> configurationIds = new ArrayList<>(ec.getManagedConfigurationList());
                // the argument must be a ConfigurationN or a subclass, since the stored module
                // configuration id is read through that class
                configurationIds.add(id, ((ConfigurationN) configuration).getModuleConfiguration().getId());
                ec.setManagedConfigurationList(configurationIds);
            });
        else
            throw new ArgumentException("id");
    }

    @Override
    public void updateManagedConfiguration(int id, IConfiguration configuration) {
        // requires an existing position, 0 to count-1; the id there is overwritten in place
        if (id >= 0 && countManagedConfigurations() > id)
            update(ec -> {
                final List<Long> configurationIds = new ArrayList<>(ec.getManagedConfigurationList());
                configurationIds.set(id, ((ConfigurationN) configuration).getModuleConfiguration().getId());
                ec.setManagedConfigurationList(configurationIds);
            });
        else
            throw new ArgumentException("id");
    }

    @Override
    public void removeManagedConfiguration(int id) {
        if (id >= 0 && countManagedConfigurations() > id)
            update(ec -> {
                final List<Long> configurationIds = new ArrayList<>(ec.getManagedConfigurationList());
                // removes by position, not by value, shifting later configuration ids one place
                // left
                configurationIds.remove(id);
                ec.setManagedConfigurationList(configurationIds);
            });
        else
            throw new ArgumentException("id");
    }

    @Override
    public ISourceManaged createSource(IConfiguration configuration, SourceGetType getType, int countLast, boolean eventDriven) {
        // every createSource overload hands its arguments straight to sourceList; the overloads
        // differ only in the type of value passed on
        return sourceList.createSource(configuration, getType, countLast, eventDriven);
    }

    @Override
    public ISourceManaged createSource(IExecutionContext executionContext, SourceGetType getType, int countLast, boolean eventDriven) {
        return sourceList.createSource(executionContext, getType, countLast, eventDriven);
    }

    @Override
    public ISourceManaged createSource(String value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Byte value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Short value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Integer value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Long value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Float value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Double value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(BigInteger value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(BigDecimal value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(byte[] value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(Boolean value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(ObjectArray value) {
        return sourceList.createSource(value);
    }

    @Override
    public ISourceManaged createSource(ObjectArray value, List<String> fields) {
        return sourceList.createSource(value, fields);
    }

    @Override
    public ISourceManaged createSource() {
        return sourceList.createSource();
    }

    @Override
    public ISourceManaged updateSource(int id, IConfiguration configuration, SourceGetType getType, int countLast, boolean eventDriven) {
        // every updateSource overload likewise passes the position and the new value or reference
        // to sourceList unchanged
        return sourceList.updateSource(id, configuration, getType, countLast, eventDriven);
    }

    @Override
    public ISourceManaged updateSource(int id, IExecutionContext executionContext, SourceGetType getType, int countLast, boolean eventDriven) {
        return sourceList.updateSource(id, executionContext, getType, countLast, eventDriven);
    }

    @Override
    public ISourceManaged updateSource(int id, String value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Byte value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Short value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Integer value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Long value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Float value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Double value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, BigInteger value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, BigDecimal value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, byte[] value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, Boolean value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, ObjectArray value) {
        return sourceList.updateSource(id, value);
    }

    @Override
    public ISourceManaged updateSource(int id, ObjectArray value, List<String> fields) {
        return sourceList.updateSource(id, value, fields);
    }

    @Override
    public Optional<ISourceManaged> getSourceManaged(int id) {
        // lookup and removal of single sources are also handled wholly by sourceList
        return sourceList.getSourceManaged(id);
    }

    @Override
    public void removeSource(int id) {
        sourceList.removeSource(id);
    }

    @Override
    public Optional<ISourceListManaged> getSourceListManaged(int id) {
        return sourceList.getSourceListManaged(id);
    }
}
