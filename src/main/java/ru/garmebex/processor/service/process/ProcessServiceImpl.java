/*
 * Runs commands of the types START, EXECUTE, UPDATE and STOP against processes, with at most one
 * live process per module configuration, which is looked up and created through
 * ProcessDynamicService. Commands for one configuration are coordinated through a CommandStorage,
 * which pairs a fair lock with a queue of in-flight commands. Only EXECUTE commands on a READY,
 * thread-safe module skip the lock. execute runs a command through executePrv and then builds and
 * runs follow-up commands for the context's next execution contexts. setServices must be called
 * before any command runs. prepareForClose and the module events queue STOP commands for live
 * processes.
 */
package ru.garmebex.processor.service.process;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.DummyCommandHolder;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.executions.ProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.ProcessState;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionRemoveEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.CommandException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

public class ProcessServiceImpl implements ProcessService {
    private final LoggerObj logger = new LoggerObj(this.getClass());

    /**
     * Assigned only by setServices, not by the constructor, so it stays null until that call and
     * every command path fails before it.
     */
    private ProcessDynamicService processDynamicService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final CommandService commandService;
    private final ExecutionContextService executionContextService;
    private final ModuleDefinitionExtTools moduleDefinitionService;
    private final ContainerService containerService;
    private ExecutionThreadService executionThreadService;
    private final Integer threadPeriod;
    /**
     * Milliseconds: both the timeout of each lock attempt in executePrv and the sleep between
     * checks while draining in-flight commands.
     */
    private final Integer threadUpdatePeriod;
    /**
     * Cleared by prepareForClose; volatile so createNew on other threads sees the change without
     * holding a common lock.
     */
    private volatile boolean work;
    /**
     * Keyed by configuration id; entries are created on demand and nothing in this class removes
     * them.
     */
    private final Map<Long, CommandStorage> commandStorageMap;
    /**
     * Source of process ids; it starts at 1, so the first process created gets id 1, the next 2,
     * and so on.
     */
    private final AtomicLong counter;

    /**
     * Per-configuration coordination state: lock serializes commands that need exclusive access,
     * and commands holds every command currently inside executePrv for that configuration, whether
     * or not it holds the lock.
     */
    private static class CommandStorage {
        private final Lock lock;
        private final ConcurrentLinkedQueue<ICommandBean> commands;

        public CommandStorage(Lock lock) {
            this.lock = lock;
            this.commands = new ConcurrentLinkedQueue<>();
        }

        /**
         * Drops queued commands whose execution thread is null and leaves the rest in place. The
         * queue is rewritten only when something was dropped. For example, with three commands of
         * which one has no thread, the queue is cleared and the two others are re-added.
         */
        public void updateCommands() {
            if (this.commands.isEmpty()) {
                return;
            }
            // Works on a snapshot, so commands added or removed by other threads while filtering
            // do not disturb the stream.
            List<ICommandBean> commands = new LinkedList<>(this.commands);
            commands = commands.stream().filter(c -> c.getExecutionThread() != null).collect(Collectors.toList());
            if (commands.size() != this.commands.size()) {
                this.commands.clear();
                if (!commands.isEmpty()) {
                    this.commands.addAll(commands);
                }
            }
        }
    }

