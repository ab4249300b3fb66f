/*
 * Gives a module its working view of one process action. It reads commands and DATA messages from
 * the configured context sources, writes messages onto the current action, and runs commands on
 * managed execution contexts, either in the calling thread or on new threads. init binds the
 * command, configuration, module definition, container, execution context and thread. update opens
 * each action: it logs ACTION_START, rebuilds the source holders and managed-context list, and
 * creates an ExecutionContextManaged. clean closes the holders, which saves how far each source
 * was read, then clears the command caches and logs ACTION_STOP.
 */
package ru.garmebex.processor.service.process.tools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.ICommand;
import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IConfigurationManaged;
import ru.garmebex.api.dto.IContainer;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.IExecutionContextManaged;
import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.IModule;
import ru.garmebex.api.dto.ISource;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.dto.ObjectField;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ObjectType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.api.tools.execution.ConfigurationControlTool;
import ru.garmebex.api.tools.execution.FlowControlTool;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.ICommandPrivate;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.command.ProcessActionBean;
import ru.garmebex.processor.dto.command.ProcessActionMessageBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.AccessDeniedException;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.other.exceptions.WorkException;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.NumberUtils;
import ru.garmebex.processor.other.utils.StringUtils;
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
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.cfg.ConfigurationManaged;
import ru.garmebex.processor.service.process.tools.cfg.ConfigurationN;
import ru.garmebex.processor.service.process.tools.cfg.ContainerN;
import ru.garmebex.processor.service.process.tools.cfg.ExecutionContextManaged;
import ru.garmebex.processor.service.process.tools.cfg.ExecutionContextN;
import ru.garmebex.processor.service.process.tools.cfg.SourceList;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.smc.utils.ModuleUtils;

public class ExecutionContextToolServiceImpl implements ExecutionContextToolService {

    private final LoggerObj logger = new LoggerObj(getClass());
    private final ProcessActionMessageService processActionMessageService;
    private final ProcessActionService processActionService;
    private final CommandService commandService;
    private final ContextSourceService contextSourceService;
    private final ProcessService processService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;
    private final ModuleDefinitionExtTools moduleDefinitionService;
    private final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
    private final ExecutionContextService executionContextService;
    private final ExecutionThreadService executionThreadService;
    private final ApplicationExtTools applicationService;
    private final ContainerService containerService;
    private final SourceFilterService sourceFilterService;
    private final ShapeExtTools shapeService;
    private final LanguageExtTools languageService;
    /**
     * Class loader that executeInSystemEnvironment runs code under, so that code resolves classes
     * through it rather than through the module's own loader.
     */
    private final ClassLoader mainClassLoader;
    /**
     * Set by init from the command and nulled by clean. Every message written through add,
     * addMessage, addError and addLog is recorded against this configuration.
     */
    private IModuleConfigurationBean moduleConfiguration;
    /**
     * Read only by the checkAccess methods, whose getUseManagement flag decides whether any
     * management call may pass.
     */
    private IModuleDefinitionBean moduleDefinition;
    /**
     * Container of the running configuration. Access checks allow it and its descendants, and
     * execution-context paths in executeNowDirect and executeParallelDirect are generated relative
     * to it.
     */
    private IContainerBean containerBean;
    /**
     * Action that all written messages attach to. update sets it before logging ACTION_START, and
     * clean nulls it only after logging ACTION_STOP.
     */
    private IProcessActionBean processAction;
    /**
     * Thread the command runs in. It supplies the per-configuration command caches and stores the
     * last read position of each context source between actions.
     */
    private IExecutionThreadBean executionThread;
    /**
     * Recreated on every update and bound to the current configuration and execution context.
     * getConfiguration, getName, isEnable and the managed-configuration calls delegate to it.
     */
    private ExecutionContextManaged executionContextManaged;
    private IExecutionContextBean executionContextBean;
    /**
     * One holder per context source, in the order that contextSourceService.find returned the
     * sources. A module's sourceId is an index into this list.
     */
    private List<ContextSourceHolder> contextSourceHolders;
    /**
     * Filled by executeNow: after a successful synchronous run, the command is stored under the
     * managedId, an index into executionContextList. getMessagesFromExecuted and
     * getCommandsFromExecuted read it back, and each entry has its lastNext reset when it is
     * removed.
     */
    private final Map<Integer, ICommandBean> lastExecutedCommand; // index -> command
    /**
     * Copy of the commands handed to each thread started by executeParallel or
     * executeParallelDirect. Lookups by thread id scan these keys, so only threads started since
     * the last update or clean are known.
     */
    private final Map<IExecutionThreadBean, List<ICommandBean>> lastExecutedCommandInParallel; // parallel et after stop
    /**
     * Filled by executeNowDirect and keyed by the execution context id rather than a managed
     * index, so any context a module can reach can be read back without being in
     * executionContextList.
     */
    private final Map<Long, ICommandBean> lastExecutedCommandDirect; // ec id -> command
    /**
     * Non-null only while a process method runs a synchronous command; its finally block resets
     * it. The surrounding process method copies it into lastExecutedCommand or
     * lastExecutedCommandDirect.
     */
    private volatile ICommandBean currentProcessingCommand;
    /**
     * Execution contexts listed by the current context, resolved by id. A managedId is an index
     * into this list, which stays null unless update handled an EXECUTE action that has a context.
     */
    private List<IExecutionContextBean> executionContextList;
    /**
     * Thread that constructed this tool. executeNow and executeNowDirect throw a ModuleException
     * when called from any other thread.
     */
    private final Thread currentThread;
    /**
     * Non-null only while update builds the holders. getCachedCommands uses it as a one-element
     * cache when the thread has no cache for the configuration.
     */
    private ICommandBean prevLastCommand = null;
    private ICommandBean command;

    public ExecutionContextToolServiceImpl(ProcessActionMessageService processActionMessageService,
                                           ProcessActionService processActionService,
                                           CommandService commandService,
                                           ContextSourceService contextSourceService,
                                           ProcessService processService,
                                           ModuleConfigurationService moduleConfigurationService,
                                           ModuleConfigurationVariableService moduleConfigurationVariableService,
                                           ModuleConfigurationSettingService moduleConfigurationSettingService,
                                           ModuleDefinitionExtTools moduleDefinitionService,
                                           ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
                                           ExecutionContextService executionContextService,
                                           ExecutionThreadService executionThreadService,
                                           ApplicationExtTools applicationService,
                                           ContainerService containerService,
                                           SourceFilterService sourceFilterService,
                                           ShapeExtTools shapeService, ClassLoader mainClassLoader,
                                           LanguageExtTools languageService) {
        this.processActionMessageService = processActionMessageService;
        this.processActionService = processActionService;
        this.commandService = commandService;
        this.contextSourceService = contextSourceService;
        this.processService = processService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.executionContextService = executionContextService;
        this.executionThreadService = executionThreadService;
        this.applicationService = applicationService;
        this.containerService = containerService;
        this.sourceFilterService = sourceFilterService;
        this.shapeService = shapeService;
        this.mainClassLoader = mainClassLoader;
        this.languageService = languageService;
        this.contextSourceHolders = new ArrayList<>();
        this.currentProcessingCommand = null;
        // The three command maps are ConcurrentHashMap instances, so reads and removals need no
        // external locking.
        this.lastExecutedCommand = new ConcurrentHashMap<>();
        this.lastExecutedCommandInParallel = new ConcurrentHashMap<>();
        this.lastExecutedCommandDirect = new ConcurrentHashMap<>();
        // Captured once here, so the instance must be created on the thread that later calls
        // executeNow.
        this.currentThread = Thread.currentThread();
    }

    /**
     * Binds the tool to one command. process must be non-null and command is dereferenced
     * directly. The module definition and container are read with Optional.get, so both must exist
     * or a NoSuchElementException is thrown. Call this before update, which uses
     * moduleConfiguration and executionThread.
     */
    @Override
    public void init(IProcessBean process, ICommandBean command) {
        ValidateUtils.checkObject(process, "process");
        this.command = command;
        this.moduleConfiguration = command.getConfiguration();
        this.moduleDefinition = moduleDefinitionService.findOne(moduleConfiguration.getModuleName()).get();
        this.containerBean = containerService.findOne(moduleConfiguration.getContainerId()).get();
        this.executionContextBean = command.getExecutionContext();
        this.executionThread = command.getExecutionThread();
    }

    /**
     * One resolved context source for the current action. It holds a window of command positions
     * from start to end, the commands cached for it, the configuration or execution context it
     * reads from, nested holders for MULTIPART and OBJECT_ARRAY groups, and the source filters.
     * count, find and get choose commands by source type and get type, and close saves the end of
     * the window.
     */
    private class ContextSourceHolder {

        private final IContextSourceBean contextSource;
        private final long startLastCommandPosition;
        private final long endLastCommandPosition;
        private final List<ICommandBean> cache;
        private final IModuleConfigurationBean configuration;
        private final IExecutionContextBean executionContext;
        private final List<ContextSourceHolder> contextSourceHolders; // for groups
        private final List<ISourceFilterBean> sourceFilters;

        public ContextSourceHolder(IContextSourceBean contextSource,
                                   long startLastCommandPosition,
                                   long endLastCommandPosition,
                                   List<ICommandBean> cache,
                                   IModuleConfigurationBean configuration,
                                   IExecutionContextBean executionContext,
                                   List<ContextSourceHolder> contextSourceHolders,
                                   List<ISourceFilterBean> sourceFilters) {
            this.contextSource = contextSource;
            // Clamps the window: the start is never negative, and the end is never below the given
            // start. A start of 7 with an end of 4 stores 7 and 7, so close sees no movement and
            // writes nothing.
            this.startLastCommandPosition = Math.max(startLastCommandPosition, 0);
            this.endLastCommandPosition = Math.max(endLastCommandPosition, startLastCommandPosition);
            this.cache = cache;
            this.configuration = configuration;
            this.executionContext = executionContext;
            this.contextSourceHolders = contextSourceHolders;
            this.sourceFilters = sourceFilters;
        }

        public IContextSourceBean getContextSource() {
            return contextSource;
        }

