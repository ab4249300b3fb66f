package ru.garmebex.processor.service.thread;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;

public interface ExecutionThreadService {

    Optional<IExecutionThreadBean> findOne(Long id);

    List<IExecutionThreadBean> getAllWorks();

    IExecutionThreadBean execute(List<ICommandBean> commands, Integer priority, IExecutionThreadBean cfg, Long executionContextId, Long parentExecutionId);

    /**
     * delay is a primitive int and cannot be null, unlike the boxed priority.
     */
    IExecutionThreadBean executeLater(List<ICommandBean> commands, int delay, Integer priority, IExecutionThreadBean cfg, Long executionContextId, Long parentExecutionId);

    /**
     * Takes no priority, unlike execute and executeLater.
     */
    IExecutionThreadBean executeSync(List<ICommandBean> commands, IExecutionThreadBean cfg, Long executionContextId, Long parentExecutionId);

    void stop(IExecutionThreadBean cfg);

    void sync();

    boolean isExecute(IExecutionThreadBean cfg);

    List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean cfg);

    void stopAll();

    void updateThreads(boolean forceStop);
}
