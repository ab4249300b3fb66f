/*
 * Exposes one module configuration for reading and changing: its name, buffer sizes, enable flag,
 * settings, variables, execution contexts, container and work directory. Reads go straight to the
 * services, keyed by the moduleConfiguration bean inherited from ConfigurationN. Every write in
 * this class runs inside executionContextToolService.executeInSystemEnvironment and then records a
 * message of a configuration-control MessageType, carrying the configuration name and, where
 * relevant, the key or context name. Changes to the bean itself go through update, which saves an
 * edited copy and swaps in the stored result, so later getters on this object see the new state.
 * Variable access depends on the module definition's useVariables flag, the work directory depends
 * on useStorage, and execution contexts are addressed by their position in the list
 * executionContextService.find returns.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import ru.garmebex.api.dto.IConfigurationManaged;
import ru.garmebex.api.dto.IContainerManaged;
import ru.garmebex.api.dto.IExecutionContextManaged;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.AccessDeniedException;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.StringUtils;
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

/**
 * Adds mutating operations to the read-only ConfigurationN view; the inherited moduleConfiguration
 * field is reassigned here whenever the bean is updated.
 */
public class ConfigurationManaged extends ConfigurationN implements IConfigurationManaged {

    public ConfigurationManaged(ModuleConfigurationVariableService moduleConfigurationVariableService, ModuleConfigurationSettingService moduleConfigurationSettingService, ModuleConfigurationService moduleConfigurationService, ExecutionContextService executionContextService, ContextSourceService contextSourceService, ContainerService containerService, ModuleDefinitionExtTools moduleDefinitionService, ModuleDefinitionTypeExtTools moduleDefinitionTypeService, SourceFilterService sourceFilterService, ExecutionContextToolService executionContextToolService, ProcessService processService, ShapeExtTools shapeService, IModuleConfigurationBean moduleConfiguration, IModuleDefinitionBean moduleDefinition, LanguageExtTools languageService) {
        super(moduleConfigurationVariableService, moduleConfigurationSettingService, moduleConfigurationService, executionContextService, contextSourceService, containerService, moduleDefinitionService, moduleDefinitionTypeService, sourceFilterService, executionContextToolService, processService, shapeService, moduleConfiguration, moduleDefinition, languageService);
    }

