package ru.garmebex.processor.service.thread;

import java.util.List;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;

public interface ExecutionThreadDynamicService {

    boolean isExecute(IExecutionThreadBean cfg);

    boolean exist(IExecutionThreadBean cfg);

    List<IExecutionThreadBean> getAll();

    void execute(IExecutionThreadBean cfg);

    void stop(IExecutionThreadBean cfg);

    void stopAll();

    void remove(IExecutionThreadBean cfg);

    List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean cfg);

    /**
     * forceStop true force-stops threads already asked to stop without waiting out the configured
     * maximum number of periods.
     */
    void updateThreads(boolean forceStop);

}
