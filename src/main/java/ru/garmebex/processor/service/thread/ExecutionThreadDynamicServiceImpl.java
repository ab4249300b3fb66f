/*
 * Keeps one ExecutionThreadExecutor per bean id in a concurrent map and runs each on the shared
 * ExecutorService. execute validates the bean and hands it to getNew, which builds the executor,
 * submits it and registers it along with its Future. The stop methods only flag executors. Actual
 * termination and removal happen when updateThreads is called repeatedly, because it drives each
 * executor's update state machine and drops entries whose isExecuted turns true. destroy combines
 * both: it flags everything, then polls updateThreads until the map drains, and only then shuts
 * the pool down.
 */
package ru.garmebex.processor.service.thread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.utils.StatisticsService;

public class ExecutionThreadDynamicServiceImpl implements ExecutionThreadDynamicService {

    private final LoggerObj logger = new LoggerObj(getClass());
    /**
     * Entries leave this map only through remove, which requires the executor to be idle, or
     * through updateThreads once the executor reports isExecuted.
     */
    private final Map<Long, ExecutionThreadExecutor> executionThreadDynamicMap;
    private final StatisticsService statisticsService;
    /**
     * Passed to each executor, where it serves as a period in milliseconds for sleeps and timeout
     * arithmetic.
     */
    private final Integer threadPeriod;
    private final Integer threadMaxWorkModulePeriodsDefault;
    private final ProcessService processService;
    private final ExecutorService threadAsyncExecutor;
    private final ClassLoader mainClassLoader;
    /**
     * Milliseconds destroy sleeps between housekeeping passes.
     */
    private final Integer threadUpdatePeriod;

    public ExecutionThreadDynamicServiceImpl(ProcessService processService,
                                             StatisticsService statisticsService,
                                             Integer threadPeriod,
                                             Integer threadMaxWorkModulePeriodsDefault,
                                             ExecutorService threadAsyncExecutor,
                                             ClassLoader mainClassLoader,
                                             Integer threadUpdatePeriod) {
        this.processService = processService;
        this.statisticsService = statisticsService;
        this.threadPeriod = threadPeriod;
        this.threadMaxWorkModulePeriodsDefault = threadMaxWorkModulePeriodsDefault;
        this.threadAsyncExecutor = threadAsyncExecutor;
        this.mainClassLoader = mainClassLoader;
        this.threadUpdatePeriod = threadUpdatePeriod;
        executionThreadDynamicMap = new ConcurrentHashMap<>();
    }

    public void destroy() {
        logger.debug("start destroy");
        stopAll();
        // stopAll only sets flags, and an executor leaves the map only after several update passes
        // (stopThread, then clean at least 100 ms later). The loop therefore keeps calling
        // updateThreads with forceStop true, which escalates a stuck executor to a forced stop
        // after its first threadPeriod.
        while (!executionThreadDynamicMap.isEmpty()) {
            try {
                Thread.sleep(threadUpdatePeriod);
            } catch (InterruptedException e) {
            }
            updateThreads(true);
        }
        // Shutdown comes last, so no registered executor is still waiting on the pool.
        threadAsyncExecutor.shutdown();
        logger.debug("stop destroy");
    }

    @Override
    public boolean isExecute(IExecutionThreadBean executionThread) {
        var result = find(executionThread);
        // False both for an unknown id and for an executor whose run has ended but which has not
        // been reaped yet.
        return result != null && result.isWork();
    }

    @Override
    public boolean exist(IExecutionThreadBean executionThread) {
        return find(executionThread) != null;
    }

    private ExecutionThreadExecutor find(IExecutionThreadBean executionThread) {
        return executionThreadDynamicMap.get(executionThread.getId());
    }

    @Override
    public List<IExecutionThreadBean> getAll() {
        // Snapshot of the beans; it includes executors that have finished but are still in the
        // map.
        return executionThreadDynamicMap.values().stream().map(ExecutionThreadExecutor::getExecutionThreadBean).collect(Collectors.toList());
    }