    /**
     * Edits a copy from getCopyForChange rather than the held bean, saves it through
     * moduleConfigurationService.update and keeps the returned bean. The message is added after
     * that assignment, so getName yields the new name when the consumer renamed the configuration.
     * If the consumer or the save throws, the assignment is skipped and the held bean is left as
     * it was.
     */
    private void update(Consumer<IModuleConfigurationBean> consumer) {
        executionContextToolService.executeInSystemEnvironment(() -> {
            IModuleConfigurationBean copy = moduleConfiguration.getCopyForChange();
            consumer.accept(copy);
            moduleConfiguration = moduleConfigurationService.update(copy);
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_CONFIGURATION_UPDATE, getName());
        });
    }

    @Override
    public void setName(String name) {
        update(c -> c.setName(name));
    }


    /**
     * Values of a type that ValueUtils.getValueTypeSimple recognises pass through unchanged, and
     * any other object is replaced by its toString text. A null value throws NullPointerException
     * from requireNonNull. In this class it is applied to variables only; settings are passed on
     * as given.
     */
    private Object convertInput(Object value) {
        Objects.requireNonNull(value);
        ValueType valueTypeSimple = ValueUtils.getValueTypeSimple(value);
        if (valueTypeSimple == null) {
            value = value.toString();
        }
        return value;
    }


    @Override
    public Map<String, IValue> getAllSettings() {
        // The setting beans themselves become the map values as IValue. Collectors.toMap throws
        // IllegalStateException if two settings share a name, and an empty result gives an empty
        // map.
        return moduleConfigurationSettingService.find(moduleConfiguration)
                .stream()
                .collect(Collectors.toMap(IModuleConfigurationSettingBean::getName, s -> s));
    }

    @Override
    public Optional<IValue> getSetting(String key) {
        // A blank key is rejected with ArgumentException before the setting service is queried.
        if (StringUtils.isBlank(key)) {
            throw new ArgumentException("key");
        }
        // The identity map only widens Optional of the setting bean to Optional of IValue.
        return moduleConfigurationSettingService.findOne(moduleConfiguration, key).map(mcs -> mcs);
    }

    /**
     * All setSetting overloads delegate here. The key and value checks report ArgumentException
     * naming the bad argument, before Map.of could reject a null with NullPointerException. The
     * value goes to changeValues as a single-entry map without convertInput.
     */
    private void setSettingObject(String key, Object value) {
        if (StringUtils.isBlank(key)) {
            throw new ArgumentException("key");
        }
        if (value == null) {
            throw new ArgumentException("value");
        }
        executionContextToolService.executeInSystemEnvironment(() -> {
            moduleConfigurationSettingService.changeValues(moduleConfiguration, Map.of(key, value), true);
            // The message text is the configuration name and the key separated by a space, for
            // example "main timeout".
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_CONFIGURATION_SETTING_UPDATE, String.format("%s %s", getName(), key));
        });
    }

    /**
     * Each typed overload only limits what callers may pass; all of them reach setSettingObject
     * with the value unchanged.
     */
    @Override
    public void setSetting(String key, String value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Byte value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Short value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Integer value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Long value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Float value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Double value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, BigInteger value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, BigDecimal value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, byte[] value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, Boolean value) {
        setSettingObject(key, value);
    }

    @Override
    public void setSetting(String key, ObjectArray value) {
        setSettingObject(key, value);
    }

    @Override
    public Map<String, IValue> getAllVariables() {
        // With variables disabled for the module, a new empty HashMap is returned and the variable
        // service is never queried.
        if(!moduleDefinition.getUseVariables()){
            return new HashMap<>();
        }
        // The variable beans become the map values. A duplicate name makes Collectors.toMap throw
        // IllegalStateException.
        return moduleConfigurationVariableService.find(moduleConfiguration)
                .stream()
                .collect(Collectors.toMap(IModuleConfigurationVariableBean::getName, s -> s));
    }

    @Override
    public Optional<IValue> getVariable(String key) {
        if (StringUtils.isBlank(key)) {
            throw new ArgumentException("key");
        }
        // The key is validated first. Reading with variables disabled yields empty rather than
        // AccessDeniedException, unlike setVariableObject and removeVariable.
        if(!moduleDefinition.getUseVariables()){
            return Optional.empty();
        }
        return moduleConfigurationVariableService.findOne(moduleConfiguration, key).map(mcv -> mcv);
    }

    /**
     * The checks run in a fixed order: key, then value, then the useVariables flag. With variables
     * disabled, a null value therefore still reports ArgumentException("value") and not
     * AccessDeniedException.
     */
    private void setVariableObject(String key, Object value) {
        if (StringUtils.isBlank(key)) {
            throw new ArgumentException("key");
        }
        if (value == null) {
            throw new ArgumentException("value");
        }
        if (!moduleDefinition.getUseVariables()) {
            throw new AccessDeniedException();
        }
        executionContextToolService.executeInSystemEnvironment(() -> {
            // convertInput runs inside the system-environment call; the value is already known to
            // be non-null, so its requireNonNull cannot fire here.
            moduleConfigurationVariableService.createOrChange(moduleConfiguration, Map.of(key, convertInput(value)));
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_CONFIGURATION_VARIABLE_UPDATE, String.format("%s %s", getName(), key));
        });
    }

    /**
     * Each typed overload reaches setVariableObject, where any value of a type getValueTypeSimple
     * does not recognise is stored as its text.
     */
    @Override
    public void setVariable(String key, String value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Byte value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Short value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Integer value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Long value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Float value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Double value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, BigInteger value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, BigDecimal value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, byte[] value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, ObjectArray value) {
        setVariableObject(key, value);
    }

    @Override
    public void setVariable(String key, Boolean value) {
        setVariableObject(key, value);
    }

    @Override
    public void removeVariable(String key) {
        if (StringUtils.isBlank(key)) {
            throw new ArgumentException("key");
        }
        if (!moduleDefinition.getUseVariables()) {
            throw new AccessDeniedException();
        }
        // The lookup runs outside the system environment, and only a key that currently exists is
        // removed and logged. Removing a missing key does nothing and adds no message.
        moduleConfigurationVariableService.findOne(moduleConfiguration, key).ifPresent(mvc -> executionContextToolService.executeInSystemEnvironment(() -> {
            moduleConfigurationVariableService.remove(moduleConfiguration, List.of(key));
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_CONFIGURATION_VARIABLE_REMOVE, String.format("%s %s", getName(), key));
        }));
    }

    @Override
    public void setBufferSize(long bufferSize) {
        // Zero and negative sizes are rejected; 1 is the smallest value accepted.
        if (bufferSize < 1) {
            throw new ArgumentException("bufferSize");
        }
        update(c -> c.setBufferSize(bufferSize));
    }

    @Override
    public void setThreadBufferSize(long threadBufferSize) {
        // Same rule as setBufferSize: 1 or more, checked before update touches the bean.
        if (threadBufferSize < 1) {
            throw new ArgumentException("threadBufferSize");
        }
        update(c -> c.setThreadBufferSize(threadBufferSize));
    }

    @Override
    public void setEnable(boolean enable) {
        update(c -> c.setEnable(enable));
    }

    @Override
    public int countExecutionContexts() {
        // Loads the full context list on every call just to count it.
        return executionContextService.find(moduleConfiguration).size();
    }

    @Override
    public Optional<IExecutionContextManaged> getExecutionContext(int id) {
        // The id is a zero-based position in this list, not a stored identifier. With three
        // contexts, ids 0 to 2 return a wrapper and -1 or 3 return empty. Each call builds a new
        // ExecutionContextManaged around the current bean.
        List<IExecutionContextBean> executionContexts = executionContextService.find(moduleConfiguration);
        if (id >= 0 && executionContexts.size() > id) {
            return Optional.of(new ExecutionContextManaged(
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
                    getModuleConfiguration(),
                    executionContexts.get(id),
                    languageService)
            );
        }
        return Optional.empty();
    }

    @Override
    public IExecutionContextManaged createExecutionContext(String name, String type, int maxWorkInterval) {
        // A one-element array lets the lambda pass the new wrapper out, because a lambda cannot
        // assign a local variable.
        ExecutionContextManaged[] arr = new ExecutionContextManaged[1];
        executionContextToolService.executeInSystemEnvironment(() -> {
            // Only name, type and maxWorkInterval are supplied; every other creation argument is
            // null.
            IExecutionContextBean executionContextBean = executionContextService.create(moduleConfiguration, name, type, null, null, null, maxWorkInterval, null, null, null, null);
            // The context is named in the message as "configuration.context".
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_EXECUTION_CONTEXT_CREATE, String.format("%s.%s", getName(), executionContextBean.getName()));
            arr[0] = new ExecutionContextManaged(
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
                    getModuleConfiguration(),
                    executionContextBean,
                    languageService
            );
        });
        // arr[0] is still null unless the lambda above ran.
        return arr[0];
    }

    @Override
    public IExecutionContextManaged updateExecutionContext(int id, String name, String type, int maxWorkInterval) {
        // The list is loaded before entering the system environment, so id is resolved against
        // this snapshot.
        List<IExecutionContextBean> executionContexts = executionContextService.find(moduleConfiguration);
        if (id >= 0 && executionContexts.size() > id) {
            ExecutionContextManaged[] arr = new ExecutionContextManaged[1];
            executionContextToolService.executeInSystemEnvironment(() -> {
                // The copy is edited and saved, and ec is then rebound to the bean the service
                // returns, so the message and the wrapper use the stored version.
                IExecutionContextBean ec = executionContexts.get(id).getCopyForChange();
                ec.setName(name);
                ec.setType(type);
                ec.setMaxWorkInterval(maxWorkInterval);
                ec = executionContextService.update(ec, true);
                executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_EXECUTION_CONTEXT_UPDATE, String.format("%s.%s", getName(), ec.getName()));
                arr[0] = new ExecutionContextManaged(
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
                        getModuleConfiguration(),
                        ec,
                        languageService
                );
            });
            return arr[0];
        }
        // Unlike getExecutionContext, an out-of-range id throws ArgumentException instead of
        // returning empty.
        throw new ArgumentException("id");
    }

    @Override
    public void removeExecutionContext(int id) {
        List<IExecutionContextBean> executionContexts = executionContextService.find(moduleConfiguration);
        if (id >= 0 && executionContexts.size() > id) {
            executionContextToolService.executeInSystemEnvironment(() -> {
                // The bean is taken from the snapshot loaded before entering the system
                // environment.
                IExecutionContextBean ec = executionContexts.get(id);
                executionContextService.remove(ec);
                // The name is read from the local bean after removal, so the message still names
                // the removed context.
                executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_EXECUTION_CONTEXT_REMOVE, String.format("%s.%s", getName(), ec.getName()));
            });
        } else {
            throw new ArgumentException("id");
        }
    }

    @Override
    public IContainerManaged getContainer() {
        // A missing container throws NotFindException, and checkAccess runs before any wrapper is
        // built. getContainerSimple in ConfigurationN performs no such check.
        IContainerBean containerBean = containerService.findOne(moduleConfiguration.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
        executionContextToolService.checkAccess(containerBean);
        return new ContainerManaged(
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
                containerBean,
                languageService
        );
    }

    @Override
    public String getWorkDirectory() {
        // Returns null, without asking the service, when the module does not use storage.
        if(!moduleDefinition.getUseStorage()) {
            return null;
        }
        String workDirectory = moduleConfigurationService.getWorkDirectory(moduleConfiguration);
        // Creates the directory and any missing parents, so callers get a path they can write to
        // straight away; an existing directory is left as it is.
        new File(workDirectory).mkdirs();
        return workDirectory;
    }
}
