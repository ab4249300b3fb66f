/*
 * Keeps one ProcessDynamic per module configuration id in a concurrent map and routes process
 * creation, state queries, command execution and removal to the entry for that id. Creation builds
 * a ProcessDynamicImpl from the injected services, initialises it with the process bean and only
 * then registers it. The execute and getState methods look the entry up and throw MainException
 * when it is absent. The remove method takes the entry out of the map before destroying it, and
 * onShutdown destroys and clears every entry; creation refuses an id that already has an entry.
 */
package ru.garmebex.processor.service.process;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.enumeration.ProcessState;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.command.ProcessActionMessageService;
import ru.garmebex.processor.service.command.ProcessActionService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

/**
 * Apart from the logger, none of the injected services is used by this class directly; every one
 * of them is handed on to each ProcessDynamicImpl it creates.
 */
public class ProcessDynamicServiceImpl implements ProcessDynamicService {
    private final LoggerObj logger = new LoggerObj(getClass());
    private final ModuleDefinitionExtTools moduleDefinitionService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
    private final ProcessActionService processActionService;
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;
    private final ProcessActionMessageService processActionMessageService;
    private final CommandService commandService;
    private final ContextSourceService contextSourceService;
    private final ProcessService processService;
    private final ExecutionContextService executionContextService;
    private final ExecutionThreadService executionThreadService;
    private final ApplicationExtTools applicationService;
    private final ContainerService containerService;
    private final SourceFilterService sourceFilterService;
    private final ShapeExtTools shapeService;
    private final ClassLoader mainClassLoader;
    private final LanguageExtTools languageService;

    public ProcessDynamicServiceImpl(ModuleDefinitionExtTools moduleDefinitionService,
                                     ModuleConfigurationService moduleConfigurationService,
                                     ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
                                     ProcessActionService processActionService,
                                     ModuleConfigurationVariableService moduleConfigurationVariableService,
                                     ModuleConfigurationSettingService moduleConfigurationSettingService,
                                     ProcessActionMessageService processActionMessageService,
                                     CommandService commandService, ContextSourceService contextSourceService,
                                     ProcessService processService, ExecutionContextService executionContextService,
                                     ExecutionThreadService executionThreadService,
                                     ApplicationExtTools applicationService,
                                     ContainerService containerService,
                                     SourceFilterService sourceFilterService,
                                     ShapeExtTools shapeService,
                                     ClassLoader mainClassLoader,
                                     LanguageExtTools languageService) {
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.processActionService = processActionService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.processActionMessageService = processActionMessageService;
        this.commandService = commandService;
        this.contextSourceService = contextSourceService;
        this.processService = processService;
        this.executionContextService = executionContextService;
        this.executionThreadService = executionThreadService;
        this.applicationService = applicationService;
        this.containerService = containerService;
        this.sourceFilterService = sourceFilterService;
        this.shapeService = shapeService;
        this.mainClassLoader = mainClassLoader;
        this.languageService = languageService;
    }


    /**
     * Registry of live dynamic processes keyed by the configuration id of their process bean;
     * ConcurrentHashMap lets lookups from execute and getState run alongside create and remove
     * without extra locking.
     */
    private final Map<Long, ProcessDynamic> processMap = new ConcurrentHashMap<>();

    /**
     * Destroys every registered process in parallel, then empties the map; afterwards getAll
     * returns an empty list and execute fails for every configuration until create registers a
     * process again.
     */
    public void onShutdown() {
        processMap.values()
                .parallelStream()
                .forEach(ProcessDynamic::destroy);
        processMap.clear();
    }

    @Override
    public List<IProcessBean> getAll() {
        // Builds a new list of the process beans held by the registered dynamic processes; its
        // order follows the map's iteration and is not sorted.
        return processMap.values().stream().map(ProcessDynamic::getProcess).collect(Collectors.toList());
    }

    @Override
    public void create(IProcessBean process) {
        ValidateUtils.checkMainMin(process, "process");

        // The same duplicate check is repeated inside createInternal; either way a second create
        // for an id already present fails with "process already exist" and leaves the existing
        // entry untouched.
        if (exist(process.getConfigurationId())) {
            throw new MainException("process already exist");
        }

        createInternal(process);
    }

    /**
     * The id is passed to ValidateUtils.checkId inside findProcessDynamic before the map lookup.
     */
    private boolean exist(Long cfgId) {
        return find(cfgId) != null;
    }

    @Override
    public IProcessBean find(IModuleConfigurationBean cfg) {
        // Only the configuration id is used, so any bean carrying the same id finds the same
        // process; null comes back when nothing is registered for it.
        return find(cfg.getId());

    }

