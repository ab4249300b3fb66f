/*
 * Contract for launching and supervising command lists as execution threads. A list can be started
 * at once, after a number of waiting tacts, or synchronously, each time with a parent bean and
 * application ids, and the resulting bean is returned. The remaining methods look threads up, stop
 * them, report status and command stock, and run periodic housekeeping.
 */
package ru.garmebex.processor.service.thread;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;

public interface ExecutionThreadService {

    Optional<IExecutionThreadBean> findOne(Long id);

    List<IExecutionThreadBean> getAllWorks();

    IExecutionThreadBean execute(List<ICommandBean> commands, Integer maxWorkInterval, IExecutionThreadBean parent, Long applicationId, Long applicationInstanceId);

    /**
     * waitingTacts is a primitive int and cannot be null, unlike the boxed maxWorkInterval.
     */
    IExecutionThreadBean executeLater(List<ICommandBean> commands, int waitingTacts, Integer maxWorkInterval, IExecutionThreadBean parent, Long applicationId, Long applicationInstanceId);

    /**
     * Takes no maxWorkInterval, unlike execute and executeLater.
     */
    IExecutionThreadBean executeSync(List<ICommandBean> commands, IExecutionThreadBean parent, Long applicationId, Long applicationInstanceId);

    void stop(IExecutionThreadBean executionThread);

    void sync();

    boolean isExecute(IExecutionThreadBean executionThread);

    List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean executionThread);

    void stopAll();

    void updateThreads(boolean forceStop);
}
