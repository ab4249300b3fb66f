/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.tools.execution;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.ICommand;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.IExecutionContextManaged;
import ru.garmebex.api.enumeration.CommandType;

/**
 * Runs commands on the execution contexts the running one manages, at once or in a new thread,
 * and reads their results. A managed id is a position in the context's execution-context list.
 */
public interface FlowControlTool {

    int countManagedExecutionContexts();

    Optional<IExecutionContext> getManagedExecutionContext(int id);

    /**
     * Runs a command on a managed context in the calling thread, with values as input.
     */
    void executeNow(CommandType type, int managedId, List<Object> values);

    /**
     * Runs the commands in a new thread after waitingTacts tacts; returns the thread id or -1.
     */
    long executeParallel(CommandType type, List<Integer> managedIds, List<Object> values,
                         Integer waitingTacts, Integer maxWorkInterval);

    boolean isThreadActive(long threadId);

    /**
     * Results of the last run; empty while it is still going.
     */
    List<IAction> getMessagesFromExecuted(int managedId);

    List<IAction> getMessagesFromExecuted(long threadId, int managedId);

    List<ICommand> getCommandsFromExecuted(int managedId);

    List<ICommand> getCommandsFromExecuted(long threadId, int managedId);

    /**
     * Stops a tracked thread and forgets it.
     */
    void releaseThread(long threadId);

    /**
     * Forgets a tracked thread without stopping it.
     */
    void releaseThreadCache(long threadId);

    void executeNowDirect(CommandType type, IExecutionContextManaged managedEC, List<Object> values);

    long executeParallelDirect(CommandType type, List<IExecutionContextManaged> managedECs, List<Object> values,
                               Integer waitingTacts, Integer maxWorkInterval);

    List<IAction> getMessagesFromExecutedDirect(IExecutionContextManaged managedEC);

    List<IAction> getMessagesFromExecutedDirect(long threadId, IExecutionContextManaged managedEC);

    List<ICommand> getCommandsFromExecutedDirect(IExecutionContextManaged managedEC);

    List<ICommand> getCommandsFromExecutedDirect(long threadId, IExecutionContextManaged managedEC);
}
