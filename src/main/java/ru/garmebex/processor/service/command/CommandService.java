/*
 * Declares how the processor handles commands. A command is built with the next position of its
 * module configuration, then registered through create. Positions come from counters held per
 * configuration id. Lookups come in parallel overloads for a configuration, an execution context
 * or a container. They select by position range, by the last N, by creation date or by message
 * value, and the forms taking externalCache fold that list into the result. A separate queue holds
 * command groups for automatic execution until their tact delay has passed.
 */
package ru.garmebex.processor.service.command;

import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.DummyCommandHolder;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;

/**
 * Builds, registers and looks up commands of module configurations. The scheduler calls init
 * during startup and stop during shutdown.
 */
public interface CommandService {

    void init();

    void stop();

    void cleanCache();

    /**
     * Builds a new command with the next position of its configuration. The command is not
     * registered until create is called.
     */
    ICommandBean build(IModuleConfigurationBean configuration, CommandType type, IExecutionContextBean executionContext);

    /**
     * Extends the three-argument build with a parent command and an execution thread for the new
     * command.
     */
    ICommandBean build(IModuleConfigurationBean configuration, CommandType type, IExecutionContextBean executionContext, ICommandBean parentCommand, IExecutionThreadBean executionThread);

    /**
     * Registers a built command and returns the registered instance.
     */
    ICommandBean create(ICommandBean command);

    /**
     * Position counters are kept per module configuration id.
     */
    AtomicLong getPositionCounter(Long id);

    Long getLastCommandPosition(IModuleConfigurationBean configuration);

    Long getLastExistCommandPosition(IModuleConfigurationBean configuration);

    /**
     * Queues a group of commands that becomes due after waitingTacts scheduler tacts;
     * findAllNotExecuted takes the due groups out of the queue.
     */
    void addToAutoExecutingList(List<ICommandBean> commands, int waitingTacts);

    /**
     * Returns one inner list per group given to addToAutoExecutingList that has become due.
     * Because each call takes those groups out, a second call in the same tact does not return
     * them again.
     */
    List<List<ICommandBean>> findAllNotExecuted();

    /**
     * Position lookups cover the range (startPosition, endPosition]. An externalCache, when given,
     * is merged with the service's own buffer.
     */
    List<ICommandBean> find(IModuleConfigurationBean configuration, long startPosition, long endPosition);

    /**
     * The externalCache form lets a caller put commands it holds itself into the same
     * (startPosition, endPosition] selection.
     */
    List<ICommandBean> find(IModuleConfigurationBean configuration, long startPosition, long endPosition, List<ICommandBean> externalCache);

    /**
     * Same position range, limited to the commands of one execution context rather than the whole
     * configuration.
     */
    List<ICommandBean> find(IExecutionContextBean executionContext, long startPosition, long endPosition);

    List<ICommandBean> find(IExecutionContextBean executionContext, long startPosition, long endPosition, List<ICommandBean> externalCache);

    /**
     * The last count commands, oldest first.
     */
    List<ICommandBean> findLast(IModuleConfigurationBean configuration, int count);

    /**
     * The last count are picked from the merged set of the service buffer and externalCache, still
     * oldest first.
     */
    List<ICommandBean> findLast(IModuleConfigurationBean configuration, int count, List<ICommandBean> externalCache);

    /**
     * Same last-count lookup, limited to one execution context's commands.
     */
    List<ICommandBean> findLast(IExecutionContextBean executionContext, int count);

    List<ICommandBean> findLast(IExecutionContextBean executionContext, int count, List<ICommandBean> externalCache);

    /**
     * Counts the commands in the same (startPosition, endPosition] range that the matching find
     * selects.
     */
    int count(IModuleConfigurationBean configuration, long startPosition, long endPosition, List<ICommandBean> externalCache);

    int count(IExecutionContextBean executionContext, long startPosition, long endPosition, List<ICommandBean> externalCache);

    /**
     * Counts the configuration's commands with no position bound, since no range is passed.
     */
    int count(IModuleConfigurationBean configuration, List<ICommandBean> externalCache);

    /**
     * Returns the window [fromIndex, toIndex) of the position-ordered result for the range.
     */
    List<ICommandBean> findByPositionInResultList(IModuleConfigurationBean configuration, long startPosition, long endPosition, int fromIndex, int toIndex, List<ICommandBean> externalCache);

    /**
     * Same window over one execution context's commands. Example: a range holding positions 11 to
     * 20 with fromIndex 2 and toIndex 5 yields the commands at positions 13, 14 and 15.
     */
    List<ICommandBean> findByPositionInResultList(IExecutionContextBean executionContext, long startPosition, long endPosition, int fromIndex, int toIndex, List<ICommandBean> externalCache);

    /**
     * Finds executed commands by date and by a string or number value of their messages,
     * optionally at a path inside object-array messages.
     */
    List<ICommandBean> find(IModuleConfigurationBean configuration, Date startDate, Date endDate,
                            boolean needStrEquals, String strValue, Double minValue, Double maxValue,
                            String path);

    /**
     * Same date and message-value search, limited to the commands of one execution context.
     */
    List<ICommandBean> find(IExecutionContextBean executionContext, Date startDate, Date endDate,
                            boolean needStrEquals, String strValue, Double minValue, Double maxValue,
                            String path);

    /**
     * Keeps the commands in (startPosition, endPosition] and, when a context is given, only its
     * commands. A null bound leaves that side open.
     */
    List<ICommandBean> filter(List<ICommandBean> commands, Long startPosition, Long endPosition, IExecutionContextBean executionContext);

    /**
     * Finds commands by their creation date.
     */
    List<ICommandBean> find(IModuleConfigurationBean configuration, Date startDate, Date endDate);

    /**
     * Same creation-date search, limited to the commands of one execution context.
     */
    List<ICommandBean> find(IExecutionContextBean executionContext, Date startDate, Date endDate);

    /**
     * True for a rejected command, a command without actions, or a command with an action in
     * error.
     */
    boolean isError(ICommandBean command);

    /**
     * Builds the commands that a dummy command holder hands to the commands it triggers.
     */
    List<ICommandBean> getDummyCommands(DummyCommandHolder dummyCommandHolder);

    void handleModuleConfigurationRemove(ModuleConfigurationRemoveEvent moduleConfigurationRemoveEvent);

    /**
     * Container lookups merge the results of all module configurations of the container.
     */
    List<ICommandBean> findLast(IContainerBean containerBean, int count);

    /**
     * Counts over every module configuration of the container, with externalCache folded in as in
     * the configuration form.
     */
    int count(IContainerBean containerBean, List<ICommandBean> externalCache);

    /**
     * Merged result of the same position range taken over every configuration of the container.
     */
    List<ICommandBean> find(IContainerBean containerBean, long startPosition, long endPosition, List<ICommandBean> externalCache);
}