    @Override
    public void execute(IExecutionThreadBean executionThread) {
        ValidateUtils.checkMainMin(executionThread, "cfg");
        ExecutionThreadExecutor executionThreadExecutor = find(executionThread);
        // Any existing entry blocks a new start, even an idle one, until updateThreads reaps it or
        // remove drops it.
        if (executionThreadExecutor != null) {
            throw new MainException(String.format("error while execute ExecutionThread %d , is already exist", executionThread.getId()));
        }
        if (isExecute(executionThread)) {
            throw new MainException(String.format("error while execute ExecutionThread %d , is already execute", executionThread.getId()));
        }
        // getNew repeats the existence check under its lock, so the checks above are only a fast
        // path.
        getNew(executionThread);
    }

    @Override
    public void stop(IExecutionThreadBean executionThread) {
        ExecutionThreadExecutor executionThreadExecutor = find(executionThread);
        if (executionThreadExecutor != null) {
            // Only requests the stop; the worker ends later through run's need-stop check and the
            // updateThreads passes.
            executionThreadExecutor.stop();

        }
    }


    @Override
    public void stopAll() {
        // Idle executors are skipped because their run has already left the command loop.
        executionThreadDynamicMap.values().stream().filter(ExecutionThreadExecutor::isWork).forEach(ExecutionThreadExecutor::stop);
    }

    @Override
    public void remove(IExecutionThreadBean executionThread) {
        ExecutionThreadExecutor result = find(executionThread);
        if (result == null) {
            return;
        }
        // A running executor must be stopped and allowed to finish first; an unknown id is
        // silently ignored above.
        if (result.isWork()) {
            throw new MainException(String.format("error while stop ExecutionThread %d , is execute", executionThread.getId()));
        }
        executionThreadDynamicMap.remove(executionThread.getId());
    }

    /**
     * At most one executor per bean id; a second request for the same id always throws, whatever
     * its state. Synchronized, so two racing requests cannot both pass the check.
     */
    private synchronized ExecutionThreadExecutor getNew(IExecutionThreadBean executionThread) {
        ExecutionThreadExecutor result = executionThreadDynamicMap.get(executionThread.getId());
        if (result != null) {
            if (isExecute(executionThread)) {
                throw new MainException(String.format("error while execute ExecutionThread %d , is already execute", executionThread.getId()));
            }
            throw new MainException(String.format("error while execute ExecutionThread %d , is already exist but not work", executionThread.getId()));
        }
        result = new ExecutionThreadExecutor(processService,
                statisticsService,
                executionThread,
                mainClassLoader,
                threadPeriod,
                threadMaxWorkModulePeriodsDefault);
        logger.debug("execute thread {}", executionThread.getId());
        // The task may start running before the next two lines. update is reached only through the
        // map, and the put comes after setSubmit, so every executor the updater sees already holds
        // its Future for cancel calls.
        Future<?> submit = threadAsyncExecutor.submit(result);
        result.setSubmit(submit);
        executionThreadDynamicMap.put(executionThread.getId(), result);
        logger.debug("creating new ProcessDynamic for cfg {}", executionThread.getId());
        return result;
    }

    @Override
    public List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean executionThread) {
        ExecutionThreadExecutor executionThreadExecutor = find(executionThread);
        if (executionThreadExecutor != null && executionThreadExecutor.isWork()) {
            return executionThreadExecutor.getCurrentCommandStockToList();
        } else {
            // Also empty once the executor has stopped working, even if its bean still holds
            // stock.
            return List.of();
        }
    }

    @Override
    public void updateThreads(boolean forceStop) {
        // Iterates over a copy so entries can be removed during the pass. The two-argument remove
        // deletes the entry only while the id still maps to this exact executor.
        new ArrayList<>(executionThreadDynamicMap.values()).forEach(t -> {
            t.update(forceStop);
            if (t.isExecuted()) {
                executionThreadDynamicMap.remove(t.getExecutionThreadBean().getId(), t);
            }
        });
    }
}