    public ProcessServiceImpl(ModuleConfigurationService moduleConfigurationService, CommandService commandService,
                              ExecutionContextService executionContextService, ModuleDefinitionExtTools moduleDefinitionService,
                              ContainerService containerService, Integer threadPeriod, Integer threadUpdatePeriod) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.commandService = commandService;
        this.executionContextService = executionContextService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.containerService = containerService;
        this.threadPeriod = threadPeriod;
        this.threadUpdatePeriod = threadUpdatePeriod;
        this.work = true;
        this.commandStorageMap = new ConcurrentHashMap<>();
        this.counter = new AtomicLong(1);
    }

    /**
     * Second step of wiring: supplies the two services that take part in a two-way dependency with
     * this class.
     */
    public void setServices(ProcessDynamicService processDynamicService, ExecutionThreadService executionThreadService) {
        this.processDynamicService = processDynamicService;
        this.executionThreadService = executionThreadService;
    }

    @Override
    public void execute(ICommandBean command) {
        // The next-context list, dummy holder and execution thread are read before executePrv runs
        // the command. The follow-ups are then built from these values rather than from the
        // command's state afterwards.
        boolean hasNextECs = command.getExecutionContext() != null
                && !command.getExecutionContext().getNextExecutionContextList().isEmpty();
        DummyCommandHolder dummyCommandHolder = hasNextECs && command.getDummyCommandHolder() != null
                ? command.getDummyCommandHolder() : null;
        IExecutionThreadBean executionThread = hasNextECs ? command.getExecutionThread() : null;
        executePrv(command);
        if (hasNextECs) {
            // Ids with no execution context, and contexts whose configuration is missing, are
            // skipped silently by the Optional streams. The remaining follow-ups run one after
            // another in list order on the calling thread.
            command.getExecutionContext().getNextExecutionContextList().stream()
                    .flatMap(eCId ->
                            this.executionContextService.findOne(eCId).stream())
                    .flatMap(eC ->
                            this.moduleConfigurationService.findOne(eC.getConfigurationId()).map(c ->
                                    Map.entry(c, eC)).stream())
                    .forEach(e -> {
                        // Only EXECUTE follow-ups carry their execution context; for other types
                        // the context argument is null. Every follow-up shares the original
                        // command's execution thread.
                        ICommandBean commandNew = this.commandService.build(
                                e.getKey(), command.getType(),
                                CommandType.EXECUTE.equals(command.getType()) ? e.getValue() : null,
                                null, executionThread);
                        if (command.getParentCfgId() != null) {
                            commandNew.setParentValues(command);
                        }
                        if (CommandType.EXECUTE.equals(command.getType())) {
                            if (dummyCommandHolder != null) {
                                commandNew.setAsDummy(dummyCommandHolder.getModuleConfiguration(),
                                        dummyCommandHolder.getCommandParentForDummy(), dummyCommandHolder.getActionType(),
                                        dummyCommandHolder.getRawValues());
                            }
                            // Each follow-up overwrites the previous one, so after the loop the
                            // original command points at the last follow-up built.
                            if (command.getParentCfgId() != null) {
                                command.setLastNext(commandNew);
                            }
                        }
                        // Follow-ups go through executePrv, not execute, so their own next-context
                        // lists are not followed.
                        this.executePrv(commandNew);
                    });
        }
    }

    private void executePrv(ICommandBean command) {
        this.logger.debug("start execute");
        ValidateUtils.checkMainMin(command, "command");
        // Marked as started before the argument check, so even a command that then fails with
        // ArgumentException carries the start mark.
        command.setStartProcessed();
        if (command.getPosition() == null || command.getConfiguration() == null || command.getType() == null) {
            throw new ArgumentException("command");
        }
        if (command.isNeedStop()) {
            this.rejectCommand(command, "need stop");
            return;
        }
        IModuleConfigurationBean cfg = command.getConfiguration();
        if (cfg == null) {
            throw new NotFindException("Configuration");
        }
        IExecutionContextBean executionContext = command.getExecutionContext();
        IModuleDefinitionBean moduleDefinitionBean = this.moduleDefinitionService.findOne(cfg.getModuleName())
                .orElseThrow(() -> new NotFindException(String.format("Module %s", cfg.getModuleName())));
        // While a module is being updated, only STOP commands may proceed; every other type ends
        // with CommandException before any lock is taken.
        if (moduleDefinitionBean.isInUpdatePhase() && command.getType() != CommandType.STOP) {
            throw new CommandException(String.format("module %s is in update phase", moduleDefinitionBean.getName()));
        }
        this.logger.debug("command {} for configuration {}:{}", command.getType(), cfg.getId(), cfg.getName());
        CommandStorage commandStorage = this.getOrCreateCommandStorage(cfg);
        boolean isLock = false;
        boolean isCatch = true;
        // Repeats timed lock attempts until the command either may run without the lock, owns the
        // lock, or is rejected. Any Throwable here, including an interrupted sleep, releases a
        // held lock and rejects the command.
        while (isCatch) {
            try {
                try {
                    // An interrupt during the wait is ignored and leaves isLock false, so this
                    // pass is treated like a timeout.
                    isLock = commandStorage.lock.tryLock(this.threadUpdatePeriod, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                }
                IProcessBean processTmp = this.findWork(cfg);
                ProcessState state = processTmp != null ? this.processDynamicService.getState(processTmp) : null;
                // Lock-free path: an EXECUTE on a READY process of a thread-safe module runs
                // concurrently when every in-flight command is also an EXECUTE. Two EXECUTEs
                // therefore run side by side, but one queued START or STOP makes a newcomer wait
                // for the lock.
                if (CommandType.EXECUTE.equals(command.getType())
                        && processTmp != null && ProcessState.READY.equals(state)
                        && moduleDefinitionBean.getThreadSafe() && (commandStorage.commands.isEmpty()
                        || commandStorage.commands.stream().allMatch(c -> CommandType.EXECUTE.equals(c.getType())))) {
                    if (isLock) {
                        isLock = false;
                        commandStorage.lock.unlock();
                    }
                    isCatch = false;
                } else {
                    // After a timed-out attempt, commands that would be pointless are rejected
                    // instead of waiting. A STOP or UPDATE with no process, or a START on a
                    // process no longer in CREATED, is rejected. A STOP or UPDATE on a READY
                    // process asks in-flight commands to stop so the lock is freed sooner.
                    if (!isLock) {
                        if (processTmp == null) {
                            if (CommandType.STOP.equals(command.getType())
                                    || CommandType.UPDATE.equals(command.getType())) {
                                this.rejectCommand(command, "process already stopped");
                                return;
                            }
                        } else {
                            if (!ProcessState.CREATED.equals(state) && CommandType.START.equals(command.getType())) {
                                this.rejectCommand(command, "process already started");
                                return;
                            }
                            if (ProcessState.READY.equals(state) && (CommandType.STOP.equals(command.getType())
                                    || CommandType.UPDATE.equals(command.getType()))) {
                                commandStorage.commands.forEach(ICommandBean::needStop);
                            }
                        }
                    }
                    // A command flagged to stop while waiting throws here; the catch below turns
                    // that into a rejection with the message.
                    if (command.isNeedStop()) {
                        throw new MainException("need stop while wait to run");
                    }
                    // Holding the lock does not exclude lock-free EXECUTE commands, so the owner
                    // keeps asking them to stop until the queue is empty. updateCommands only
                    // drops commands without an execution thread; others disappear when their own
                    // executePrv reaches its final removal.
                    if (isLock) {
                        isCatch = false;
                        // ask running commands to stop and wait until they are gone
                        if (!commandStorage.commands.isEmpty()) {
                            while (!commandStorage.commands.isEmpty()) {
                                commandStorage.commands.forEach(ICommandBean::needStop);
                                commandStorage.updateCommands();
                                if (!commandStorage.commands.isEmpty()) {
                                    Thread.sleep(threadUpdatePeriod);
                                }
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                if (isLock) {
                    commandStorage.lock.unlock();
                }
                this.logger.error(ValueUtils.getStackTraceAsString(e));
                this.rejectCommand(command, String.format("unknown error %s", e.getLocalizedMessage()));
                return;
            }
        }
        // From here isLock tells which way the loop ended: true means this command runs with
        // exclusive access, false means the lock-free path.
        IProcessBean process = null;
        IProcessBean processBeanParent = null;
        boolean commandAddedToCommandStock = false;
        boolean executeStarted = false;
        try {
            try {
                // Queued before any check, so isBusy, getCurrentWorkCommands and the lock-free
                // test in other threads see this command for its whole run.
                commandStorage.commands.add(command);
                process = this.findWork(cfg);
                // A parent process is involved only when the command runs on the same execution
                // thread as its parent; otherwise processBeanParent stays null.
                processBeanParent = command.getExecutionThread() != null
                        && command.getParentCfgId() != null
                        && Objects.equals(command.getExecutionThread().getId(), command.getParentThreadId())
                        ? this.moduleConfigurationService.findOne(command.getParentCfgId())
                        .map(this::findWork).orElse(null) : null;

                String rejectText = null;
                // STOP and UPDATE need an existing process. START and EXECUTE need a ready
                // configuration and, when present, a ready execution context, and they create the
                // process if none is live yet.
                switch (command.getType()) {
                    case UPDATE:
                    case STOP: {
                        if (process == null) {
                            rejectText = "process stopped";
                        }
                        break;
                    }
                    case START:
                    case EXECUTE: {
                        if (!this.moduleConfigurationService.isReady(cfg)) {
                            rejectText = "Configuration not work";
                            break;
                        }
                        if (executionContext != null && !this.executionContextService.isReady(executionContext)) {
                            rejectText = "ExecutionContext not work";
                            break;
                        }
                        if (process == null) {
                            process = this.createNew(cfg);
                        }
                        break;
                    }
                }
                // Returning here still runs both finally blocks below, so the rejected command is
                // persisted again and the process state is synchronized.
                if (rejectText != null) {
                    this.rejectCommand(command, rejectText);
                    this.logger.debug("stop execute: {}", rejectText);
                    return;
                }

                // Each startExecute on the process is paired with endExecute in the finally block.
                // The parent gets the reverse pair: endExecute now and startExecute once the child
                // is done.
                process.startExecute();
                executeStarted = true;
                if (processBeanParent != null) {
                    processBeanParent.endExecute();
                }
                if (command.getExecutionThread() != null) {
                    // The result is kept so the command is removed from the thread's stock only if
                    // this call actually added it.
                    commandAddedToCommandStock = command.getExecutionThread().addCommandToCommandStock(command);
                }
                this.processDynamicService.execute(command);
            } catch (Throwable e) {
                this.logger.error(ValueUtils.getStackTraceAsString(e));
                // The process is looked up again so the state sync below works on the current
                // bean; if the lookup itself fails, the sync is skipped.
                try {
                    this.rejectCommand(command, e.getLocalizedMessage());
                    process = this.findWork(cfg);
                } catch (Exception ex) {
                    process = null;
                }
            } finally {
                // Only a command that got as far as startExecute ends it and resumes the parent.
                if (executeStarted && process != null) {
                    process.endExecute();
                }
                if (executeStarted && processBeanParent != null) {
                    processBeanParent.startExecute();
                }
                if (commandAddedToCommandStock && command.getExecutionThread() != null) {
                    command.getExecutionThread().removeCommandFromCommandStock(command);
                }
                try {
                    // Persists the command after every outcome, success, rejection or error.
                    // Failures here and in the state sync are only logged, so the lock release
                    // below still runs.
                    this.commandService.create(command);
                    if (process != null) {
                        // The live state from ProcessDynamicService wins over the bean's stored
                        // state. A process reported as STOP is stamped and removed, so the next
                        // START creates a new one.
                        ProcessState processState = this.processDynamicService.getState(process);
                        if (processState != null && !processState.equals(process.getState())) {
                            process.setState(processState);
                            this.logger.debug("new state {} for process {}", processState, process.getId());
                        }
                        if (ProcessState.STOP.equals(processState)) {
                            this.stopStopped(process);
                        }
                    }
                } catch (Exception e) {
                    this.logger.error(ValueUtils.getStackTraceAsString(e));
                }
            }
        } finally {
            // Outermost cleanup: the lock is released only by the command that holds it, and the
            // command always leaves the in-flight queue, even after an exception.
            if (isLock) {
                commandStorage.lock.unlock();
            }
            commandStorage.commands.remove(command);
            this.logger.debug("stop execute");
        }
    }

    /**
     * A rejection is recorded on the command itself, with a timestamp and reason, and saved
     * through CommandService; no exception reaches the caller.
     */
    private void rejectCommand(ICommandBean command, String rejectText) {
        command.setReject(new Date());
        command.setRejectText(rejectText);
        this.commandService.create(command);
        this.logger.debug("reject command: {}", command.getRejectText());
    }

    private CommandStorage getOrCreateCommandStorage(IModuleConfigurationBean configuration) {
        ValidateUtils.checkMainMin(configuration, "configuration");
        // Fast path without synchronization; only a missing entry goes to the synchronized
        // creator, which checks the map again.
        CommandStorage commandStorage = this.commandStorageMap.get(configuration.getId());
        if (commandStorage == null) {
            commandStorage = this.createCommandStorage(configuration);
        }
        if (commandStorage == null) {
            throw new MainException(String.format("lock not found for process %d", configuration.getId()));
        }
        return commandStorage;
    }

    private synchronized CommandStorage createCommandStorage(IModuleConfigurationBean configuration) {
        CommandStorage commandStorage = this.commandStorageMap.get(configuration.getId());
        if (commandStorage == null) {
            // A fair lock: the timed tryLock in executePrv honors fairness, so waiting commands
            // for one configuration acquire it roughly in arrival order.
            commandStorage = new CommandStorage(new ReentrantLock(true));
            this.commandStorageMap.put(configuration.getId(), commandStorage);
        }
        return commandStorage;
    }

    @Override
    public IProcessBean findWork(IModuleConfigurationBean cfg) {
        ValidateUtils.checkMainMin(cfg, "cfg");
        return this.processDynamicService.find(cfg);
    }

    @Override
    public List<ICommandBean> getCurrentWorkCommands(IProcessBean processBean) {
        CommandStorage commandStorage = this.commandStorageMap.get(processBean.getConfigurationId());
        // Returns a copy, so callers can iterate while commands come and go. A configuration that
        // never had a command yields an empty list, and no storage is created for it.
        return commandStorage != null ? new LinkedList<>(commandStorage.commands) : new LinkedList<>();
    }

    /**
     * Synchronized across all configurations, and it re-reads the dynamic service first. Two
     * callers racing for the same configuration therefore get the same process instead of two.
     */
    private synchronized IProcessBean createNew(IModuleConfigurationBean cfg) {
        this.logger.debug("start createNew");
        // Once prepareForClose has run, no new process can be created; the caller's catch turns
        // this into a rejected command.
        if (!this.isWork()) {
            throw new MainException("service stopping");
        }
        ValidateUtils.checkMainMin(cfg, "cfg");
        IProcessBean result = this.processDynamicService.find(cfg);
        if (result != null) {
            return result;
        }

        ru.garmebex.processor.dto.executions.Process process = new ru.garmebex.processor.dto.executions.Process(cfg);
        process.setId(this.counter.getAndIncrement());
        result = new ProcessBean(process);
        this.processDynamicService.create(result);
        this.logger.debug("stop createNew");
        return result;
    }

    @Override
    public List<IProcessBean> getAllWork() {
        return this.processDynamicService.getAll().stream()
                .filter(Objects::nonNull).collect(Collectors.toList());
    }

    @Override
    public List<IProcessBean> getAllWork(IContainerBean container) {
        ValidateUtils.checkMainMin(container, "container");
        // Each process is expected to resolve to a configuration and then to a container. An empty
        // lookup ends the call with NoSuchElementException from Optional.get.
        return this.getAllWork().stream()
                .filter(p -> Objects.equals(container.getId(), this.containerService.findOne(
                        this.moduleConfigurationService.findOne(p.getConfigurationId())
                                .get().getContainerId()).get().getId()))
                .collect(Collectors.toList());
    }

    @Override
    public void prepareForClose() {
        this.logger.debug("prepare for close");
        // Cleared before queuing the STOP commands, so any START or EXECUTE that would create a
        // process from now on fails in createNew.
        this.work = false;
        this.getAllWork().forEach(p -> this.moduleConfigurationService.findOne(p.getConfigurationId())
                .ifPresent(moduleConfiguration -> {
                    // Each process gets its own try, so a failure to build or queue one STOP
                    // command does not prevent the others.
                    try {
                        this.commandService.addToAutoExecutingList(List.of(
                                this.commandService.build(moduleConfiguration, CommandType.STOP, null)), 0);
                    } catch (Exception e) {
                        this.logger.error(ValueUtils.getStackTraceAsString(e));
                    }
                }));
    }

    private boolean isWork() {
        return this.work;
    }

    /**
     * Sets the stop time and removes the process from the dynamic registry; a failed removal is
     * logged and the stamped bean is still returned.
     */
    private IProcessBean stopStopped(IProcessBean process) {
        process.setStop(new Date());
        try {
            this.processDynamicService.remove(process);
        } catch (Exception e) {
            this.logger.error(ValueUtils.getStackTraceAsString(e));
        }
        return process;
    }

    @Override
    public boolean isBusy(final IModuleConfigurationBean configuration) {
        // Creates an empty storage for a configuration that has none yet; busy means at least one
        // command is inside executePrv for it.
        return !this.getOrCreateCommandStorage(configuration).commands.isEmpty();
    }

    @Override
    public boolean isBusy(final IExecutionContextBean executionContext) {
        // Busy when any in-flight command of the context's configuration carries an equal
        // execution context; an unknown configuration gives false.
        return this.moduleConfigurationService.findOne(executionContext.getConfigurationId())
                .map(this::getOrCreateCommandStorage).stream().flatMap(s -> s.commands.stream())
                .anyMatch(c -> executionContext.equals(c.getExecutionContext()));
    }

    @Override
    public void handleModuleDefinitionRemove(ModuleDefinitionRemoveEvent moduleDefinitionRemoveEvent) {
        this.stopProcessesByModule(moduleDefinitionRemoveEvent.getModuleDefinitionBean().getName());
    }

    /**
     * Stops every live process whose configuration belongs to the named module and waits for the
     * result through executeSync. Failures are logged and not rethrown to the event handler.
     */
    private void stopProcessesByModule(String moduleName) {
        try {
            this.executionThreadService.executeSync(this.getAllWork().stream()
                            .map(p -> this.moduleConfigurationService.findOne(p.getConfigurationId()))
                            .filter(Optional::isPresent)
                            .map(Optional::get)
                            .filter(c -> Objects.equals(c.getModuleName(), moduleName))
                            .peek(c -> {
                                // Runs during collection, before any STOP is submitted. Commands
                                // already running are asked to stop first, so the STOP commands
                                // obtain the configuration lock without waiting for them to
                                // finish.
                                CommandStorage commandStorage = this.commandStorageMap.get(c.getId());
                                if (commandStorage != null) {
                                    commandStorage.commands.forEach(ICommandBean::needStop);
                                }
                            })
                            .map(c -> this.commandService.build(c, CommandType.STOP, null))
                            .collect(Collectors.toList()),
                    null, null, null);
        } catch (Exception e) {
            this.logger.error(ValueUtils.getStackTraceAsString(e));
        }
    }

    @Override
    public void handleModuleDefinitionChangeStart(ModuleDefinitionChangeStartEvent moduleDefinitionChangeStartEvent) {
        // A module change is handled like a removal: its processes are stopped. STOP is also the
        // only command type executePrv accepts while the module is in its update phase.
        this.stopProcessesByModule(moduleDefinitionChangeStartEvent.getModuleDefinition().getName());
    }
}
