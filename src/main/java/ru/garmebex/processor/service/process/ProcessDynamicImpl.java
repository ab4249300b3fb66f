/*
 * Drives one module process through a finite-state machine whose events are commands. init loads
 * the module configuration, module definition, work directory and the last-change stamp of each
 * variable, then creates the module instance. execute wraps each command in a CommandStorage with
 * new configuration and execution-context tools and fires it through the machine, whose handlers
 * call back into action. action records a process action and runs the module's start, process,
 * update or stop inside the module definition's class loader. If a command fails, execute fires
 * STOP on the same storage, and if that also fails it forces the STOP state and calls destroy.
 */
package ru.garmebex.processor.service.process;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.seits.utils.fsm.FiniteStateMachine;
import ru.seits.utils.fsm.FiniteStateMachineImpl;
import ru.seits.utils.fsm.Transition;
import ru.seits.utils.fsm.TransitionBuilder;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.ProcessState;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ThreadUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.other.utils.ValueUtils;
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
import ru.garmebex.processor.service.process.tools.ConfigurationToolService;
import ru.garmebex.processor.service.process.tools.ConfigurationToolServiceImpl;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolServiceImpl;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.smc.utils.ModuleUtils;

public class ProcessDynamicImpl implements ProcessDynamic {
    private final LoggerObj logger = new LoggerObj(getClass());
    /**
     * Marker state set on the machine while an action waits for other execute calls to finish; no
     * transition row has it as a source, so no row matches it while it is set.
     */
    private static final String INNER_SYNC = "INNER_SYNC";
    /**
     * Each row reads event, source state, target state, next event, error state, error event,
     * action. From CREATED, START, EXECUTE and UPDATE all run the START action and move to READY.
     * From READY, EXECUTE and UPDATE run their own action and stay READY. Any command in ERROR,
     * and STOP in any non-final state, runs the STOP action and ends in STOP. No row handles START
     * in READY. For example, EXECUTE in CREATED runs START, reaches READY and passes EXECUTE on as
     * the next event, which matches the EXECUTE/READY row and runs the EXECUTE action.
     */
    private static final List<Transition> transitions = List.of(
            buildTransition(CommandType.START, ProcessState.CREATED, ProcessState.READY, null, ProcessState.ERROR, CommandType.STOP, ActionType.START),
            buildTransition(CommandType.START, ProcessState.ERROR, ProcessState.STOP, null, ProcessState.STOP, null, ActionType.STOP),
            buildTransition(CommandType.STOP, ProcessState.CREATED, ProcessState.STOP, null, ProcessState.STOP, null, ActionType.STOP),
            buildTransition(CommandType.STOP, ProcessState.READY, ProcessState.STOP, null, ProcessState.STOP, null, ActionType.STOP),
            buildTransition(CommandType.STOP, ProcessState.ERROR, ProcessState.STOP, null, ProcessState.STOP, null, ActionType.STOP),
            buildTransition(CommandType.EXECUTE, ProcessState.CREATED, ProcessState.READY, CommandType.EXECUTE, ProcessState.ERROR, CommandType.STOP, ActionType.START),
            buildTransition(CommandType.EXECUTE, ProcessState.READY, ProcessState.READY, null, ProcessState.ERROR, CommandType.STOP, ActionType.EXECUTE),
            buildTransition(CommandType.EXECUTE, ProcessState.ERROR, ProcessState.STOP, null, ProcessState.STOP, null, ActionType.STOP),
            buildTransition(CommandType.UPDATE, ProcessState.CREATED, ProcessState.READY, null, ProcessState.ERROR, CommandType.STOP, ActionType.START),
            buildTransition(CommandType.UPDATE, ProcessState.READY, ProcessState.READY, null, ProcessState.ERROR, CommandType.STOP, ActionType.UPDATE),
            buildTransition(CommandType.UPDATE, ProcessState.ERROR, ProcessState.STOP, null, ProcessState.STOP, null, ActionType.STOP)
    );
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
    private final LanguageExtTools languageService;
    /**
     * One machine per instance, shared by every concurrent execute call on it.
     */
    private final FiniteStateMachine fsm;
    private final ClassLoader mainClassLoader;
    /**
     * Number of execute calls currently in flight on this instance; action reads it to wait for
     * the others.
     */
    private final AtomicLong counterExecutions;
    private IModuleDefinitionBean moduleDefinition;
    private IProcessBean process;
    private IModuleConfigurationBean moduleConfiguration;
    private String workDirectory;
    /**
     * Variable name to last-change stamp, filled by init, handed to each new configuration tool
     * and cleared after a successful stop.
     */
    private Map<String, Long> lastChangeVariables;
    /**
     * Module instance set by initChild; every child call goes through it, so init must succeed
     * first.
     */
    private ru.garmebex.api.module.Module module;

