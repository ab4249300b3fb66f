/*
 * Serves a module's view of its configuration while one command runs. init keeps the command's
 * execution context and thread, the work directory and the module definition, and builds a
 * ConfigurationManaged over the command's configuration. Most getters and every setVariable then
 * delegate to that object, so init has to run first or those calls hit a null field. Each variable
 * write or removal also stamps the key with the current time in the lastChangeVariables map, which
 * isVariableChanged compares against the stored last-change time. Log calls go through LoggerUtils
 * tagged with thread, module configuration and context, and getInfo answers a few fixed keys from
 * the command configuration.
 */
package ru.garmebex.processor.service.process.tools;

import java.io.File;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.api.dto.IContainer;
import ru.garmebex.api.dto.IContainerManaged;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.IModule;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.tools.FileTool;
import ru.garmebex.processor.dto.Value;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.LoggerUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.cfg.ConfigurationManaged;

public class ConfigurationToolServiceImpl implements ConfigurationToolService {

    private final LoggerObj logger = new LoggerObj(this.getClass());

    private final ModuleConfigurationVariableService moduleConfigurationVariableService;

    private final ModuleConfigurationSettingService moduleConfigurationSettingService;

    private final ModuleConfigurationService moduleConfigurationService;

    private final ModuleDefinitionExtTools moduleDefinitionService;

    private final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;

    private final ExecutionContextService executionContextService;

    private final ContextSourceService contextSourceService;

    private final ApplicationExtTools applicationService;

    private final ContainerService containerService;

    private final SourceFilterService sourceFilterService;

    private final ProcessService processService;

    private final ShapeExtTools shapeService;

    private final LanguageExtTools languageService;

    /**
     * Maps a variable key to the millisecond time of its last known change. It is passed in rather
     * than created here, so its contents are whatever the supplier shares with this instance.
     */
    private final Map<String, Long> lastChangeVariables;

    private ExecutionContextToolService executionContextTool;

    private String workDirectory;

    private IModuleDefinitionBean moduleDefinition;

    /**
     * Null until init runs, and replaced by a fresh instance on each init call.
     */
    private ConfigurationManaged configurationManaged;

    private ICommandBean command;

    private IExecutionThreadBean executionThread;

    private IExecutionContextBean executionContextBean;

    public ConfigurationToolServiceImpl(ModuleConfigurationVariableService moduleConfigurationVariableService,
                                        ModuleConfigurationSettingService moduleConfigurationSettingService,
                                        ModuleConfigurationService moduleConfigurationService,
                                        ModuleDefinitionExtTools moduleDefinitionService,
                                        ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
                                        ExecutionContextService executionContextService,
                                        ContextSourceService contextSourceService,
                                        ApplicationExtTools applicationService,
                                        ContainerService containerService,
                                        SourceFilterService sourceFilterService,
                                        ProcessService processService,
                                        Map<String, Long> lastChangeVariables,
                                        ShapeExtTools shapeService,
                                        LanguageExtTools languageService) {
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.applicationService = applicationService;
        this.containerService = containerService;
        this.sourceFilterService = sourceFilterService;
        this.processService = processService;
        this.lastChangeVariables = lastChangeVariables;
        this.shapeService = shapeService;
        this.languageService = languageService;
    }

    public void init(ExecutionContextToolService executionContextTool,
                     IProcessBean process,
                     ICommandBean command,
                     String workDirectory,
                     IModuleDefinitionBean moduleDefinition) {
        // process is only validated here and is not stored or passed on.
        ValidateUtils.checkObject(process, "process");
        this.command = command;
        // Reads the execution context and thread from the command, so a null command throws
        // NullPointerException at this point.
        this.executionContextBean = command.getExecutionContext();
        this.executionThread = command.getExecutionThread();
        this.workDirectory = workDirectory;
        this.moduleDefinition = moduleDefinition;
        this.executionContextTool = executionContextTool;
        this.configurationManaged = new ConfigurationManaged(moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                sourceFilterService,
                executionContextTool,
                processService,
                shapeService,
                command.getConfiguration(),
                moduleDefinition,
                languageService);
    }