    private IProcessBean find(Long cfgId) {
        ProcessDynamic processDynamic = findProcessDynamic(cfgId);
        return processDynamic != null ? processDynamic.getProcess() : null;
    }

    private ProcessDynamic findProcessDynamic(IModuleConfigurationBean cfg) {
        // The configuration bean is validated before its id is read; execute relies on this
        // because it passes the command's configuration straight through.
        ValidateUtils.checkMainMin(cfg, "cfg");
        return findProcessDynamic(cfg.getId());
    }

    private ProcessDynamic findProcessDynamic(Long cfgId) {
        ValidateUtils.checkId(cfgId);

        return processMap.get(cfgId);
    }

    @Override
    public ProcessState getState(IProcessBean process) {
        ValidateUtils.checkMainMin(process, "cfg");
        ProcessDynamic processDynamic = findProcessDynamic(process.getConfigurationId());
        if (processDynamic == null) {
            throw new MainException(String.format("ProcessDynamic not found for Process %d", process.getId()));
        }
        // A matching configuration id is not enough: the caller's bean must equal the registered
        // one, so with a registered process id of 5 and a non-equal caller bean with id 7 the
        // message reads "wrong process - 5 but request from 7".
        if (!process.equals(processDynamic.getProcess())) {
            throw new MainException(String.format("wrong process - %d but request from %d", processDynamic.getProcess().getId(), process.getId()));
        }
        ProcessState state = processDynamic.getState();
        // A null state is reported as an error instead of being returned, so callers of getState
        // always receive a non-null ProcessState.
        if (state == null) {
            throw new MainException(String.format("ProcessState not found for Process %d", process.getId()));
        }
        return state;
    }

    private ProcessDynamic createInternal(IProcessBean process) {
        ValidateUtils.checkMainMin(process, "cfg");
        // ConcurrentHashMap does not accept null keys, so a bean without a configuration id is
        // rejected with ArgumentException before any lookup or registration.
        if (process.getConfigurationId() == null) {
            throw new ArgumentException("cfg");
        }
        if (exist(process.getConfigurationId())) {
            throw new MainException("process already exist");
        }
        // The argument order differs from this class's constructor: moduleConfigurationService
        // comes before moduleDefinitionService and mainClassLoader before shapeService; keep that
        // in mind when adding a dependency.
        ProcessDynamic result = new ProcessDynamicImpl(moduleConfigurationService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                processActionService,
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                processActionMessageService,
                commandService,
                contextSourceService,
                processService,
                executionContextService,
                executionThreadService,
                applicationService,
                containerService,
                sourceFilterService,
                mainClassLoader,
                shapeService,
                languageService
                );
        // Initialisation happens before the put, so if init throws, nothing is registered and a
        // later create for the same configuration id can try again.
        result.init(process);

        processMap.put(process.getConfigurationId(), result);
        logger.debug("creating new ProcessDynamic for Configuration {}", process.getConfigurationId());
        return result;
    }

    @Override
    public ProcessState execute(ICommandBean command) {
        logger.debug("start execute");
        ValidateUtils.checkObject(command, "command");

        IModuleConfigurationBean cfg = command.getConfiguration();

        // The command's configuration is the only lookup key; unlike getState, no process bean is
        // compared here, so any command naming a registered configuration reaches its process.
        ProcessDynamic processDynamic = findProcessDynamic(cfg);
        if (processDynamic == null) {
            throw new MainException(String.format("ProcessDynamic not exist for Configuration %d", cfg.getId()));
        }
        // The returned state comes directly from the dynamic process; this method adds nothing
        // beyond the lookup and the debug logging.
        ProcessState state = processDynamic.execute(command);
        logger.debug("stop execute");
        return state;
    }

    @Override
    public void remove(IProcessBean process) {
        logger.debug("start remove");
        ValidateUtils.checkMainMin(process, "process");

        // The entry is removed first, so it disappears from getAll and execute even when destroy
        // is skipped or throws; an unknown configuration id makes remove do nothing beyond
        // logging.
        ProcessDynamic processDynamic = processMap.remove(process.getConfigurationId());
        // существует экзекьюшн, пробуем удалить
        if (processDynamic != null && !ProcessState.STOP.equals(processDynamic.getState())) {

            // Only a process whose state is not STOP is destroyed; a stopped one is just dropped
            // from the map.
            processDynamic.destroy();
        }
        logger.debug("stop remove");
    }
}