    public ProcessDynamicImpl(ModuleConfigurationService moduleConfigurationService, ModuleDefinitionExtTools moduleDefinitionService, ModuleDefinitionTypeExtTools moduleDefinitionTypeService, ProcessActionService processActionService, ModuleConfigurationVariableService moduleConfigurationVariableService, ModuleConfigurationSettingService moduleConfigurationSettingService, ProcessActionMessageService processActionMessageService, CommandService commandService, ContextSourceService contextSourceService, ProcessService processService, ExecutionContextService executionContextService, ExecutionThreadService executionThreadService, ApplicationExtTools applicationService, ContainerService containerService, SourceFilterService sourceFilterService, ClassLoader mainClassLoader, ShapeExtTools shapeService, LanguageExtTools languageService) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleDefinitionService = moduleDefinitionService;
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
        this.mainClassLoader = mainClassLoader;
        this.shapeService = shapeService;
        this.languageService = languageService;
        // Starts in CREATED with STOP as the only final state, so after STOP action returns false
        // for any further event.
        this.fsm = new FiniteStateMachineImpl(ProcessState.CREATED.name(), Set.of(ProcessState.STOP.name()), transitions);
        this.counterExecutions = new AtomicLong();
    }

    /**
     * The event checker accepts only a CommandStorage whose currentCommandType equals this row's
     * event. The handler writes the row's action type into the storage and returns whatever action
     * returns. A transformer is built only when the row has a next event or an error event. It
     * reuses the same storage with its command type replaced, so the tools and the original
     * command carry over to the next step.
     */
    private static Transition buildTransition(CommandType event
            , ProcessState sourceState, ProcessState targetState
            , CommandType targetEvent, ProcessState errorState
            , CommandType errorEvent, ActionType actionType)
    {
        return new TransitionBuilder().setName(event.name())
                .setSourceState(sourceState.name())
                .setEventChecker(o -> o != null && ((CommandStorage)o).currentCommandType.equals(event))
                .setEventHandler(
                        (e) -> {
                            ((CommandStorage)e).currentActionType = actionType;
                            // The table is static and shared by all instances, so the handler
                            // reaches its own process through the storage rather than through
                            // this.
                            return ((CommandStorage)e).processDynamic.action((CommandStorage)e);
                        })
                .setTargetState(targetState.name())
                .setTargetEvent(targetEvent)
                .setErrorState(errorState.name())
                .setErrorEvent(errorEvent)
                .setEventTransformer(targetEvent == null && errorEvent == null ?
                        null :
                        (currentEvent, nextEvent) -> {
                            // No next event means the chain of events stops here.
                            if (nextEvent == null) {
                                return null;
                            }
                            ((CommandStorage)currentEvent).setCurrentCommandType((CommandType) nextEvent);
                            return currentEvent;
                        }
                ).build();
    }


    @Override
    public void init(IProcessBean process) {
        logger.debug("start init");
        // The process must be present; everything below depends on it.
        ValidateUtils.checkMainMin(process, "process");
        this.process = process;
        try {
            moduleConfiguration = moduleConfigurationService.findOne(process.getConfigurationId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
            moduleDefinition = moduleDefinitionService.findOne(moduleConfiguration.getModuleName()).orElseThrow(() -> new NotFindException("ModuleDefinition"));
            workDirectory = moduleConfigurationService.getWorkDirectory(moduleConfiguration);
            // Collectors.toMap throws on a duplicate variable name or a null stamp, and the catch
            // below turns that into a forced stop.
            lastChangeVariables = moduleConfigurationVariableService.find(moduleConfiguration).stream().collect(Collectors.toMap(IModuleConfigurationVariableBean::getName, (v) -> moduleConfigurationVariableService.getLastChange(v.getId())));
            initChild();
        }
        catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            // The state is set to STOP before destroy, so later commands meet a final state
            // instead of running against a half-initialised process.
            fsm.setCurrentState(ProcessState.STOP.name());
            destroy();
            // The original failure is rethrown after cleanup, so the caller still learns that init
            // failed.
            throw e;
        }
        logger.debug("stop init");
    }

    @Override
    public ProcessState execute(ICommandBean command) {
        // The storage built below copies the process, work directory and definition from init, so
        // init must have run first.
        logger.debug("start execute");
        ValidateUtils.checkMainMin(command, "command");

        CommandStorage commandStorage = new CommandStorage(this, command
                , new ConfigurationToolServiceImpl(moduleConfigurationVariableService
                , moduleConfigurationSettingService
                , moduleConfigurationService
                , moduleDefinitionService
                , moduleDefinitionTypeService
                , executionContextService, contextSourceService
                , applicationService
                , containerService
                , sourceFilterService
                , processService
                , lastChangeVariables
                , shapeService
                , languageService)
                , new ExecutionContextToolServiceImpl(processActionMessageService
                , processActionService
                , commandService
                , contextSourceService
                , processService
                , moduleConfigurationService
                , moduleConfigurationVariableService
                , moduleConfigurationSettingService
                , moduleDefinitionService
                , moduleDefinitionTypeService
                , executionContextService
                , executionThreadService
                , applicationService
                , containerService
                , sourceFilterService
                , shapeService
                , mainClassLoader
                , languageService));
        try {
            // This call counts itself, which is why the wait in action looks for a count above
            // one.
            counterExecutions.incrementAndGet();
            fsm.fire(commandStorage);
            // Failures the machine records in getLastException are rethrown so they take the same
            // recovery path as thrown ones.
            if (fsm.getLastException() != null) {
                throw fsm.getLastException();
            }
        }
        catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            logger.error("error while execute command {} by process {}. start stop action", command.getType(), getProcessId());
            // Recovery reuses the same storage as a STOP event. A STOP row exists for CREATED,
            // READY and ERROR. The stale exception is cleared first so that only a failure of STOP
            // itself is seen.
            if (!fsm.isInFinaleState()) {
                try {
                    commandStorage.setCurrentCommandType(CommandType.STOP);
                    fsm.setLastException(null);
                    fsm.fire(commandStorage);
                    if (fsm.getLastException() != null) {
                        throw fsm.getLastException();
                    }
                }
                catch (Throwable ex) {
                    logger.error(ValueUtils.getStackTraceAsString(ex));
                    logger.error("force stop process {}", getProcessId());
                    // STOP itself failed, so the final state is forced without running any action
                    // and the process is destroyed.
                    fsm.setCurrentState(ProcessState.STOP.name());
                    destroy();
                }
            }
            else {
                // Already final, so no STOP row can match; only destroy is left.
                logger.error("force stop process {}", getProcessId());
                destroy();
            }
        }
        finally {
            // Clearing the exception keeps the next execute call from rethrowing this call's
            // failure, and the counter drop lets waiting actions go on.
            fsm.setLastException(null);
            counterExecutions.decrementAndGet();
            commandStorage.close();
            logger.debug("stop execute");
        }
        // The result is the machine state after the command, including any fallback to STOP.
        return getState();
    }

    /**
     * Returns the handler result for the machine. It is false on a null storage, a final state, a
     * failure while preparing the action, a module failure or an early end of the wait. It is true
     * on module success, or after a failure when the thread is interrupted or the command asks to
     * stop.
     */
    private boolean action(CommandStorage commandStorage) {
        logger.debug("start action");
        boolean result = false;
        if (commandStorage == null)
            return result;
        if (fsm.isInFinaleState()) {
            return false;
        }

        // No action type set means STOP, through getCurrentActionType.
        ActionType actionType = commandStorage.getCurrentActionType();
        IProcessActionBean processAction = null;
        try {
            // The machine state is copied onto the process bean before the process action is
            // recorded.
            getProcess().setState(getState());
            // The wait runs only when the original command was EXECUTE but the current event has
            // been switched to another type, for example STOP set by the recovery in execute or
            // passed on as an error event.
            if (CommandType.EXECUTE.equals(commandStorage.command.getType())
                    && !CommandType.EXECUTE.equals(commandStorage.currentCommandType)) {
                logger.info("action {}: {} by process {} module {} need sync before execute", processAction, actionType, getProcessId(), moduleDefinition.getName());

                // ждём завершения других выполнений перед запуском execute
                Object currentState = fsm.getCurrentState();
                try {
                    fsm.setCurrentState(INNER_SYNC);
                    // Polls every 10 ms until this is the only execute call in flight. It gives up
                    // with false if the command asks to stop or the machine reaches a final state
                    // meanwhile.
                    while (counterExecutions.get() > 1) {
                        try {
                            Thread.sleep(10);
                        } catch (Exception e) {
                            logger.error(ValueUtils.getStackTraceAsString(e));
                        }
                        if (commandStorage.command.isNeedStop()
                                || fsm.isInFinaleState()) {
                            logger.warn("need stop while wait to run");
                            return false;
                        }
                    }
                } finally {
                    // The saved state is restored only if nothing replaced INNER_SYNC during the
                    // wait, so a state set by another call in the meantime is kept.
                    if (fsm.getCurrentState() == INNER_SYNC) {
                        fsm.setCurrentState(currentState);
                    }
                }
            }

            // The process action is created first, then passed to the context tool; both tools are
            // refreshed before the module runs.
            processAction = processActionService.buildAndAdd(commandStorage.command, actionType);
            commandStorage.executionContextTool.update(processAction);
            commandStorage.configurationTool.update();
        }
        catch (Throwable e) {
            logger.error("action {}: {} by process {} module {} throw exception {}\n{}", processAction, actionType, getProcessId(), moduleDefinition.getName(), e.getMessage(), ValueUtils.getStackTraceAsString(e));
            // A STOP whose preparation fails still ends in destroy and reports success, so
            // stopping is not blocked by the failure; other actions report false.
            if (ActionType.STOP.equals(actionType)) {
                logger.debug("destroy not stopped process {}", getProcessId());
                destroy();
                result = true;
            }
            logger.debug("stop action");
            return result;
        }

        // Effectively final copy so the lambda below can log the action.
        IProcessActionBean processActionTmp = processAction;
        // The module call runs with the module definition's class loader, and the lambda's boolean
        // becomes the result.
        result = ThreadUtils.runInClassLoader(moduleDefinition.getClassLoader(), () -> {
            try {
                logger.debug("action type - {}", actionType.name());
                switch (actionType) {
                    case START:
                        this.start(commandStorage.configurationTool);
                        break;
                    case EXECUTE:
                        this.execute(commandStorage.configurationTool, commandStorage.executionContextTool);
                        break;
                    case UPDATE:
                        this.update(commandStorage.configurationTool);
                        break;
                    case STOP:
                        this.stop(commandStorage.configurationTool);
                        break;
                }
                return true;
            }
            catch (Throwable e) {
                try {
                    // A failure after an interrupt or a stop request is only logged as a warning
                    // and counts as success. For provider JAVA the stack trace is passed through
                    // ModuleUtils.filterException and logged; otherwise only the exception class
                    // name is logged.
                    if (Thread.currentThread().isInterrupted() || commandStorage.command.isNeedStop()) {
                        String exception = e.getClass().getName();
                        if (Objects.equals(moduleDefinition.getProvider(), "JAVA")) {
                            ModuleUtils.filterException(e);
                            exception = ValueUtils.getStackTraceAsString(e);
                        }
                        logger.warn("action {}: {} by process {} module {} throw exception {}\n{}", processActionTmp, actionType, getProcessId(), moduleDefinition.getName(), e.getMessage(), exception);
                        return true;
                    }
                    // Walks the cause chain, writing error: plus the class name and = (left out
                    // for ModuleException) plus the localized message, joined by commas. For
                    // example, RuntimeException a caused by ModuleException b gives
                    // error:java.lang.RuntimeException=a, error:b.
                    Throwable eTmp = e;
                    StringBuilder sb = new StringBuilder();
                    do {
                        sb.append("error:");
                        if (!(eTmp instanceof ModuleException)) {
                            sb.append(eTmp.getClass().getName());
                            sb.append("=");
                        }
                        sb.append(eTmp.getLocalizedMessage());
                        eTmp = eTmp.getCause();
                        if (eTmp != null) {
                            sb.append(", ");
                        }
                    } while(eTmp != null);

                    // The text is stored as an ACTION_ERROR message on this command's execution
                    // context; the action then reports false.
                    commandStorage.executionContextTool.add(MessageType.ACTION_ERROR, sb.toString());
                }
                catch (Throwable ex) {
                    // Failure while reporting is only logged with the original stack trace, and
                    // the action still returns false.
                    logger.error("error {}, caused by {}", ex.getMessage(), ValueUtils.getStackTraceAsString(e));
                }
                finally {
                    logger.debug("stop action");
                }
            }
            return false;
        });
        return result;
    }

    private void start(ConfigurationToolService configurationTool) {
        startChild(configurationTool);
    }

    private void execute(ConfigurationToolService configurationTool, ExecutionContextToolService executionContextTool) {
        executeChild(configurationTool, executionContextTool);
    }

    private void update(ConfigurationToolService configurationTool) {
        updateChild(configurationTool);
    }

    /**
     * A failing module stop is logged and followed by destroy, not rethrown, so the STOP action
     * still reports success and the machine reaches STOP.
     */
    private void stop(ConfigurationToolService configurationTool) {
        try {
            stopChild(configurationTool);
            // Runs only after a clean stop; the map is the same one shared with the tools of later
            // commands.
            lastChangeVariables.clear();
        } catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
            destroy();
        }
    }

    @Override
    public void destroy() {
        // Never throws; any failure of destroyChild is only logged.
        try {
            destroyChild();
        }
        catch (Throwable e) {
            logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    @Override
    public IProcessBean getProcess() {
        return process;
    }

    private Long getProcessId() {
        // Null-safe, for log lines written before or after a failed init.
        return process != null ? process.getId() : null;
    }

    @Override
    public ProcessState getState() {
        // Maps the machine's state name back to the enum; valueOf throws for a name that
        // ProcessState does not define.
        return ProcessState.valueOf(fsm.getCurrentState().toString());
    }

    private IModuleDefinitionBean getModuleDefinition() {
        return moduleDefinition;
    }

    private ru.garmebex.api.module.Module getModule() {
        return module;
    }

    private void initChild() {
        logger.debug("start initChild");
        // The instance is created from the loaded definition. If that definition has no home
        // directory, it is then loaded again by name.
        ru.garmebex.api.module.Module moduleTmp = moduleDefinitionService.getInstance(getModuleDefinition());
        if (getModuleDefinition().getHomeDirectory() == null) {
            moduleDefinition = moduleDefinitionService.findOne(getModuleDefinition().getName()).orElseThrow(() -> new NotFindException("ModuleDefinition"));
        }
        // Assigned last, so module stays unset if either step above throws.
        module = moduleTmp;
        logger.debug("stop initChild");
    }

    private void startChild(ConfigurationToolService configurationTool) throws MainException {
        logger.debug("start startChild");
        getModule().start(configurationTool);
        logger.debug("stop startChild");
    }

    private void executeChild(ConfigurationToolService configurationTool, ExecutionContextToolService executionContextTool) throws MainException {
        logger.debug("start executeChild");
        // The EXECUTE action maps to the module's process method, the only child call that also
        // gets the execution-context tool.
        getModule().process(configurationTool, executionContextTool);
        logger.debug("stop executeChild");
    }

    private void updateChild(ConfigurationToolService configurationTool) throws MainException {
        logger.debug("start updateChild");
        getModule().update(configurationTool);
        logger.debug("stop updateChild");
    }

    private void stopChild(ConfigurationToolService configurationTool) throws MainException {
        logger.debug("start stopChild");
        getModule().stop(configurationTool);
        logger.debug("stop stopChild");
    }

    private void destroyChild() throws MainException {
        logger.debug("start destroyChild");
        logger.debug("stop destroyChild");
    }

    private String getWorkDirectory() {
        return workDirectory;
    }

    /**
     * Machine event for one execute call. It carries the command, that call's two tools, the
     * owning process and the command and action types that the handlers rewrite. Being an inner
     * class, it reads the outer process, work directory and definition when it is built.
     */
    private class CommandStorage {
        final public ICommandBean command;
        final public ConfigurationToolService configurationTool;
        final public ExecutionContextToolService executionContextTool;
        private final ProcessDynamicImpl processDynamic;
        public CommandType currentCommandType;
        public ActionType currentActionType;

        public CommandStorage(ProcessDynamicImpl processDynamic, ICommandBean command, ConfigurationToolService configurationTool, ExecutionContextToolService executionContextTool) {
            this.processDynamic = processDynamic;
            this.command = command;
            // The first event type is the command's own type; later steps may replace it.
            this.currentCommandType = command.getType();
            this.configurationTool = configurationTool;
            // The configuration tool is given the context tool before the context tool's own init
            // on the next line.
            this.configurationTool.init(executionContextTool, ProcessDynamicImpl.this.process, command, ProcessDynamicImpl.this.workDirectory, ProcessDynamicImpl.this.moduleDefinition);
            this.executionContextTool = executionContextTool;
            this.executionContextTool.init(ProcessDynamicImpl.this.process, command);
            this.currentActionType = null;
        }

        /**
         * Clearing the action type makes each handler set its own; until then getCurrentActionType
         * reports STOP.
         */
        public void setCurrentCommandType(CommandType currentCommandType) {
            this.currentCommandType = currentCommandType;
            this.currentActionType = null;
        }

        public ActionType getCurrentActionType() {
            return currentActionType != null ? currentActionType : ActionType.STOP;
        }

        /**
         * The configuration tool is cleaned first, and its failure is recorded as an ACTION_ERROR
         * on the context tool while that tool is still live. The context tool is cleaned last, and
         * its failure can only be logged.
         */
        public void close() {
            try {
                this.configurationTool.clean();
            } catch (Throwable ex) {
                this.executionContextTool.add(MessageType.ACTION_ERROR, "error: " + ex.getLocalizedMessage());
            }
            try {
            this.executionContextTool.clean();
            } catch (Throwable ex) {
                ProcessDynamicImpl.this.logger.error(ValueUtils.getStackTraceAsString(ex));
            }
        }
    }
}