    @Override
    public void update() {

    }

    @Override
    public void clean() {
    }

    @Override
    public String getName() {
        return configurationManaged.getName();
    }

    @Override
    public String getDescription() {
        return configurationManaged.getDescription();
    }

    @Override
    public Map<String, IValue> getAllSettings() {
        return configurationManaged.getAllSettings();
    }

    @Override
    public Optional<IValue> getSetting(String key) {
        return configurationManaged.getSetting(key);
    }

    @Override
    public Map<String, IValue> getAllVariables() {
        return configurationManaged.getAllVariables();
    }

    @Override
    public Optional<IValue> getVariable(String key) throws MainException {
        return configurationManaged.getVariable(key);
    }

    @Override
    public void setVariable(String key, String value) {
        configurationManaged.setVariable(key, value);
        // The key is stamped after the write is delegated. A later isVariableChanged then holds a
        // cached time at or after this write and reports a change only when the stored last-change
        // time is newer. Every setVariable overload below repeats these same two steps.
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Byte value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Short value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Integer value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Long value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Float value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Double value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, BigInteger value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, BigDecimal value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, byte[] value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, Boolean value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public void setVariable(String key, ObjectArray value) {
        configurationManaged.setVariable(key, value);
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public boolean isVariableChanged(String key) throws MainException {
        // Modules that do not use variables never report a change, and neither storage nor the
        // cache is consulted.
        if (!moduleDefinition.getUseVariables())
            return false;

        // The raw double cast views the returned value as a variable bean so its id can be read.
        // This works only when configurationManaged hands back such a bean; any other type fails
        // with ClassCastException inside the map call below.
        Optional<IModuleConfigurationVariableBean> one = (Optional<IModuleConfigurationVariableBean>) (Optional) configurationManaged.getVariable(key);
        // lastChange stays null when the variable is absent or the service has no last-change time
        // for its id.
        Long lastChange = one.map(v -> moduleConfigurationVariableService.getLastChange(v.getId())).orElse(null);
        Long lastChangeCache = lastChangeVariables.get(key);
        // Absent variables always give false. Otherwise a change is reported when exactly one of
        // the two times is null, or when both are set and the cached one is earlier. For example,
        // cache 1000 and stored 1500 gives true; cache null and stored 1200 gives true; equal
        // times give false.
        boolean result = one.isPresent() && (((lastChange == null && lastChangeCache != null) || (lastChange != null && lastChangeCache == null)) || ((lastChange != null && lastChangeCache != null) && lastChangeCache < lastChange));
        if (result) {
            // The cache takes the stored time, so the same change is reported only once. After
            // cache 1000 and stored 1500 the cache becomes 1500, and the next call compares 1500 <
            // 1500 and returns false. A null stored time is cached as null, and the following call
            // then sees both times null.
            lastChangeVariables.put(key, lastChange);
        }
        return result;
    }

    @Override
    public void removeVariable(String key) throws MainException {
        configurationManaged.removeVariable(key);
        // Once removed the variable is absent, so isVariableChanged returns false for this key
        // regardless of the stamp written here.
        lastChangeVariables.put(key, System.currentTimeMillis());
    }

    @Override
    public FileTool getHomeFolder() {
        return moduleDefinitionService.getFileTool(moduleDefinition);
    }

    @Override
    public String getWorkDirectory() {
        // Modules without storage get null rather than a path, and no directory is created for
        // them.
        if (!moduleDefinition.getUseStorage()) {
            return null;
        }

        // Creates the directory and any missing parents on every call. mkdirs also returns false
        // when the directory already exists, and the path is returned either way.
        new File(workDirectory).mkdirs();
        return workDirectory;
    }

    @Override
    public int countExecutionContexts() {
        return configurationManaged.countExecutionContexts();
    }

    @Override
    public Optional<IExecutionContext> getExecutionContext(int id) {
        // The managed context is only widened to the public IExecutionContext type; an empty
        // optional stays empty.
        return configurationManaged.getExecutionContext(id).map(ec -> (IExecutionContext) ec);
    }

    @Override
    public IModule getModule() {
        return configurationManaged.getModule();
    }

    @Override
    public long getBufferSize() {
        return configurationManaged.getBufferSize();
    }

    @Override
    public long getThreadBufferSize() {
        return configurationManaged.getThreadBufferSize();
    }

    @Override
    public boolean isEnable() {
        return configurationManaged.isEnable();
    }

    @Override
    public IContainerManaged getContainer() {
        return configurationManaged.getContainer();
    }

    @Override
    public boolean isActive() {
        return configurationManaged.isActive();
    }

    @Override
    public void loggerTrace(String text) {
        // Each log line is tagged with the thread and execution context captured in init and with
        // the module configuration currently held by configurationManaged. The other logger
        // methods below follow the same pattern.
        LoggerUtils.loggerTrace(executionThread, configurationManaged.getModuleConfiguration(), executionContextBean, text);
    }

    @Override
    public void loggerDebug(String text) {
        LoggerUtils.loggerDebug(executionThread, configurationManaged.getModuleConfiguration(), executionContextBean, text);
    }

    @Override
    public void loggerInfo(String text) {
        LoggerUtils.loggerInfo(executionThread, configurationManaged.getModuleConfiguration(), executionContextBean, text);
    }

    @Override
    public void loggerWarn(String text) {
        LoggerUtils.loggerWarn(executionThread, configurationManaged.getModuleConfiguration(), executionContextBean, text);
    }

    @Override
    public void loggerError(String text) {
        LoggerUtils.loggerError(executionThread, configurationManaged.getModuleConfiguration(), executionContextBean, text);
    }

    @Override
    public Optional<IValue> getInfo(String key) {
        Optional<IValue> result = Optional.empty();
        // A null or blank key yields an empty result before any lookup is made.
        if (key == null || key.isBlank())
            return result;

        // The key is trimmed first, so " app " matches the app case. Any key outside the cases
        // below falls through the switch and returns empty.
        key = key.trim();
        switch (key) {
            case "app":
                // Gives empty when the configuration has no application id or the lookup finds
                // nothing. Otherwise the result is the STRING path built by genPath for that
                // application.
                result = command.getConfiguration().getApplicationId() != null ? applicationService.findOneI(command.getConfiguration().getApplicationId()).map(a -> new Value(ValueType.STRING, applicationService.genPath(a))) : Optional.empty();
                break;
            case "shape":
                // The single shape found for the configuration is wrapped in a one-element
                // ObjectArray, so callers always receive an array type.
                result = shapeService.find(command.getConfiguration()).map(o -> new Value(ValueType.OBJECT_ARRAY, new ObjectArray(new ObjectElement[]{o})));
                break;
            case "decorationShapes":
                // The container is looked up by the configuration's container id. An unknown id
                // gives empty, and a found container gives all of its decoration shapes as one
                // OBJECT_ARRAY value.
                result = containerService.findOne(command.getConfiguration().getContainerId()).map(c -> new Value(ValueType.OBJECT_ARRAY, shapeService.getAllDecorationShapes(c)));
                break;
            case "threadId":
                // threadId is always present, holding the thread id captured from the command in
                // init.
                result = Optional.of(new Value(ValueType.LONG, executionThread.getId()));
                break;
            case "nickName":
                String nickName = applicationService.getNickName();
                // A null nick name gives an empty result instead of a STRING value holding null.
                result = nickName != null ? Optional.of(new Value(ValueType.STRING, nickName)) : Optional.empty();
                break;
        }
        return result;
    }

    @Override
    public IContainer getContainerSimple() {
        return configurationManaged.getContainerSimple();
    }

    @Override
    public ObjectElement getShape() {
        return configurationManaged.getShape();
    }

}
