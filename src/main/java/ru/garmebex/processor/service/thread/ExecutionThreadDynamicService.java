/*
 * Contract for a registry of execution threads keyed by their bean, covering starting one per
 * bean, asking whether it exists or runs, requesting stops, removing an entry, reading its command
 * stock, and periodic housekeeping through updateThreads.
 */
package ru.garmebex.processor.service.thread;

import java.util.List;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;

public interface ExecutionThreadDynamicService {

    boolean isExecute(IExecutionThreadBean executionThread);

    boolean exist(IExecutionThreadBean executionThread);

    List<IExecutionThreadBean> getAll();

    void execute(IExecutionThreadBean executionThread);

    void stop(IExecutionThreadBean executionThread);

    void stopAll();

    void remove(IExecutionThreadBean executionThread);

    List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean executionThread);

    void updateThreads(boolean forceStop);

}