        /**
         * Counts what find would return for most types, without loading command lists where
         * CommandService can count directly.
         */
        public int count() {
            int result = 0;
            switch (contextSource.getSourceType()) {
                case MODULE_CONFIGURATION:
                case EXECUTION_CONTEXT: {
                    switch (contextSource.getGetType()) {
                        case ALL: {
                            // With a configuration but no execution context, the
                            // configuration-wide overloads run. When a context is present it takes
                            // precedence. With neither set, for example an unresolved CALLER
                            // source, the count stays 0.
                            if (configuration != null && executionContext == null) {
                                // ALL counts from position 0, so commands read in earlier actions
                                // are included. Only the upper end of the window applies.
                                result = commandService.count(configuration, 0, endLastCommandPosition, cache);
                            } else if (executionContext != null) {
                                result = commandService.count(executionContext, 0, endLastCommandPosition, cache);
                            }
                        }
                        break;
                        case NEW: {
                            if (configuration != null && executionContext == null) {
                                // NEW counts only the cached commands between the stored start and
                                // end positions. It passes a null context when the holder reads a
                                // whole configuration.
                                result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, null).size();
                            } else if (executionContext != null) {
                                result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, executionContext).size();
                            }
                        }
                        break;
                        case NEW_ALL: {
                            if (configuration != null && executionContext == null) {
                                // NEW_ALL uses the same window as NEW but asks
                                // CommandService.count, which also receives the cache, instead of
                                // filtering the cache alone.
                                result = commandService.count(configuration, startLastCommandPosition, endLastCommandPosition, cache);
                            } else if (executionContext != null) {
                                result = commandService.count(executionContext, startLastCommandPosition, endLastCommandPosition, cache);
                            }
                        }
                        break;
                        case LAST: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.filter(cache, null, endLastCommandPosition, null).size();
                            } else if (executionContext != null) {
                                result = commandService.filter(cache, null, endLastCommandPosition, executionContext).size();
                            }
                            // LAST never reports more than getCountLast: 12 matching commands with
                            // a count-last of 5 give 5, and 3 matching commands give 3.
                            result = Math.min(result, contextSource.getCountLast().intValue());
                        }
                        break;
                        case LAST_ALL: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.count(configuration, 0, endLastCommandPosition, cache);
                            } else if (executionContext != null) {
                                result = commandService.count(executionContext, 0, endLastCommandPosition, cache);
                            }
                            // LAST_ALL counts everything up to the window end like ALL, then caps
                            // the count the same way as LAST.
                            result = Math.min(result, contextSource.getCountLast().intValue());
                        }
                        break;
                    }
                }
                break;
                case STATIC_VALUE: {
                    // build always gives a static source exactly one synthetic command, so the
                    // count is fixed at 1 regardless of its cache.
                    result = 1;
                }
                break;
                case MULTIPART:
                case OBJECT_ARRAY: {
                    // A group reports one entry per child holder that build created, not the
                    // number of synthetic commands, or 0 when no children were built.
                    result = (contextSourceHolders != null ? contextSourceHolders.size() : 0);
                }
                break;
                case CALLER:
                case CALLER_RELATIVE_NAME: {
                    if (configuration != null && executionContext == null) {
                        // CALLER sources count like NEW, over the dummy commands or caller cache
                        // that build placed in the holder.
                        result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, null).size();
                    } else if (executionContext != null) {
                        result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, executionContext).size();
                    }
                }
                break;
            }
            return result;
        }

        /**
         * Returns the commands of the source for the current action, before any message filtering.
         */
        public List<ICommandBean> find() {
            List<ICommandBean> result = null;
            switch (contextSource.getSourceType()) {
                case MODULE_CONFIGURATION:
                case EXECUTION_CONTEXT: {
                    switch (contextSource.getGetType()) {
                        case ALL: {
                            if (configuration != null && executionContext == null) {
                                // Integer.MAX_VALUE as the limit asks findLast for every command
                                // of the source rather than a recent slice.
                                result = commandService.findLast(configuration, Integer.MAX_VALUE, cache);
                            } else if (executionContext != null) {
                                result = commandService.findLast(executionContext, Integer.MAX_VALUE, cache);
                            }
                        }
                        break;
                        case NEW: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, null);
                            } else if (executionContext != null) {
                                result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, executionContext);
                            }
                        }
                        break;
                        case NEW_ALL: {
                            if (configuration != null && executionContext == null) {
                                // NEW_ALL asks CommandService for the whole window, with the cache
                                // passed along, instead of filtering only the cached list as NEW
                                // does.
                                result = commandService.find(configuration, startLastCommandPosition, endLastCommandPosition, cache);
                            } else if (executionContext != null) {
                                result = commandService.find(executionContext, startLastCommandPosition, endLastCommandPosition, cache);
                            }
                        }
                        break;
                        case LAST: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.filter(cache, null, endLastCommandPosition, null);
                            } else if (executionContext != null) {
                                result = commandService.filter(cache, null, endLastCommandPosition, executionContext);
                            }
                            // Keeps the tail of the filtered list. Eight commands with a
                            // count-last of 3 give subList(5, 8), the last three in list order.
                            // The result is a view of the filtered list.
                            result = result != null ? result.subList(Math.max(0, result.size() - contextSource.getCountLast().intValue()), result.size()) : null;
                        }
                        break;
                        case LAST_ALL: {
                            if (configuration != null && executionContext == null) {
                                // LAST_ALL passes the count-last limit straight to findLast
                                // instead of trimming afterwards.
                                result = commandService.findLast(configuration, contextSource.getCountLast().intValue(), cache);
                            } else if (executionContext != null) {
                                result = commandService.findLast(executionContext, contextSource.getCountLast().intValue(), cache);
                            }
                        }
                        break;
                    }
                }
                break;
                case STATIC_VALUE:
                case MULTIPART:
                case OBJECT_ARRAY: {
                    // For synthetic sources the cache is the one command that build created,
                    // returned as is.
                    result = cache;
                }
                break;
                case CALLER:
                case CALLER_RELATIVE_NAME: {
                    if (configuration != null && executionContext == null) {
                        result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, null);
                    } else if (executionContext != null) {
                        result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, executionContext);
                    }
                }
                break;
            }
            // Never returns null, so callers can stream the result without a check. An unmatched
            // source type or get type ends here with an empty list.
            return result != null ? result : new ArrayList<>();
        }

        /**
         * Same selection as find, but ALL, NEW_ALL, LAST and LAST_ALL are cut to the
         * fromIndex..toIndex range. NEW, CALLER and the synthetic types ignore both indices and
         * return their whole selection.
         */
        public List<ICommandBean> get(int fromIndex, int toIndex) {
            List<ICommandBean> result = null;
            switch (contextSource.getSourceType()) {
                case MODULE_CONFIGURATION:
                case EXECUTION_CONTEXT: {
                    switch (contextSource.getGetType()) {
                        case ALL: {
                            if (configuration != null && executionContext == null) {
                                // ALL pages over the full position range 0..Integer.MAX_VALUE,
                                // while NEW_ALL pages only over the holder's window.
                                result = commandService.findByPositionInResultList(configuration, 0, Integer.MAX_VALUE,
                                        fromIndex, toIndex, cache);
                            } else if (executionContext != null) {
                                result = commandService.findByPositionInResultList(executionContext, 0, Integer.MAX_VALUE,
                                        fromIndex, toIndex, cache);
                            }
                        }
                        break;
                        case NEW: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, null);
                            } else if (executionContext != null) {
                                result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, executionContext);
                            }
                        }
                        break;
                        case NEW_ALL: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.findByPositionInResultList(configuration, startLastCommandPosition,
                                        endLastCommandPosition, fromIndex, toIndex, cache);
                            } else if (executionContext != null) {
                                result = commandService.findByPositionInResultList(executionContext, startLastCommandPosition,
                                        endLastCommandPosition, fromIndex, toIndex, cache);
                            }
                        }
                        break;
                        case LAST: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.filter(cache, null, endLastCommandPosition, null);
                            } else if (executionContext != null) {
                                result = commandService.filter(cache, null, endLastCommandPosition, executionContext);
                            }
                            // First the last count-last commands are kept, as in find; then the
                            // index range applies to that tail. With 8 commands, count-last 5,
                            // fromIndex 1 and toIndex 10, the tail is items 3..7 and the result is
                            // its items 1..4, four commands, because toIndex is capped at the tail
                            // size.
                            result = CollectionUtils.isNotEmpty(result)?result.subList(Math.max(0, result.size()
                                    - contextSource.getCountLast().intValue()), result.size()):new ArrayList<>();
                            result = CollectionUtils.isNotEmpty(result)?result.subList(Math.min(fromIndex, result.size() - 1),
                                    Math.min(toIndex, result.size())):new ArrayList<>();
                        }
                        break;
                        case LAST_ALL: {
                            if (configuration != null && executionContext == null) {
                                result = commandService.findLast(configuration, contextSource.getCountLast().intValue(), cache);
                            } else if (executionContext != null) {
                                result = commandService.findLast(executionContext, contextSource.getCountLast().intValue(), cache);
                            }
                            // LAST_ALL fetches at most count-last commands, then cuts them with
                            // the same capping as LAST.
                            result = CollectionUtils.isNotEmpty(result)?result.subList(Math.min(fromIndex, result.size() - 1),
                                    Math.min(toIndex, result.size())):new ArrayList<>();
                        }
                        break;
                    }
                }
                break;
                case STATIC_VALUE:
                case MULTIPART:
                case OBJECT_ARRAY: {
                    result = cache;
                }
                break;
                case CALLER:
                case CALLER_RELATIVE_NAME: {
                    if (configuration != null && executionContext == null) {
                        result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, null);
                    } else if (executionContext != null) {
                        result = commandService.filter(cache, startLastCommandPosition, endLastCommandPosition, executionContext);
                    }
                }
                break;
            }
            return result != null ? result : new ArrayList<>();
        }

        /**
         * Children of a group are closed first so their positions are saved too. The position is
         * stored only when the window moved. Writing the end to both ContextSourceService and the
         * thread lets getStartLastCommandPosition begin the next action where this one stopped.
         */
        public void close() {
            if (contextSourceHolders != null) {
                contextSourceHolders.forEach(ContextSourceHolder::close);
            }
            if (NumberUtils.compare(startLastCommandPosition, endLastCommandPosition) != 0) {
                contextSourceService.changeLastCommandPosition(contextSource, endLastCommandPosition);
                executionThread.setLastCommandPosition(contextSource.getId(), endLastCommandPosition);
            }
        }
    }

    /**
     * Opens a new action on the bound command. It logs ACTION_START, drops the previous holders,
     * and for an EXECUTE action with an execution context rebuilds them and the managed-context
     * list. It always creates a fresh ExecutionContextManaged and empties the three command maps,
     * so results launched in an earlier action are no longer readable.
     */
    @Override
    public void update(IProcessActionBean processAction) {
        ValidateUtils.checkObject(processAction, "processAction");
        this.processAction = processAction;
        // Must follow the assignment above, because add writes to whatever getProcessAction
        // returns.
        add(MessageType.ACTION_START, 1);
        contextSourceHolders.clear();
        executionContextList = null;
        if (ActionType.EXECUTE.equals(processAction.getActionType())
                && processAction.getCommand().getExecutionContext() != null) {
            // Exposed only while the holders are built below, so getCachedCommands can fall back
            // to the thread's last command for a configuration the thread has not cached.
            prevLastCommand = executionThread != null ? executionThread.getLastCommand() : null;
            // Holders are added in the order the sources are returned, and that order fixes each
            // sourceId a module uses.
            contextSourceService.find(executionContextBean).forEach(s -> contextSourceHolders.add(build(s)));
            // Every id listed by the context must resolve; one missing id aborts update with a
            // NotFindException before executionContextList is assigned.
            executionContextList = executionContextBean.getExecutionContextList().stream()
                    .map(id -> executionContextService.findOne(id).orElseThrow(() -> new NotFindException("ExecutionContext")))
                    .collect(Collectors.toList());
            prevLastCommand = null;
        }
        // Built for every action type, so the configuration queries work even when no holders or
        // managed contexts were prepared.
        executionContextManaged = new ExecutionContextManaged(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                this,
                sourceFilterService,
                processService,
                shapeService,
                moduleConfiguration,
                executionContextBean,
                languageService);
        // Forgets the synchronous command and the results of commands launched in the previous
        // action.
        currentProcessingCommand = null;
        lastExecutedCommand.clear();
        lastExecutedCommandInParallel.clear();
        lastExecutedCommandDirect.clear();
    }

    /**
     * Resolves one context source into a holder: which commands it reads, the position window, the
     * configuration or context behind it, and its filters. Synthetic sources get a single command
     * built here. The holder is returned with whatever values were assigned, so an unmatched type
     * yields an empty holder.
     */
    private ContextSourceHolder build(IContextSourceBean s) {
        long startLastCommandPosition = 0;
        long endLastCommandPosition = 0;
        List<ICommandBean> commands = null; // cache for execution and group
        IModuleConfigurationBean sourceCfg = null; // for execution and caller
        IExecutionContextBean executionContextSource = null; // for execution and caller
        List<ContextSourceHolder> contextSourceHoldersTmp = null; // for group
        List<ISourceFilterBean> sourceFilters = null;
        try {
            switch (s.getSourceType()) {
                case MODULE_CONFIGURATION:
                case EXECUTION_CONTEXT: {
                    // getSource yields a configuration for MODULE_CONFIGURATION and an execution
                    // context for EXECUTION_CONTEXT. For the latter, the configuration is loaded
                    // through the context's configuration id.
                    Object sourceObj = contextSourceService.getSource(s, null);
                    if (SourceType.MODULE_CONFIGURATION.equals(s.getSourceType())) {
                        sourceCfg = (IModuleConfigurationBean) sourceObj;
                    } else if (SourceType.EXECUTION_CONTEXT.equals(s.getSourceType())) {
                        executionContextSource = (IExecutionContextBean) sourceObj;
                        sourceCfg = moduleConfigurationService.findOne(executionContextSource.getConfigurationId())
                                .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
                    } else {
                        throw new NotFindException("ModuleConfiguration");
                    }
                    // When the processed command carries a dummy command holder for this same
                    // configuration, its commands replace the thread cache. The start becomes the
                    // smallest position minus 1, floored at 0: positions 40, 41 and 43 give start
                    // 39, and getEndLastCommandPosition gives end 43.
                    if (processAction.getCommand().getDummyCommandHolder() != null &&
                            Objects.equals(processAction.getCommand().getDummyCommandHolder().getModuleConfiguration(), sourceCfg)) {
                        commands = processAction.getCommand().getDummyCommandHolder().getCommands(commandService::getDummyCommands);
                        startLastCommandPosition = Math.max(0, commands.stream()
                                .mapToLong(ICommandPrivate::getPosition).min().orElse(0) - 1);
                    } else {
                        // Otherwise the thread cache is copied into a list, and the start comes
                        // from the position saved for this source on the thread.
                        Queue<ICommandBean> commandsQueue = getCachedCommands(sourceCfg.getId());
                        commands = commandsQueue != null?new ArrayList<>(commandsQueue):null;
                        startLastCommandPosition = getStartLastCommandPosition(s, commands);
                    }
                    endLastCommandPosition = getEndLastCommandPosition(commands, sourceCfg);
                    sourceFilters = sourceFilterService.find(s);
                }
                break;
                // A static value becomes one synthetic command at position -1. Its EXECUTE action
                // holds ACTION_START, the configured value and ACTION_STOP, all with one
                // timestamp. Start and end are both the saved position, so close never moves it.
                case STATIC_VALUE: {
                    startLastCommandPosition = s.getLastCommandPosition();
                    endLastCommandPosition = s.getLastCommandPosition();
                    CommandBean command = new CommandBean(moduleConfiguration, -1L, CommandType.EXECUTE, executionContextBean,
                            null, null, null, null, null, null, null, null, executionThread, null, null);
                    IProcessActionBean processAction = processActionService.buildAndAdd(command, ActionType.EXECUTE);
                    Date date = new Date();
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, MessageType.ACTION_START, ValueType.INTEGER, 1, date);
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, s.getType(), s.getValue(), date);
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, MessageType.ACTION_STOP, ValueType.INTEGER, 1, date);
                    commands = List.of(command);
                }
                break;
                // A group builds each child source recursively. Each child's commands pass filter
                // and filterAndConvert with that child's own filters, and every surviving DATA
                // message is copied into one synthetic action between ACTION_START and
                // ACTION_STOP. The children are kept so count reports them and close saves their
                // positions.
                case MULTIPART: {
                    startLastCommandPosition = s.getLastCommandPosition();
                    endLastCommandPosition = s.getLastCommandPosition();
                    CommandBean command = new CommandBean(moduleConfiguration, -1L, CommandType.EXECUTE, executionContextBean,
                            null, null, null, null, null, null, null, null, executionThread, null, null);
                    IProcessActionBean processAction = processActionService.buildAndAdd(command, ActionType.EXECUTE);
                    Date date = new Date();
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, MessageType.ACTION_START, ValueType.INTEGER, 1, date);
                    contextSourceHoldersTmp = new LinkedList<>();
                    contextSourceService.find(s).stream().map(this::build).peek(contextSourceHoldersTmp::add)
                            .flatMap(holder -> filterAndConvert(filter(holder.find(),
                                    false, ActionType.EXECUTE), MessageType.DATA,
                                    holder.sourceFilters).stream())
                            .flatMap(a -> a.getMessages().stream())
                            .map(m -> (IProcessActionMessageBean) m)
                            .forEach(m -> processActionMessageService.buildAndAdd(moduleConfiguration,
                                    processAction, m.getMessageType(), m.getType(), m.getValue(), m.getDate()));
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, MessageType.ACTION_STOP, ValueType.INTEGER, 1, date);
                    commands = List.of(command);
                }
                break;
                // An OBJECT_ARRAY source takes its value as a template array and its additional
                // parameter as a list of field paths. Values from child sources are written into
                // the matching fields of a clone of the template, never into the template itself.
                case OBJECT_ARRAY: {
                    startLastCommandPosition = s.getLastCommandPosition();
                    endLastCommandPosition = s.getLastCommandPosition();
                    CommandBean command = new CommandBean(moduleConfiguration, -1L, CommandType.EXECUTE, executionContextBean,
                            null, null, null, null, null, null, null, null, executionThread, null, null);
                    IProcessActionBean processAction = processActionService.buildAndAdd(command, ActionType.EXECUTE);
                    Date date = new Date();
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, MessageType.ACTION_START, ValueType.INTEGER, 1, date);
                    if (s.getValue() != null && s.getAdditionalParam() != null) {
                        ObjectArray objectArray = (ObjectArray) ((ObjectArray) s.getValue()).clone();
                        // findFields yields one list of matched fields per path, in path order.
                        List<List<ObjectField>> fieldsForChange = ModuleUtils.findFields(objectArray, (List<String>) s.getAdditionalParam());
                        contextSourceHoldersTmp = new LinkedList<>();
                        // One message list per surviving child action, flattened across all
                        // children in build order.
                        List<List<IMessage>> messageList = contextSourceService.find(s).stream().map(this::build)
                                .peek(contextSourceHoldersTmp::add)
                                .flatMap(holder -> filterAndConvert(filter(holder.find(),
                                        false, ActionType.EXECUTE), MessageType.DATA,
                                        holder.sourceFilters).stream()).map(IAction::getMessages)
                                .collect(Collectors.toList());
                        // The i-th path is paired with the i-th action and its j-th field with the
                        // j-th message; extras on either side are ignored. With two paths and
                        // three actions the third action is unused, and a path with 4 fields whose
                        // action has 2 messages fills only its first 2 fields.
                        for (int i = 0; i < fieldsForChange.size() && messageList.size() > i; i++) {
                            List<ObjectField> fields = fieldsForChange.get(i);
                            List<IMessage> messages = messageList.get(i);
                            for (int j = 0; j < fields.size() && messages.size() > j; j++) {
                                ObjectField objectField = fields.get(j);
                                objectField.setValue((IValue) messages.get(j));
                            }
                        }
                        // The filled clone is stored as the source value. Without a template or
                        // paths, the synthetic action holds only ACTION_START and ACTION_STOP.
                        processActionMessageService.buildAndAdd(moduleConfiguration, processAction, s.getType(), objectArray, date);
                    }
                    processActionMessageService.buildAndAdd(moduleConfiguration, processAction, MessageType.ACTION_STOP, ValueType.INTEGER, 1, date);
                    commands = List.of(command);
                }
                break;
                case CALLER: {
                    // CALLER reads only the dummy commands carried by the current command. Without
                    // a dummy holder, the holder stays empty and count gives 0.
                    if (processAction.getCommand().getDummyCommandHolder() == null) {
                        break;
                    }
                    sourceCfg = Optional.ofNullable(processAction.getCommand().getParentCfgId())
                            .flatMap(moduleConfigurationService::findOne).orElse(null);
                    executionContextSource = Optional.ofNullable(processAction.getCommand().getParentEcId())
                            .flatMap(executionContextService::findOne).orElse(null);
                    // Both the parent configuration and the parent execution context must resolve
                    // from the ids on the command. Start is the smallest position minus 1 and end
                    // is the largest: positions 12 to 15 give the window 11 to 15.
                    if (sourceCfg != null && executionContextSource != null) {
                        commands = processAction.getCommand().getDummyCommandHolder().getCommands(commandService::getDummyCommands);
                        startLastCommandPosition = Math.max(0, commands.stream()
                                .mapToLong(ICommandPrivate::getPosition).min().orElse(0) - 1);
                        endLastCommandPosition = commands.stream()
                                .mapToLong(ICommandPrivate::getPosition).max().orElse(0);
                        sourceFilters = sourceFilterService.find(s);
                    }
                }
                break;
                case CALLER_RELATIVE_NAME: {
                    // CALLER_RELATIVE_NAME resolves the source relative to the parent execution
                    // context. The result is either another execution context, whose configuration
                    // is then loaded, or a configuration. Its commands then come from the thread
                    // cache, as for MODULE_CONFIGURATION.
                    sourceCfg = Optional.ofNullable(processAction.getCommand().getParentCfgId())
                            .flatMap(moduleConfigurationService::findOne).orElse(null);
                    executionContextSource = Optional.ofNullable(processAction.getCommand().getParentEcId())
                            .flatMap(executionContextService::findOne).orElse(null);
                    if (sourceCfg != null && executionContextSource != null) {
                        Object sourceObj = contextSourceService.getSource(s, executionContextSource);
                        if (sourceObj instanceof IExecutionContextBean) {
                            executionContextSource = (IExecutionContextBean) sourceObj;
                            sourceCfg = moduleConfigurationService.findOne(executionContextSource.getConfigurationId())
                                    .orElseThrow(() -> new NotFindException("ModuleConfiguration"));
                        } else {
                            sourceCfg = (IModuleConfigurationBean) sourceObj;
                        }
                        Queue<ICommandBean> commandsQueue = getCachedCommands(sourceCfg.getId());
                        commands = commandsQueue != null?new ArrayList<>(commandsQueue):null;
                        startLastCommandPosition = getStartLastCommandPosition(s, commands);
                        endLastCommandPosition = getEndLastCommandPosition(commands, sourceCfg);
                        sourceFilters = sourceFilterService.find(s);
                    }
                }
                break;
            }
        } catch (Exception e) {
        }
        return new ContextSourceHolder(s,
                startLastCommandPosition,
                endLastCommandPosition,
                commands,
                sourceCfg,
                executionContextSource,
                contextSourceHoldersTmp,
                sourceFilters);
    }

    /**
     * Finds the commands cached for a configuration in this thread. The fallbacks are a
     * one-element queue of prevLastCommand when it belongs to that configuration, or else the
     * first cache found among up to 5 ancestor threads. If the own and parent caches are null but
     * the grandparent has one, the grandparent's is returned. Null means nothing was found.
     */
    private Queue<ICommandBean> getCachedCommands(Long cfgId) {
        Queue<ICommandBean> cache = executionThread.getCache(cfgId);
        if (cache == null) {
            if (prevLastCommand != null && prevLastCommand.getConfiguration() != null
                    && Objects.equals(prevLastCommand.getConfiguration().getId(), cfgId)) {
                cache = new LinkedList<>(List.of(prevLastCommand));
            } else if (executionThread.getParentId() != null) {
                // look for the cache in up to 5 parent threads
                IExecutionThreadBean executionThreadCurrent = executionThread;
                int i = 0;
                // The loop stops at 5 steps, at the first cache found, or at a thread without a
                // parent. An ancestor id that no longer resolves ends the search with null.
                while (i < 5 && cache == null && executionThreadCurrent.getParentId() != null) {
                    executionThreadCurrent = executionThreadService.findOne(executionThreadCurrent.getParentId()).orElse(null);
                    if (executionThreadCurrent == null) {
                        return cache;
                    } else {
                        cache = executionThreadCurrent.getCache(cfgId);
                    }
                    i++;
                }
                return cache;
            }
        }
        return cache;
    }

    /**
     * A position already saved on the thread for this source is reused unchanged. On first use,
     * the start is the smallest cached position minus 1 (positions 10 to 14 give 9), or the
     * position ContextSourceService reports when there is no cache. The value is saved so later
     * builds in this thread agree.
     */
    private Long getStartLastCommandPosition(IContextSourceBean contextSourceBean, List<ICommandBean> commands) {
        Long lastCommandPosition = executionThread.getLastCommandPosition(contextSourceBean.getId());
        if (lastCommandPosition == null) {
            if (CollectionUtils.isNotEmpty(commands)) {
                lastCommandPosition = Math.max(0, commands.stream()
                        .mapToLong(ICommandPrivate::getPosition).min().orElse(0) - 1);
            } else {
                lastCommandPosition = contextSourceService.getLastCommandPositionInCache(contextSourceBean);
            }
            executionThread.setLastCommandPosition(contextSourceBean.getId(), lastCommandPosition);
        }
        return lastCommandPosition;
    }

    /**
     * The end is the largest cached position, or 0 for an empty list. Without a cache it is the
     * position of the configuration's last command, or 0 when there is none. An empty list with
     * start 9 gives end 0, which the holder raises to 9, so nothing is saved on close.
     */
    private Long getEndLastCommandPosition(List<ICommandBean> commands, IModuleConfigurationBean sourceCfg) {
        return commands != null
                ? commands.stream().mapToLong(ICommandPrivate::getPosition).max().orElse(0)
                : commandService.findLast(sourceCfg, 1, commands).stream()
                .findAny().map(ICommandPrivate::getPosition).orElse(0L);
    }

    /**
     * Closes the action. Holders are closed first, saving each source's position; a failure is
     * logged on the action as ACTION_ERROR and rethrown as a MainException. The finally block
     * always runs the reset, whether closing failed or not.
     */
    @Override
    public void clean() {
        try {
            Exception exception = null;
            try {
                if (!contextSourceHolders.isEmpty()) {
                    contextSourceHolders.forEach(ContextSourceHolder::close);
                }
            } catch (Exception e) {
                if (exception == null) {
                    exception = e;
                }
            }
            if (exception != null) {
                // Logged before the rethrow, while processAction is still set, so the error lands
                // on the action being closed.
                add(MessageType.ACTION_ERROR, "error " + exception.getMessage());
                throw new MainException("exception", exception);
            }
        } finally {
            executionContextList = null;
            contextSourceHolders = null;
            currentProcessingCommand = null;
            // Each cached command's lastNext is reset before its map is cleared, matching what the
            // cleanCommandCache methods do for single entries.
            lastExecutedCommand.forEach((k, v) -> v.setLastNext(null));
            lastExecutedCommand.clear();
            lastExecutedCommandInParallel.forEach((k, v) -> v.forEach(v2 -> v2.setLastNext(null)));
            lastExecutedCommandInParallel.clear();
            lastExecutedCommandDirect.forEach((k, v) -> v.setLastNext(null));
            lastExecutedCommandDirect.clear();
            try {
                // Logged before processAction is nulled below. A failure here is only logged, so
                // the remaining fields are still reset.
                add(MessageType.ACTION_STOP, 1);
            } catch (Exception e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
            }
            processAction = null;
            moduleConfiguration = null;
            executionThread = null;
            executionContextManaged = null;
            executionContextBean = null;
            prevLastCommand = null;
            command = null;
        }
    }

    private IProcessActionBean getProcessAction() {
        return processAction;
    }

    /**
     * Rejects null with a NullPointerException. A value whose type ValueUtils maps to no simple
     * ValueType is replaced by its toString, so a custom object is stored as its string form;
     * numbers, strings and other simple values pass unchanged.
     */
    private Object convertInput(Object value) {
        Objects.requireNonNull(value);
        ValueType valueType = ValueUtils.getValueTypeSimple(value);
        if (valueType == null) {
            value = value.toString();
        }
        return value;
    }

    /**
     * These delegates read the managed context created by update, so they need a prior update.
     */
    public IConfiguration getConfiguration() {
        return executionContextManaged.getConfiguration();
    }

    public String getName() {
        return executionContextManaged.getName();
    }

    public int getMaxWorkInterval() {
        return executionContextManaged.getMaxWorkInterval();
    }

    public boolean isEnable() {
        return executionContextManaged.isEnable();
    }

    /**
     * Each typed overload records the value on the current action with the matching ValueType and
     * a null date argument. The message type is left to the buildAndAdd overload that takes none.
     */
    public void addMessage(String value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.STRING, value, null);
    }

    public void addMessage(Byte value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.BYTE, value, null);
    }

    public void addMessage(Short value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.SHORT, value, null);
    }

    public void addMessage(Integer value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.INTEGER, value, null);
    }

    public void addMessage(Long value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.LONG, value, null);
    }

    public void addMessage(Float value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.FLOAT, value, null);
    }

    public void addMessage(Double value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.DOUBLE, value, null);
    }

    public void addMessage(BigInteger value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.BIG_INTEGER, value, null);
    }

    public void addMessage(BigDecimal value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.BIG_DECIMAL, value, null);
    }

    public void addMessage(byte[] value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.BYTES, value, null);
    }

    public void addMessage(Boolean value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.BOOLEAN, value, null);
    }

    public void addMessage(ObjectArray value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), ValueType.OBJECT_ARRAY, value, null);
    }

    /**
     * All values share one Date. Each element goes through convertInput, so a null element stops
     * the loop with a NullPointerException after the earlier elements were recorded.
     */
    public void addMessage(List<Object> values) {
        Date date = new Date();
        values.forEach(v -> processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), convertInput(v), date));
    }

    /**
     * Same as addMessage but tagged MessageType.ERROR, which isError may later use to judge the
     * action.
     */
    public void addError(String value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.STRING, value, null);
    }

    public void addError(Byte value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.BYTE, value, null);
    }

    public void addError(Short value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.SHORT, value, null);
    }

    public void addError(Integer value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.INTEGER, value, null);
    }

    public void addError(Long value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.LONG, value, null);
    }

    public void addError(Float value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.FLOAT, value, null);
    }

    public void addError(Double value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.DOUBLE, value, null);
    }

    public void addError(BigInteger value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.BIG_INTEGER, value, null);
    }

    public void addError(BigDecimal value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.BIG_DECIMAL, value, null);
    }

    public void addError(byte[] value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.BYTES, value, null);
    }

    public void addError(Boolean value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.BOOLEAN, value, null);
    }

    public void addError(ObjectArray value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.ERROR, ValueType.OBJECT_ARRAY, value, null);
    }

    /**
     * Error counterpart of the list addMessage: one shared Date, each value converted by
     * convertInput.
     */
    public void addError(List<Object> values) {
        Date date = new Date();
        values.forEach(v -> processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(),
                MessageType.ERROR, convertInput(v), date));
    }

    /**
     * Explicit-type variants, also used internally for ACTION_START, ACTION_STOP, ACTION_ERROR and
     * the flow-control and configuration-control messages.
     */
    @Override
    public void add(MessageType type, String value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), type, ValueType.STRING, value, null);
    }

    @Override
    public void add(MessageType type, long value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), type, ValueType.LONG, value, null);
    }

    @Override
    public void add(MessageType type, int value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), type, ValueType.INTEGER, value, null);
    }

    public void addLog(String value) {
        processActionMessageService.buildAndAdd(moduleConfiguration, getProcessAction(), MessageType.LOG, ValueType.STRING, value, null);
    }

    /**
     * A negative sourceId is an argument error. An id at or past the number of holders is a
     * WorkException: with 3 holders, 0 to 2 are valid and 3 fails.
     */
    private ContextSourceHolder getSourceHolder(int sourceId) {
        if (sourceId < 0) {
            throw new ArgumentException("sourceId");
        }
        if (contextSourceHolders.isEmpty() || contextSourceHolders.size() <= sourceId) {
            throw new WorkException("sourceId wrong");
        }
        ContextSourceHolder contextSourceHolder = contextSourceHolders.get(sourceId);
        ValidateUtils.checkMainMin(contextSourceHolder.getContextSource(), "contextSource");
        return contextSourceHolder;
    }

    public int countSource() {
        return contextSourceHolders.size();
    }

    /**
     * Builds a new SourceList view over the current configuration and context on each call and
     * lets it resolve the id.
     */
    public Optional<ISource> getSource(int id) {
        return new SourceList(moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                this,
                sourceFilterService,
                processService,
                shapeService,
                moduleConfiguration,
                executionContextBean,
                null,
                languageService)
                .getSource(id);
    }

    /**
     * Counts through the holder's source type and get type, so for LAST the result is already
     * capped at count-last.
     */
    public int countCommands(int sourceId) {
        ContextSourceHolder contextSourceHolder = getSourceHolder(sourceId);
        return contextSourceHolder.count();
    }

    /**
     * Counts every command of the given managed context over the whole position range, without any
     * window or cache.
     */
    public int countCommands(IExecutionContextManaged executionContext) {
        return commandService.count(((ExecutionContextManaged) executionContext).getExecutionContext(), 0, Integer.MAX_VALUE, null);
    }

    // All Messages
    public List<IAction> getMessages(int sourceId) {
        ContextSourceHolder contextSourceHolder = getSourceHolder(sourceId);
        return filterAndConvert(filter(contextSourceHolder.find(), false, ActionType.EXECUTE),
                MessageType.DATA, contextSourceHolder.sourceFilters);
    }

    // from first to last
    public List<IAction> getMessages(int sourceId, int fromIndex, int toIndex) {
        ContextSourceHolder contextSourceHolder = getSourceHolder(sourceId);
        return filterAndConvert(filter(contextSourceHolder.get(fromIndex, toIndex),
                false, ActionType.EXECUTE), MessageType.DATA, contextSourceHolder.sourceFilters);
    }

    /**
     * Returns copies of the commands with every action that has data, error commands included.
     * Each action keeps the DATA messages that pass the filters plus all non-DATA messages,
     * deduplicated and sorted by position. An action with DATA at 1 and 3 and LOG at 2, filtered
     * down to 3, ends with messages 2 and 3.
     */
    private List<ICommand> filterCommands(List<ICommandBean> commands, List<ISourceFilterBean> filters) {
        return commands.stream().map(c -> Map.entry(c,
                        filter(List.of(c), true, null)))
                .map(e -> {
                    CommandBean c = new CommandBean(e.getKey(), false);
                    c.setProcessActions(e.getValue().stream()
                            .map(a -> {
                                List<IAction> iActions = filterAndConvert(
                                        List.of(a), MessageType.DATA, filters);
                                // When the filters drop all DATA messages, the action still
                                // appears with its non-DATA messages only.
                                List<IMessage> messages = !iActions.isEmpty()
                                        ? iActions.get(0).getMessages()
                                        : List.of();
                                return new ProcessActionBean(a.getCommand(),
                                        a.getPosition(),
                                        a.getActionType(),
                                        Stream.concat(messages.stream(),
                                                        a.getMessages().stream()
                                                                .filter(m -> m.getMessageType() != MessageType.DATA))
                                                .map(m -> (ProcessActionMessageBean) m)
                                                .distinct()
                                                .sorted(Comparator.comparing(ProcessActionMessageBean::getPosition))
                                                .collect(Collectors.toList()),
                                        a.getVersion(),
                                        a.getCreated(),
                                        false);
                            }).collect(Collectors.toList()));
                    return (ICommand) c;
                }).collect(Collectors.toList());
    }

    public List<ICommand> getCommands(int sourceId) {
        ContextSourceHolder contextSourceHolder = getSourceHolder(sourceId);
        return filterCommands(contextSourceHolder.find(), contextSourceHolder.sourceFilters);
    }

    // from first to last
    public List<ICommand> getCommands(int sourceId, int fromIndex, int toIndex) {
        ContextSourceHolder contextSourceHolder = getSourceHolder(sourceId);
        return filterCommands(contextSourceHolder.get(fromIndex, toIndex), contextSourceHolder.sourceFilters);
    }

    // from first to last
    public List<ICommand> getCommands(IExecutionContextManaged executionContext, int fromIndex, int toIndex) {
        IExecutionContextBean executionContextBean = ((ExecutionContextManaged) executionContext).getExecutionContext();
        return new ArrayList<>(commandService.findByPositionInResultList(executionContextBean, 0, Integer.MAX_VALUE, fromIndex, toIndex, null));
    }

    /**
     * Unwraps an Action to its underlying process action; any other IAction must itself be an
     * IProcessActionBean, or the cast fails.
     */
    public boolean isError(IAction action) {
        ValidateUtils.checkObject(action, "action");
        return processActionService.isError(moduleConfiguration, action instanceof Action
                ? ((Action) action).getProcessAction() : (IProcessActionBean) action);
    }

    /**
     * Builds new ProcessActionBean copies of the chosen actions. Commands without actions are
     * skipped, error commands are skipped unless withErrors is true, actions without data are
     * skipped, and a null actionType accepts every action type.
     */
    private List<IProcessActionBean> filter(List<ICommandBean> commands, boolean withErrors, ActionType actionType) {
        List<IProcessActionBean> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(commands)) {
            commands.stream()
                    .filter(c -> CollectionUtils.isNotEmpty(c.getProcessActions()))
                    .filter(c -> withErrors || !commandService.isError(c))
                    .forEach(c -> {
                        c.getProcessActions().stream()
                                .filter(pa -> CollectionUtils.isNotEmpty(pa.getDataList()))
                                .filter(pa -> actionType == null || actionType.equals(pa.getActionType()))
                                .forEach(a -> result.add(new ProcessActionBean(a)));
                    });
        }
        return result;
    }

    /**
     * Reads ranges as pairs of start and stop indices inside a window of endIndex - startIndex
     * elements; a null stop means a single index, and negative indices count from the end. With
     * size 5: [1,3] gives 1,2,3; [3,1] gives 3,2,1; [-2,-1] gives 3,4; [0,-2] gives 0 to 3;
     * [-1,null] gives 4; [7,null] gives nothing.
     */
    private List<Integer> filterPositionPartial(int startIndex, int endIndex, List<Integer> ranges) {
        int size = endIndex - startIndex;
        List<Integer> messages = new LinkedList<>();
        // Steps by two and needs both slots, so a trailing unpaired element is ignored: [2] alone
        // selects nothing.
        for (int i = 0; i + 1 < ranges.size(); i += 2) {
            if (ranges.get(i + 1) != null) {
                Integer idStart = ranges.get(i);
                Integer idStop = ranges.get(i + 1);
                if ((0 <= idStart && idStart < size) && (0 <= idStop && idStop < size)) {
                    if (idStart < idStop) {
                        for (int j = idStart; j <= idStop; j++) {
                            messages.add(j);
                        }
                    } else {
                        for (int j = idStart; j >= idStop; j--) {
                            messages.add(j);
                        }
                    }
                } else if (idStart < 0 && size + idStart >= 0 && idStop < 0 && size + idStop >= 0) {
                    if (idStart < idStop) {
                        for (int j = idStart; j <= idStop; j++) {
                            messages.add(size + j);
                        }
                    } else {
                        for (int j = idStart; j >= idStop; j--) {
                            messages.add(size + j);
                        }
                    }
                } else if ((0 <= idStart && idStart < size) && idStop < 0 && size + idStop >= 0) {
                    int idStopReal = size + idStop;
                    for (int j = idStart; j <= idStopReal; j++) {
                        messages.add(j);
                    }
                }
            } else {
                int id = ranges.get(i);
                if (0 <= id && id < size) {
                    messages.add(id);
                } else if (id < 0 && size + id >= 0) {
                    messages.add(size + id);
                }
            }
        }
        return messages;
    }

    /**
     * Turns a position filter into indices for a list of size elements. With a positive period,
     * the list is cut into consecutive windows of getPeriod() elements starting at
     * getStartOffset(). A window is used only if it fits completely: size 10, offset 0, period 3
     * uses windows at 0, 3 and 6, and skips 9 because it would end at 11. A getCountPeriods() of
     * zero or less sets no limit on the number of windows. Without a period there is one call,
     * made only when the offset is below size. Otherwise the result is empty.
     */
    private List<Integer> filterPositionPartial(ISourceFilterPositionBean filter, int size, List<Integer> ranges) {
        List<Integer> list = null;
        if (filter.getPeriod() > 0) {
            int currentPeriod = 0;
            list = new LinkedList<>();
            for (int i = filter.getStartOffset();
                 i + filter.getPeriod() - 1 < size &&
                         (filter.getCountPeriods() <= 0 || filter.getCountPeriods() > currentPeriod++);
                 i += filter.getPeriod()) {
                // Indices come back relative to the window and are shifted by its start: the
                // window at 6 with ranges [0,null] selects 6.
                for (int j : filterPositionPartial(i, i + filter.getPeriod(), ranges)) {
                    list.add(i + j);
                }
            }
        } else if (filter.getStartOffset() < size) {
            list = new ArrayList<>();
            // With offset 2 and size 10 the window has 8 elements, so [-1,null] gives 7, shifted
            // to 9, the last element.
            for (int j : filterPositionPartial(filter.getStartOffset(), size, ranges)) {
                list.add(filter.getStartOffset() + j);
            }
        }
        return list != null ? list : new ArrayList<>();
    }

    /**
     * Turns process actions into IAction results with two passes. First, only messages of
     * messageType are kept (null keeps all), and actions left with none are dropped. Then, if
     * there are source filters, each filter selects or rewrites messages from the same input, and
     * an action with no selected message is dropped.
     */
    private List<IAction> filterAndConvert(List<IProcessActionBean> processActions, MessageType messageType,
                                           List<ISourceFilterBean> sourceFilters) {
        List<IAction> result = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(processActions)) {
            List<IProcessActionBean> partialResult = new ArrayList<>(processActions.size() + 1);
            processActions.forEach(pa -> {
                List<IProcessActionMessageBean> messages = pa.getDataList().stream()
                        .filter(m -> messageType == null || messageType.equals(m.getMessageType()))
                        .collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(messages)) {
                    if (messages.size() != pa.getDataList().size()) { // если есть и другие сообщения в PA
                        partialResult.add(((ProcessActionBean) pa).buildCopy(messages));
                    } else {
                        partialResult.add(pa);
                    }
                }
            });
            if (CollectionUtils.isNotEmpty(sourceFilters)) {
                partialResult.forEach(pa -> {
                    List<IProcessActionMessageBean> messagesInput = pa.getDataList();
                    // Keyed by message position, so filters combine as OR: a message kept by any
                    // filter is included. When two filters produce a value for the same position,
                    // the later filter's replaces the earlier one's.
                    Map<Long, IProcessActionMessageBean> messagesAll = new HashMap<>(); // position, message
                    sourceFilters.forEach(f -> {
                        switch (f.getType()) {
                            case POSITION: {
                                ISourceFilterPositionBean filter = (ISourceFilterPositionBean) f;
                                List<Integer> ranges = filter.getRanges();
                                // With getForObject the positions pick elements inside each
                                // ObjectArray message, producing a new array at the same message
                                // position. An empty pick adds nothing. Otherwise the positions
                                // pick whole messages by index: 4 messages with [-1,null] keep the
                                // last one.
                                if (filter.getForObject()) {
                                    messagesInput.stream().filter(ModuleUtils::isObjectArray).forEach(m -> {
                                        ObjectArray objectArray = (ObjectArray) m.getValue();
                                        List<Object> objectList = filterPositionPartial(filter, objectArray.size(), ranges).stream()
                                                .map(objectArray::get)
                                                .collect(Collectors.toList());
                                        if (!objectList.isEmpty()) {
                                            ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                    .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                            objectList,
                                                            objectArray.getType()
                                                    ));
                                            messagesAll.put(newMessage.getPosition(), newMessage);
                                        }
                                    });
                                } else {
                                    filterPositionPartial(filter, messagesInput.size(), ranges).stream().map(messagesInput::get)
                                            .forEach(m -> messagesAll.put(m.getPosition(), m));
                                }
                            }
                            break;
                            case NUMBER: {
                                ISourceFilterNumberBean filter = (ISourceFilterNumberBean) f;
                                // With a field name, each element of an array of object elements
                                // is kept when any field found along the path is a number within
                                // [min, max], bounds included. The new array message is added even
                                // when no element remains.
                                if (filter.getFieldName() != null) {
                                    String[] names = ModuleUtils.splitFieldNames(filter.getFieldName());
                                    messagesInput.stream().filter(m -> ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainObjectElements((ObjectArray) m.getValue()))
                                            .forEach(m -> {
                                                ObjectArray objectArray = (ObjectArray) m.getValue();
                                                List<Object> objectList = new ArrayList<>(objectArray.size());
                                                for (int i = 0; i < objectArray.size(); i++) {
                                                    ObjectElement objectElement = (ObjectElement) objectArray.get(i);
                                                    ModuleUtils.findFields(List.of(objectElement), names, 0).stream()
                                                            .filter(ModuleUtils::isNumber)
                                                            .filter(f2 -> ((Number) f2.getValue()).doubleValue() >= filter.getMin() &&
                                                                    ((Number) f2.getValue()).doubleValue() <= filter.getMax())
                                                            .findFirst().ifPresent(f2 -> objectList.add(objectElement));
                                                }
                                                ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                        .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                                objectList,
                                                                objectArray.getType()
                                                        ));
                                                messagesAll.put(newMessage.getPosition(), newMessage);
                                            });
                                } else {
                                    // Without a field name, plain numeric messages are kept when
                                    // in range, and number arrays are filtered element by element:
                                    // min 1, max 5 on [0, 3, 5, 9] gives [3, 5]. VALUE_ANY arrays
                                    // consider only their Number elements, while other arrays cast
                                    // every element to Number.
                                    messagesInput.stream().filter(m -> ModuleUtils.isNumber(m) || ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainNumber((ObjectArray) m.getValue()))
                                            .forEach(m -> {
                                                if (ModuleUtils.isNumber(m)) {
                                                    if (((Number) m.getValue()).doubleValue() >= filter.getMin() &&
                                                            ((Number) m.getValue()).doubleValue() <= filter.getMax()) {
                                                        messagesAll.put(m.getPosition(), m);
                                                    }
                                                } else {
                                                    ObjectArray objectArray = (ObjectArray) m.getValue();
                                                    List<Object> objectList = new ArrayList<>(objectArray.size());
                                                    for (int i = 0; i < objectArray.size(); i++) {
                                                        Object value = objectArray.get(i);
                                                        if (objectArray.getType() != ObjectType.VALUE_ANY || value instanceof Number) {
                                                            Number number = (Number) value;
                                                            if (number.doubleValue() >= filter.getMin() && number.doubleValue() <= filter.getMax()) {
                                                                objectList.add(number);
                                                            }
                                                        }
                                                    }
                                                    ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                            .buildCopyWithValue(ValueType.OBJECT_ARRAY,
                                                                    new ObjectArray(objectList, objectArray.getType()));
                                                    messagesAll.put(newMessage.getPosition(), newMessage);
                                                }
                                            });
                                }
                            }
                            break;
                            case STRING_EQUAL: {
                                ISourceFilterStringEqualsBean filter = (ISourceFilterStringEqualsBean) f;
                                // getNeedEquals chooses between keeping matches and keeping
                                // non-matches. The structure mirrors NUMBER: with a field name it
                                // filters object elements, otherwise string messages and string
                                // arrays.
                                if (filter.getFieldName() != null) {
                                    String[] names = ModuleUtils.splitFieldNames(filter.getFieldName());
                                    messagesInput.stream().filter(m -> ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainObjectElements((ObjectArray) m.getValue()))
                                            .forEach(m -> {
                                                ObjectArray objectArray = (ObjectArray) m.getValue();
                                                List<Object> objectList = new ArrayList<>(objectArray.size());
                                                for (int i = 0; i < objectArray.size(); i++) {
                                                    ObjectElement objectElement = (ObjectElement) objectArray.get(i);
                                                    ModuleUtils.findFields(List.of(objectElement), names, 0).stream()
                                                            .filter(ModuleUtils::isString)
                                                            .filter(f2 -> filter.getNeedEquals() && StringUtils.equals(filter.getValue(), (String) f2.getValue()) ||
                                                                    !filter.getNeedEquals() && !StringUtils.equals(filter.getValue(), (String) f2.getValue()))
                                                            .findFirst().ifPresent(f2 -> objectList.add(objectElement));
                                                }
                                                ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                        .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                                objectList,
                                                                objectArray.getType()
                                                        ));
                                                messagesAll.put(newMessage.getPosition(), newMessage);
                                            });
                                } else {
                                    messagesInput.stream().filter(m -> ModuleUtils.isString(m) || ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainString((ObjectArray) m.getValue()))
                                            .forEach(m -> {
                                                if (ModuleUtils.isString(m)) {
                                                    if (filter.getNeedEquals() && StringUtils.equals(filter.getValue(), (String) m.getValue()) ||
                                                            !filter.getNeedEquals() && !StringUtils.equals(filter.getValue(), (String) m.getValue())) {
                                                        messagesAll.put(m.getPosition(), m);
                                                    }
                                                } else {
                                                    ObjectArray objectArray = (ObjectArray) m.getValue();
                                                    List<Object> objectList = new ArrayList<>(objectArray.size());
                                                    for (int i = 0; i < objectArray.size(); i++) {
                                                        Object value = objectArray.get(i);
                                                        // In VALUE_ANY arrays only String elements are
                                                        // compared; other array types cast every element to
                                                        // String.
                                                        if (objectArray.getType() != ObjectType.VALUE_ANY || value instanceof String) {
                                                            String str = (String) value;
                                                            if (filter.getNeedEquals() && StringUtils.equals(filter.getValue(), str) ||
                                                                    !filter.getNeedEquals() && !StringUtils.equals(filter.getValue(), str)) {
                                                                objectList.add(str);
                                                            }
                                                        }
                                                    }
                                                    ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                            .buildCopyWithValue(ValueType.OBJECT_ARRAY,
                                                                    new ObjectArray(objectList, objectArray.getType()));
                                                    messagesAll.put(newMessage.getPosition(), newMessage);
                                                }
                                            });
                                }
                            }
                            break;
                            case STRING_CONTAIN: {
                                ISourceFilterStringContainBean filter = (ISourceFilterStringContainBean) f;
                                // Same as STRING_EQUAL, but the test is whether the string
                                // contains the filter value, and getNeedContain chooses keep or
                                // drop.
                                if (filter.getFieldName() != null) {
                                    String[] names = ModuleUtils.splitFieldNames(filter.getFieldName());
                                    messagesInput.stream().filter(m -> ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainObjectElements((ObjectArray) m.getValue()))
                                            .forEach(m -> {
                                                ObjectArray objectArray = (ObjectArray) m.getValue();
                                                List<Object> objectList = new ArrayList<>(objectArray.size());
                                                for (int i = 0; i < objectArray.size(); i++) {
                                                    ObjectElement objectElement = (ObjectElement) objectArray.get(i);
                                                    ModuleUtils.findFields(List.of(objectElement), names, 0).stream()
                                                            .filter(ModuleUtils::isString)
                                                            .filter(f2 -> filter.getNeedContain() && StringUtils.contains((String) f2.getValue(),
                                                                    filter.getValue()) ||
                                                                    !filter.getNeedContain() && !StringUtils.contains((String) f2.getValue(),
                                                                            filter.getValue()))
                                                            .findFirst().ifPresent(f2 -> objectList.add(objectElement));
                                                }
                                                ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                        .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                                objectList,
                                                                objectArray.getType()
                                                        ));
                                                messagesAll.put(newMessage.getPosition(), newMessage);
                                            });
                                } else {
                                    messagesInput.stream().filter(m -> ModuleUtils.isString(m) || ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainString((ObjectArray) m.getValue()))
                                            .forEach(m -> {
                                                if (ModuleUtils.isString(m)) {
                                                    if (filter.getNeedContain() && StringUtils.contains((String) m.getValue(), filter.getValue()) ||
                                                            !filter.getNeedContain() && !StringUtils.contains((String) m.getValue(), filter.getValue())) {
                                                        messagesAll.put(m.getPosition(), m);
                                                    }
                                                } else {
                                                    ObjectArray objectArray = (ObjectArray) m.getValue();
                                                    List<Object> objectList = new ArrayList<>(objectArray.size());
                                                    for (int i = 0; i < objectArray.size(); i++) {
                                                        Object value = objectArray.get(i);
                                                        if (objectArray.getType() != ObjectType.VALUE_ANY || value instanceof String) {
                                                            String str = (String) value;
                                                            if (filter.getNeedContain() && StringUtils.contains(str, filter.getValue()) ||
                                                                    !filter.getNeedContain() && !StringUtils.contains(str, filter.getValue())) {
                                                                objectList.add(str);
                                                            }
                                                        }
                                                    }
                                                    ProcessActionMessageBean newMessage = ((ProcessActionMessageBean) m)
                                                            .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                                    objectList,
                                                                    objectArray.getType()
                                                            ));
                                                    messagesAll.put(newMessage.getPosition(), newMessage);
                                                }
                                            });
                                }
                            }
                            break;
                            case OBJECT_PATHS: {
                                // Projects object arrays onto the configured field paths. Only
                                // messages holding arrays of object elements are considered.
                                ISourceFilterObjectPathsBean filter = (ISourceFilterObjectPathsBean) f;
                                messagesInput.stream().filter(m -> ModuleUtils.isObjectArray(m) && ModuleUtils.isArrayContainObjectElements((ObjectArray) m.getValue()))
                                        .forEach(m -> {
                                            ObjectArray objectArray = (ObjectArray) m.getValue();
                                            List<List<ObjectField>> fields = ModuleUtils.findFields(objectArray, filter.getPaths());
                                            ProcessActionMessageBean newMessage = null;
                                            // With several paths, the i-th match of every path is
                                            // zipped into a new ObjectElement until no path has an
                                            // i-th match. Path A with 3 matches and path B with 2
                                            // give {A0,B0}, {A1,B1}, {A2}. This branch always
                                            // produces a message, possibly an empty array.
                                            if (filter.getPaths().size() != 1) {
                                                List<Object> objectList = new LinkedList<>();
                                                int currentObjectId = 0; // objectList.size()
                                                while (true) {
                                                    List<ObjectField> objectFields = new ArrayList<>(fields.size());
                                                    for (List<ObjectField> fieldList : fields) {
                                                        if (fieldList.size() <= currentObjectId) {
                                                            continue;
                                                        }
                                                        objectFields.add(fieldList.get(currentObjectId));
                                                    }
                                                    if (objectFields.isEmpty()) {
                                                        newMessage = ((ProcessActionMessageBean) m)
                                                                .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                                        objectList,
                                                                        ObjectType.OBJECT_ELEMENT));
                                                        break;
                                                    } else {
                                                        currentObjectId++;
                                                        objectList.add(new ObjectElement(objectFields));
                                                    }
                                                }
                                            } else {
                                                // With one path, several matches become an array of
                                                // the values sharing the first match's type, and
                                                // others are dropped. One match is unwrapped to a
                                                // plain value when simple or a one-item flat array,
                                                // and wrapped when it is an object element. No match
                                                // produces no message.
                                                List<ObjectField> fieldList = fields.get(0);
                                                if (fieldList.size() > 1) {
                                                    ObjectField firstField = fieldList.get(0);
                                                    newMessage = (((ProcessActionMessageBean) m)
                                                            .buildCopyWithValue(ValueType.OBJECT_ARRAY,
                                                                    new ObjectArray(
                                                                            fieldList.stream()
                                                                                    .filter(f2 -> f2.getType()
                                                                                            .equals(firstField.getType()))
                                                                                    .map(ObjectField::getValue)
                                                                                    .collect(Collectors.toList()),
                                                                            firstField.getType())));
                                                } else if (fieldList.size() == 1) {
                                                    ObjectField objectField = fieldList.get(0);
                                                    if (objectField.isSimple()) {
                                                        newMessage = ((ProcessActionMessageBean) m)
                                                                .buildCopyWithValue(ModuleUtils.toValueType(objectField), objectField.getValue());
                                                    } else if (ModuleUtils.isObjectArray(objectField)) {
                                                        ObjectArray objectArrayTmp = (ObjectArray) objectField.getValue();
                                                        if (objectArrayTmp.size() == 1 && !ModuleUtils.isArrayContainArrays(objectArrayTmp)
                                                                && !ModuleUtils.isArrayContainObjectElements(objectArrayTmp)) {
                                                            newMessage = ((ProcessActionMessageBean) m)
                                                                    .buildCopyWithValue(ModuleUtils.convertTo(objectArrayTmp.getType()), objectArrayTmp.get(0));
                                                        } else {
                                                            newMessage = ((ProcessActionMessageBean) m)
                                                                    .buildCopyWithValue(ValueType.OBJECT_ARRAY, objectField.getValue());
                                                        }
                                                    } else if (ModuleUtils.isObjectElement(objectField)) {
                                                        newMessage = ((ProcessActionMessageBean) m)
                                                                .buildCopyWithValue(ValueType.OBJECT_ARRAY, new ObjectArray(
                                                                        List.of(objectField.getValue()),
                                                                        ObjectType.OBJECT_ELEMENT));
                                                    }
                                                }
                                            }

                                            if (newMessage != null) {
                                                messagesAll.put(newMessage.getPosition(), newMessage);
                                            }
                                        });
                            }
                            break;
                        }
                    });
                    if (CollectionUtils.isNotEmpty(messagesAll.values())) {
                        // The Action wraps the original action with only the selected messages,
                        // ordered by position.
                        result.add(new Action(pa, messagesAll.values().stream().sorted(
                                Comparator.comparingLong(IProcessActionMessageBean::getPosition)).collect(Collectors.toList())));
                    }
                });
            } else {
                // Without source filters, every action that kept a message of the requested type
                // is wrapped whole.
                result.addAll(partialResult.stream().map(Action::new).collect(Collectors.toList()));
            }
        }
        return result;
    }

    // API for multiple configurations and threads
    public int countManagedExecutionContexts() {
        return executionContextList.size();
    }

    /**
     * managedId must be within executionContextList; a null entry is reported separately as a
     * WorkException.
     */
    private IExecutionContextBean getExecutionContext(int executionContextId) {
        if (executionContextId < 0 || executionContextId >= executionContextList.size()) {
            throw new ArgumentException("executionContextId");
        }
        IExecutionContextBean executionContext = executionContextList.get(executionContextId);
        if (executionContext == null) {
            throw new WorkException("executionContext not found");
        } else {
            return executionContext;
        }
    }

    /**
     * Runs the command synchronously for a managed index. On success the previous entry for that
     * index is detached and replaced by the new command. On failure the entry is removed and the
     * error, including a bad index, is rethrown as a ModuleException.
     */
    private void process(int managedId, CommandType type, List<Object> values) {
        logger.debug("start process");
        logger.debug("process {} {}", managedId, type);
        try {
            IExecutionContextBean executionContextBean = getExecutionContext(managedId);
            process(executionContextBean, type, values);
            cleanCommandCache(managedId);
            lastExecutedCommand.put(managedId, currentProcessingCommand);
        } catch (Exception e) {
            cleanCommandCache(managedId);
            throw new ModuleException(String.format("error while execute %d", managedId), e);
        } finally {
            currentProcessingCommand = null;
            logger.debug("stop process");
        }
    }

    /**
     * Direct variant keyed by the context id, with the generated path used in log and error text
     * instead of an index.
     */
    private void process(IExecutionContextBean executionContextBean, String path, CommandType type, List<Object> values) {
        logger.debug("start process");
        logger.debug("process {} {}", path, type);
        try {
            process(executionContextBean, type, values);
            cleanCommandCacheDirect(executionContextBean.getId());
            lastExecutedCommandDirect.put(executionContextBean.getId(), currentProcessingCommand);
        } catch (Exception e) {
            cleanCommandCacheDirect(executionContextBean.getId());
            throw new ModuleException(String.format("error while execute %s", path), e);
        } finally {
            currentProcessingCommand = null;
            logger.debug("stop process");
        }
    }

    /**
     * Builds the command for the context's configuration. Only EXECUTE reloads the context by id;
     * other types get a null context. The command gets the parent command and its thread, and
     * setAsDummy attaches the values with this configuration, command and action type before
     * processService.execute runs it in the current thread.
     */
    private void process(IExecutionContextBean executionContextBean, CommandType type, List<Object> values) {
        currentProcessingCommand = commandService.build(moduleConfigurationService.findOne(executionContextBean.getConfigurationId())
                        .orElseThrow(() -> new NotFindException("ModuleConfiguration")),
                type, CommandType.EXECUTE.equals(type) ? executionContextService
                        .findOne(executionContextBean.getId()).orElseThrow(() -> new NotFindException("ExecutionContext")) : null,
                processAction.getCommand(), processAction.getCommand().getExecutionThread());
        currentProcessingCommand.setAsDummy(moduleConfiguration, processAction.getCommand(),
                processAction.getActionType(), values);
        processService.execute(currentProcessingCommand);
    }

    // waitingTacts > 0
    private long processLater(List<Integer> managedIds, CommandType type, List<Object> values,
                              int waitingTacts, Integer maxWorkInterval) {
        // The ids are joined only for logging and error text: [2,5] becomes 2,5. An invalid index
        // throws from getExecutionContext here, before the wrapped block.
        String str_ids = managedIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        return processLater(managedIds.stream().map(this::getExecutionContext).collect(Collectors.toList()),
                type, values, waitingTacts, maxWorkInterval, str_ids);
    }

    // waitingTacts > 0
    private long processLater(List<IExecutionContextBean> executionContextBeans, CommandType type, List<Object> values,
                              int waitingTacts, Integer maxWorkInterval, String str_ids) {
        logger.debug("start processLater");
        logger.debug("processLater {} {}", str_ids, type);
        IExecutionThreadBean startedThread = null;
        try {
            List<ICommandBean> commands = executionContextBeans.stream().map(executionContextBean ->
                    commandService.build(moduleConfigurationService.findOne(executionContextBean.getConfigurationId())
                                    .orElseThrow(() -> new NotFindException("ModuleConfiguration")),
                            type,
                            (CommandType.EXECUTE.equals(type)) ? executionContextService
                                    .findOne(executionContextBean.getId())
                                    .orElseThrow(() -> new NotFindException("ExecutionContext")) : null,
                            processAction.getCommand(),
                            null)).collect(Collectors.toList());
            commands.forEach(command ->
                    command.setAsDummy(moduleConfiguration, processAction.getCommand(), processAction.getActionType(), values));
            startedThread = executionThreadService.executeLater(commands, waitingTacts, maxWorkInterval,
                    executionThread, moduleConfiguration.getApplicationId(), null);
            lastExecutedCommandInParallel.put(startedThread, new ArrayList<>(commands));
        } catch (Exception e) {
            // Only a thread that was already returned can have an entry, so the cleanup is skipped
            // when scheduling itself failed.
            if (startedThread != null) {
                cleanCommandCacheParallel(startedThread);
            }
            throw new ModuleException(String.format("error while execute later %s",
                    str_ids), e);
        } finally {
            logger.debug("stop processLater");
        }
        return startedThread != null ? startedThread.getId() : -1;
    }

    // waitingTacts = 0
    private long processParallel(List<Integer> managedIds, CommandType type, List<Object> values,
                                 Integer maxWorkInterval) {
        String str_ids = managedIds.stream().map(String::valueOf).collect(Collectors.joining(","));
        return processParallel(managedIds.stream().map(this::getExecutionContext).collect(Collectors.toList()),
                type, values, maxWorkInterval, str_ids);
    }

    // waitingTacts = 0
    private long processParallel(List<IExecutionContextBean> executionContextBeans, CommandType type, List<Object> values,
                                 Integer maxWorkInterval, String str_ids) {
        logger.debug("start processParallel");
        logger.debug("processParallel {} {}", str_ids, type);
        IExecutionThreadBean startedThread = null;
        try {
            List<ICommandBean> commands = executionContextBeans.stream().map(executionContextBean ->
                    commandService.build(moduleConfigurationService.findOne(executionContextBean.getConfigurationId())
                                    .orElseThrow(() -> new NotFindException("ModuleConfiguration")),
                            type,
                            (CommandType.EXECUTE.equals(type))
                                    ? executionContextService.findOne(executionContextBean.getId())
                                    .orElseThrow(() -> new NotFindException("ExecutionContext"))
                                    : null,
                            processAction.getCommand(),
                            null)).collect(Collectors.toList());
            commands.forEach(command ->
                    command.setAsDummy(moduleConfiguration, processAction.getCommand(), processAction.getActionType(), values));
            startedThread = executionThreadService.execute(commands, maxWorkInterval,
                    executionThread, moduleConfiguration.getApplicationId(), null);
            lastExecutedCommandInParallel.put(startedThread, new ArrayList<>(commands));
        } catch (Exception e) {
            if (startedThread != null) {
                cleanCommandCacheParallel(startedThread);
            }
            throw new ModuleException(String.format("error while execute parallel %s",
                    str_ids), e);
        } finally {
            logger.debug("stop processParallel");
        }
        return startedThread != null ? startedThread.getId() : -1;
    }

    /**
     * Allowed only on the constructing thread and only while no stop is requested. Values are
     * normalised by convertInput, and the command runs synchronously. The flow-control message is
     * logged only after a successful run and names the managedId; types other than the four listed
     * log nothing.
     */
    public void executeNow(CommandType type, int managedId, List<Object> values) {
        ValidateUtils.checkObject(type, "type");
        if (!Thread.currentThread().equals(currentThread)) {
            throw new ModuleException("this operation available only in main thread");
        }
        if (isNeedStop()) {
            throw new ModuleException("need stop");
        }
        values = values != null ? values.stream()
                .map(this::convertInput)
                .collect(Collectors.toList()) : null;
        process(managedId, type, values);
        switch (type) {
            case START:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_START, managedId);
                break;
            case EXECUTE:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_EXECUTE, managedId);
                break;
            case UPDATE:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_UPDATE, managedId);
                break;
            case STOP:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_STOP, managedId);
                break;
        }
    }

    /**
     * A null waitingTacts counts as 0 and a negative one is rejected. Zero starts a thread at once
     * and a positive value defers it. Unlike executeNow, any thread may call this. After launch, a
     * per-context flow-control message and the waiting-tacts value are logged, and the thread id
     * is returned.
     */
    public long executeParallel(CommandType type, List<Integer> managedIds, List<Object> values,
                                Integer waitingTacts, Integer maxWorkInterval) {
        ValidateUtils.checkCollection(managedIds, "managedIds");
        ValidateUtils.checkObject(type, "type");
        if (waitingTacts == null) {
            waitingTacts = 0;
        }
        if (waitingTacts < 0) {
            throw new ArgumentException("waitingTacts");
        }
        if (isNeedStop()) {
            throw new ModuleException("need stop");
        }
        long result = -1;
        values = values != null ? values.stream()
                .map(this::convertInput)
                .collect(Collectors.toList()) : null;
        if (waitingTacts == 0) {
            result = processParallel(managedIds, type, values, maxWorkInterval);
        } else {
            result = processLater(managedIds, type, values, waitingTacts, maxWorkInterval);
        }
        MessageType messageType = parallelMessageType(type);
        managedIds.forEach(managedId -> add(messageType, managedId.intValue()));
        add(MessageType.FLOW_CONTROL_EXECUTE_PARALLEL_WAITING_TACTS, waitingTacts.intValue());
        return result;
    }

    /** The flow-control message logged for each context that executeParallel starts. */
    private static MessageType parallelMessageType(CommandType type) {
        switch (type) {
            case START:
                return MessageType.FLOW_CONTROL_EXECUTE_PARALLEL_START;
            case EXECUTE:
                return MessageType.FLOW_CONTROL_EXECUTE_PARALLEL_EXECUTE;
            case UPDATE:
                return MessageType.FLOW_CONTROL_EXECUTE_PARALLEL_UPDATE;
            case STOP:
                return MessageType.FLOW_CONTROL_EXECUTE_PARALLEL_STOP;
            default:
                return null;
        }
    }

    /**
     * Treats the stored command as still running when it has no real creation time, or when its
     * lastNext exists without one. No stored command counts as finished.
     */
    private boolean isExecute(int managedId) {
        ICommandBean command = lastExecutedCommand.get(managedId);
        return command != null &&
                (command.getRealTimeCreated() == null ||
                        (command.getLastNext() != null &&
                                command.getLastNext().getRealTimeCreated() == null));
    }

    private boolean isExecute(IExecutionContextBean executionContextBean) {
        ICommandBean command = lastExecutedCommandDirect.get(executionContextBean.getId());
        return command != null &&
                (command.getRealTimeCreated() == null ||
                        (command.getLastNext() != null &&
                                command.getLastNext().getRealTimeCreated() == null));
    }

    /**
     * Only threads started through this tool since the last update or clean are known; an unknown
     * id reports inactive.
     */
    public boolean isThreadActive(long threadId) {
        IExecutionThreadBean executionThread = lastExecutedCommandInParallel.keySet().stream()
                .filter(et -> et.getId().equals(threadId)).findAny().orElse(null);
        return executionThread != null && executionThreadService.isExecute(executionThread);
    }

    /**
     * Prefers the command's lastNext over the command itself, and returns it only when it has
     * process actions. A command whose lastNext has no actions yields an empty list.
     */
    private List<ICommand> normalize(ICommandBean command) {
        command = command != null && command.getLastNext() != null ? command.getLastNext() : command;
        if (command != null && !CollectionUtils.isEmpty(command.getProcessActions())) {
            return List.of(command);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * The thread's command for the context: an EXECUTE command by the context's id, a command
     * without context (START, UPDATE, STOP) by the context's configuration id. Null when none.
     */
    private ICommandBean findInParallel(long threadId, IExecutionContextBean executionContext) {
        return lastExecutedCommandInParallel.entrySet().stream()
                .filter(e -> e.getKey().getId().equals(threadId))
                .flatMap(e -> e.getValue().stream())
                .filter(c -> c.getExecutionContext() != null
                        ? c.getExecutionContext().getId().equals(executionContext.getId())
                        : c.getConfiguration().getId().equals(executionContext.getConfigurationId()))
                .findAny().orElse(null);
    }

    /**
     * Same path as getMessages without source filters: non-error EXECUTE actions, DATA messages
     * only.
     */
    private List<IAction> commandToActions(List<ICommandBean> commands) {
        return filterAndConvert(filter(commands, false, ActionType.EXECUTE),
                MessageType.DATA, null);
    }

    /**
     * Empty while the command runs; afterwards the DATA messages of the normalised command for
     * that managed index.
     */
    public List<IAction> getMessagesFromExecuted(int managedId) {
        if (isExecute(managedId)) {
            return Collections.emptyList();
        }
        ICommandBean command = lastExecutedCommand.get(managedId);
        return commandToActions((List<ICommandBean>) (List) normalize(command));
    }

    /**
     * Empty while the thread is active. Otherwise the command is picked from the thread's commands
     * by the id of managed context managedId.
     */
    public List<IAction> getMessagesFromExecuted(long threadId, int managedId) {
        if (isThreadActive(threadId)) {
            return Collections.emptyList();
        }
        ICommandBean command = findInParallel(threadId, getExecutionContext(managedId));
        return commandToActions((List<ICommandBean>) (List) normalize(command));
    }

    /**
     * Like getMessagesFromExecuted, but returns the normalised command itself rather than its
     * messages.
     */
    public List<ICommand> getCommandsFromExecuted(int managedId) {
        if (isExecute(managedId)) {
            return Collections.emptyList();
        }
        ICommandBean command = lastExecutedCommand.get(managedId);
        return normalize(command);
    }

    public List<ICommand> getCommandsFromExecuted(long threadId, int managedId) {
        if (isThreadActive(threadId)) {
            return Collections.emptyList();
        }
        ICommandBean command = findInParallel(threadId, getExecutionContext(managedId));
        return normalize(command);
    }

    /**
     * releaseThread stops a still-running thread before forgetting its commands;
     * releaseThreadCache only forgets them. Unknown ids are ignored by both.
     */
    public void releaseThread(long threadId) {
        releaseThread(threadId, true);
    }

    public void releaseThreadCache(long threadId) {
        releaseThread(threadId, false);
    }

    private void releaseThread(long threadId, boolean needStop) {
        IExecutionThreadBean executionThread = lastExecutedCommandInParallel.keySet().stream()
                .filter(et -> et.getId().equals(threadId)).findAny().orElse(null);
        if (executionThread != null) {
            if (needStop && executionThreadService.isExecute(executionThread)) {
                executionThreadService.stop(executionThread);
            }
            cleanCommandCacheParallel(executionThread);
        }
    }

    /**
     * Removes the entry and resets its lastNext; a missing entry is a no-op.
     */
    private void cleanCommandCache(int managedId) {
        ICommandBean command = lastExecutedCommand.remove(managedId);
        if (command != null) {
            command.setLastNext(null);
        }
    }

    private void cleanCommandCacheParallel(IExecutionThreadBean executionThread) {
        List<ICommandBean> commands = lastExecutedCommandInParallel.remove(executionThread);
        if (commands != null) {
            commands.forEach(c -> {
                c.setLastNext(null);
            });
        }
    }

    private void cleanCommandCacheDirect(long ecId) {
        ICommandBean command = lastExecutedCommandDirect.remove(ecId);
        if (command != null) {
            command.setLastNext(null);
        }
    }

    /**
     * Wraps the managed context with its own configuration. The Optional is never empty here,
     * because getExecutionContext throws instead of returning null.
     */
    public Optional<IExecutionContext> getManagedExecutionContext(int id) {
        return Optional.of(getExecutionContext(id))
                .map(e -> new ExecutionContextN(moduleConfigurationVariableService,
                        moduleConfigurationSettingService,
                        moduleConfigurationService,
                        executionContextService,
                        contextSourceService,
                        containerService,
                        moduleDefinitionService,
                        moduleDefinitionTypeService,
                        this,
                        sourceFilterService,
                        processService,
                        shapeService,
                        moduleConfigurationService.findOne(e.getConfigurationId())
                                .orElseThrow(() -> new NotFindException("Configuration")),
                        e,
                        languageService));
    }

    // API for multiple modules and multiple containers

    public List<IModule> getModules() {
        // Lists every module definition, each wrapped in a Module view.
        return moduleDefinitionService.findAll().stream()
                .map(m -> new ru.garmebex.processor.service.process.tools.cfg.Module(moduleDefinitionService,
                        moduleDefinitionTypeService,
                        m))
                .collect(Collectors.toList());
    }

    public int countManagedConfigurations() {
        return executionContextManaged.countManagedConfigurations();
    }

    public Optional<IConfigurationManaged> getManagedConfiguration(int id) {
        return executionContextManaged.getManagedConfigurationManaged(id);
    }

    /**
     * The container and module must be the views this tool hands out, because both are cast.
     * Access is checked before anything is created, so a denied container creates nothing. The new
     * configuration uses name for both name arguments and belongs to the current application when
     * one is set. It is inserted at position id, or null is returned when creation yields nothing.
     */
    public IConfigurationManaged createConfiguration(int id, IContainer container, IModule module, String name) {
        ContainerN containerManagedObj = (ContainerN) container;
        checkAccess(containerManagedObj.getContainer());
        IModuleDefinitionBean moduleDefinitionBean = moduleDefinitionService.findOne(((ru.garmebex.processor.service.process.tools.cfg.Module) module)
                .getModuleDefinition().getName()).orElseThrow(() -> new NotFindException("Module"));
        IModuleConfigurationBean moduleConfigurationBean = moduleConfigurationService.create(
                containerManagedObj.getContainer(),
                moduleConfiguration.getApplicationId() != null
                        ? applicationService.findOneI(moduleConfiguration.getApplicationId()).get() : null,
                moduleDefinitionBean, name, name, null,
                null, null, null, null, null, true, false);
        if (moduleConfigurationBean != null) {
            ConfigurationManaged configurationManaged = new ConfigurationManaged(moduleConfigurationVariableService,
                    moduleConfigurationSettingService,
                    moduleConfigurationService,
                    executionContextService,
                    contextSourceService,
                    containerService,
                    moduleDefinitionService,
                    moduleDefinitionTypeService,
                    sourceFilterService,
                    this,
                    processService,
                    shapeService,
                    moduleConfigurationBean,
                    moduleDefinitionBean,
                    languageService);
            executionContextManaged.insertManagedConfiguration(id, configurationManaged);
            add(MessageType.CONFIGURATION_CONTROL_CONFIGURATION_CREATE, configurationManaged.getName());
            return configurationManaged;
        } else {
            return null;
        }
    }

    /**
     * Does nothing for an unknown id. Otherwise it removes the stored configuration, then the
     * managed entry, then logs the removal by name.
     */
    public void removeManagedConfiguration(int id) {
        executionContextManaged.getManagedConfiguration(id).ifPresent(c -> {
            IModuleConfigurationBean moduleConfiguration = ((ConfigurationN) c).getModuleConfiguration();
            moduleConfigurationService.remove(moduleConfiguration);
            executionContextManaged.removeManagedConfiguration(id);
            add(MessageType.CONFIGURATION_CONTROL_CONFIGURATION_REMOVE, c.getName());
        });
    }

    /**
     * This object serves as both the configuration and the flow control tool, so both getters
     * return it.
     */
    public ConfigurationControlTool getConfigurationControlTool() {
        return this;
    }

    public FlowControlTool getFlowControlTool() {
        return this;
    }

    /**
     * A stop is requested when the command's needStop is set, when the command has no execution
     * thread, or when that thread's needStop is set.
     */
    public boolean isNeedStop() {
        return processAction.getCommand().getNeedStop() != null
                || processAction.getCommand().getExecutionThread() == null
                || processAction.getCommand().getExecutionThread().getNeedStop() != null;
    }

    @Override
    public ExecutionContextManaged getExecutionContext() {
        return executionContextManaged;
    }

    @Override
    public void executeInSystemEnvironment(Runnable r) {
        ThreadUtils.runInClassLoader(mainClassLoader, r);
    }

    public boolean isActive() {
        return executionContextManaged.isActive();
    }

    public String getType() {
        return executionContextManaged.getType();
    }

    @Override
    public IExecutionContextBean getExecutionContextBean() {
        return executionContextBean;
    }

    /**
     * Everything is denied when the module definition does not enable management. Only the own
     * container and the containers below it pass.
     */
    @Override
    public void checkAccess(IContainerBean target) {
        if (!moduleDefinition.getUseManagement()) {
            throw new AccessDeniedException();
        }
        if (Objects.equals(target, containerBean) || containerService.findAllDescendants(containerBean).contains(target)) {
            return;
        }
        throw new AccessDeniedException();
    }

    /**
     * With management enabled, the tool's own configuration is always allowed; any other
     * configuration is judged by its container through the container rule.
     */
    @Override
    public void checkAccess(IModuleConfigurationBean target) {
        if (!moduleDefinition.getUseManagement()) {
            throw new AccessDeniedException();
        }
        if (Objects.equals(target, moduleConfiguration)) {
            return;
        }
        checkAccess(containerService.findOne(target.getContainerId()).get());
    }

    /**
     * Needs init, because executionThread is assigned there and nulled by clean.
     */
    public Long getThreadId() {
        return executionThread.getId();
    }

    public String getNickName() {
        return applicationService.getNickName();
    }

    // API for multiple configurations and threads

    public void executeNowDirect(CommandType type, IExecutionContextManaged managedEC, List<Object> values) {
        ValidateUtils.checkObject(type, "type");
        if (!Thread.currentThread().equals(currentThread)) {
            throw new ModuleException("this operation available only in main thread");
        }
        if (isNeedStop()) {
            throw new ModuleException("need stop");
        }
        values = values != null ? values.stream()
                .map(this::convertInput)
                .collect(Collectors.toList()) : null;
        IExecutionContextBean executionContext = ((ExecutionContextManaged) managedEC).getExecutionContext();
        String path = executionContextService.genPath(executionContext, containerBean, false);
        process(executionContext, path, type, values);
        switch (type) {
            case START:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_START, path);
                break;
            case EXECUTE:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_EXECUTE, path);
                break;
            case UPDATE:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_UPDATE, path);
                break;
            case STOP:
                add(MessageType.FLOW_CONTROL_EXECUTE_NOW_STOP, path);
                break;
        }
    }

    public long executeParallelDirect(CommandType type, List<IExecutionContextManaged> managedECs, List<Object> values,
                                      Integer waitingTacts, Integer maxWorkInterval) {
        // Same rules as executeParallel, but the contexts are given directly and messages name
        // them by the paths generated against this container.
        ValidateUtils.checkCollection(managedECs, "managedECs");
        ValidateUtils.checkObject(type, "type");
        if (waitingTacts == null) {
            waitingTacts = 0;
        }
        if (waitingTacts < 0) {
            throw new ArgumentException("waitingTacts");
        }
        if (isNeedStop()) {
            throw new ModuleException("need stop");
        }
        values = values != null ? values.stream()
                .map(this::convertInput)
                .collect(Collectors.toList()) : null;
        // Contexts and their paths stay in the same order, and the paths are joined with commas
        // for logging and error text.
        List<IExecutionContextBean> executionContexts = managedECs.stream()
                .map(managedEC -> ((ExecutionContextManaged) managedEC).getExecutionContext())
                .collect(Collectors.toList());
        List<String> paths = executionContexts.stream()
                .map(executionContext -> executionContextService.genPath(executionContext, containerBean, false))
                .collect(Collectors.toList());
        long result;
        if (waitingTacts == 0) {
            result = processParallel(executionContexts, type, values, maxWorkInterval, String.join(",", paths));
        } else {
            result = processLater(executionContexts, type, values, waitingTacts, maxWorkInterval, String.join(",", paths));
        }
        MessageType messageType = parallelMessageType(type);
        paths.forEach(path -> add(messageType, path));
        add(MessageType.FLOW_CONTROL_EXECUTE_PARALLEL_WAITING_TACTS, waitingTacts.intValue());
        return result;
    }

    /**
     * Empty while the command runs; afterwards the DATA messages of the normalised command stored
     * for that context id.
     */
    public List<IAction> getMessagesFromExecutedDirect(IExecutionContextManaged managedEC) {
        IExecutionContextBean executionContext = ((ExecutionContextManaged) managedEC).getExecutionContext();
        if (isExecute(executionContext)) {
            return Collections.emptyList();
        }
        ICommandBean command = lastExecutedCommandDirect.get(executionContext.getId());
        return commandToActions((List<ICommandBean>) (List) normalize(command));
    }

    /**
     * Empty while the thread runs; afterwards the thread's command is picked by this context's id
     * or its configuration id.
     */
    public List<IAction> getMessagesFromExecutedDirect(long threadId, IExecutionContextManaged managedEC) {
        if (isThreadActive(threadId)) {
            return Collections.emptyList();
        }
        IExecutionContextBean executionContext = ((ExecutionContextManaged) managedEC).getExecutionContext();
        ICommandBean command = findInParallel(threadId, executionContext);
        return commandToActions((List<ICommandBean>) (List) normalize(command));
    }

    /**
     * Returns the normalised command stored for the context id, or an empty list while it still
     * runs.
     */
    public List<ICommand> getCommandsFromExecutedDirect(IExecutionContextManaged managedEC) {
        IExecutionContextBean executionContext = ((ExecutionContextManaged) managedEC).getExecutionContext();
        if (isExecute(executionContext)) {
            return Collections.emptyList();
        }
        ICommandBean command = lastExecutedCommandDirect.get(executionContext.getId());
        return normalize(command);
    }

    public List<ICommand> getCommandsFromExecutedDirect(long threadId, IExecutionContextManaged managedEC) {
        if (isThreadActive(threadId)) {
            return Collections.emptyList();
        }
        IExecutionContextBean executionContext = ((ExecutionContextManaged) managedEC).getExecutionContext();
        ICommandBean command = findInParallel(threadId, executionContext);
        return normalize(command);
    }

}
