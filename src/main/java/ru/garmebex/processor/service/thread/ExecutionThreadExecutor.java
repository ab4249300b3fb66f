/*
 * Runs one bean's command list on a pool thread and lets a separate updater supervise and tear it
 * down. run polls commands one at a time until the list is empty or the bean carries a need-stop
 * timestamp, clearing the command stock after each one. update, called periodically by the owning
 * service, moves through these states: while working, it checks the whole-block tick limit and the
 * per-command wall-clock limits; once a stop is requested, it interrupts or cancels and escalates
 * to a forced stop; after the worker ends, stopThread runs once; then clean, at least 100 ms
 * later, sets stopped so isExecuted reports completion.
 */
package ru.garmebex.processor.service.thread;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.utils.StatisticsService;

public class ExecutionThreadExecutor implements Runnable {

    private final LoggerObj logger = new LoggerObj(getClass());
    private final ProcessService processService;
    private final StatisticsService statisticsService;
    private final IExecutionThreadBean executionThreadBean;
    private final ClassLoader mainClassLoader;
    /**
     * Private copy of the bean's commands, consumed by poll in run; stop still logs the bean's
     * full list.
     */
    private final LinkedList<ICommandBean> commands;
    private final Integer threadPeriod;
    private final Integer threadMaxWorkModulePeriodsDefault;
    /**
     * Volatile so the updater thread sees the command run is processing.
     */
    private volatile ICommandBean currentCommand;
    /**
     * True from the start of run until its finally block; forceStop can also clear it.
     */
    private volatile boolean executorWork;
    /**
     * Stays null until run starts, and update does nothing while it is null.
     */
    private Thread thread;
    private Future<?> submit;
    /**
     * needForceStop, stopTime and stopped are the later stages of update's state machine: forced,
     * torn down, cleaned.
     */
    private boolean needForceStop;
    private Instant stopTime;
    private boolean stopped;
    /**
     * Null until run starts, so the block timeout cannot fire before then.
     */
    private TimeCalculation timeCalculationThread;

    /**
     * Whole-block limit counted in scheduler ticks from statisticsService rather than in
     * milliseconds. A negative maxWorkInterval means no limit and leaves maxIteration null.
     * Example: counter 100 at start with maxWorkInterval 5 gives maxIteration 105, so the timeout
     * fires once the counter reaches 106.
     */
    private class TimeCalculation {

        private Long startIteration;
        private Integer maxWorkInterval;
        private Long maxIteration;

        public TimeCalculation(Integer maxWorkInterval) {
            this.startIteration = statisticsService.getTriggerSchedulerCounter();
            this.maxWorkInterval = maxWorkInterval;
            if (maxWorkInterval > -1) {
                this.maxIteration = startIteration + maxWorkInterval;
            }
        }

        public boolean isTimeout() {
            // The first operand short-circuits, so the null maxIteration of the unlimited case is
            // never unboxed.
            return this.maxWorkInterval > -1 && statisticsService.getTriggerSchedulerCounter() > this.maxIteration;
        }
    }

    public ExecutionThreadExecutor(ProcessService processService,
                                   StatisticsService statisticsService,
                                   IExecutionThreadBean executionThreadBean,
                                   ClassLoader mainClassLoader,
                                   Integer threadPeriod,
                                   Integer threadMaxWorkModulePeriodsDefault) {
        this.processService = processService;
        this.statisticsService = statisticsService;
        this.executionThreadBean = executionThreadBean;
        this.mainClassLoader = mainClassLoader;
        this.commands = new LinkedList<>(executionThreadBean.getCommands());
        this.threadPeriod = threadPeriod;
        this.threadMaxWorkModulePeriodsDefault = threadMaxWorkModulePeriodsDefault;
        this.currentCommand = null;
        this.executorWork = false;
        this.thread = null;
        this.timeCalculationThread = null;
        this.needForceStop = false;
        this.stopTime = null;
        this.stopped = false;
    }


    @Override
    public void run() {
        try {
            // update returns early while thread is null, so it must be set before anything can
            // fail, and only after executorWork, so update never sees a thread that is not working.
            executorWork = true;
            thread = Thread.currentThread();
            executionThreadBean.setThread(thread);
            executionThreadBean.setStart(new Date());
            timeCalculationThread = new TimeCalculation(executionThreadBean.getMaxWorkInterval());
            thread.setName(String.format("ExecutionThread_%d", executionThreadBean.getId()));

            // The stop flag is checked before each command, so a stop request skips the remaining
            // commands but does not abort the current one by itself.
            while (CollectionUtils.isNotEmpty(commands) && !isNeedStop()) {
                try {
                    ICommandBean currentCommandTmp = commands.poll();
                    currentCommand = currentCommandTmp;
                    processService.execute(currentCommandTmp);

                } catch (Throwable e) {
                    ICommandBean realCurrentCommand = getRealCurrentCommand();
                    logger.error("cfgId={}, ecId={} ", realCurrentCommand != null && realCurrentCommand.getConfiguration() != null ? realCurrentCommand.getConfiguration().getId() : -1L,
                            realCurrentCommand != null && realCurrentCommand.getExecutionContext() != null ? realCurrentCommand.getExecutionContext().getId() : -1L, e);
                }
                // Runs after success and failure alike, so the per-command checks in
                // updateWorkThread only ever see the stock of the command in progress; the catch
                // above reads it before this clear.
                getExecutionThreadBean().getCommandStock().clear();
            }
        } finally {
            // Clearing this flag is what moves update to stopThread on its next pass.
            executorWork = false;
            executionThreadBean.setStop(new Date());
            try {
                synchronized (this) {
                    // Wakes any thread waiting on this executor's monitor for the run to finish.
                    notifyAll();
                }
            } catch (Exception e) {
                logger.warn("error while notify {}", e.getMessage());
            }
            // Restores the pool thread's context class loader before the pool reuses the thread.
            thread.setContextClassLoader(mainClassLoader);
        }
    }

    public boolean isNeedStop() {
        // The bean's need-stop value is a millisecond timestamp; updateNeedStopThread subtracts it
        // from the current time.
        return executionThreadBean.getNeedStop() != null;
    }

    private Thread getThread() {
        return thread;
    }

    public boolean isWork() {
        return executorWork;
    }

    private ICommandBean getCurrentCommand() {
        return currentCommand;
    }

    private Future<?> getSubmit() {
        return submit;
    }

    public void setSubmit(Future<?> submit) {
        this.submit = submit;
    }

    public List<ICommandBean> getCurrentCommandStockToList() {
        // Copies the stock before streaming and keeps only entries whose real creation time is
        // unset; the result is never null.
        return getExecutionThreadBean() != null && getExecutionThreadBean().getCommandStock() != null ? new ArrayList<>(getExecutionThreadBean().getCommandStock()).stream().filter(c -> c.getRealTimeCreated() == null).collect(Collectors.toList()) : new ArrayList<>();
    }

    private ICommandBean getRealCurrentCommand() {
        //list cannot be null
        var currentCommandStock = getCurrentCommandStockToList();
        // Prefers the newest matching stock entry, since that is closer to where a failure
        // happened than the top-level command.
        return currentCommandStock != null && !currentCommandStock.isEmpty() ? currentCommandStock.get(currentCommandStock.size() - 1) : currentCommand;
    }

    public IExecutionThreadBean getExecutionThreadBean() {
        return executionThreadBean;
    }

    private boolean timeCalculationThreadIsTimeout() {
        return timeCalculationThread != null && timeCalculationThread.isTimeout();
    }

    public boolean isNeedForceStop() {
        return needForceStop;
    }

    private void setNeedForceStop() {
        this.needForceStop = true;
    }

    /**
     * Branch order matters: `&&` binds tighter than `||` in the third condition, so stopThread
     * runs when the worker has ended, or when a stop was both requested and forced. Because
     * stopTime is set in stopThread's finally, that branch runs once, and clean takes over on
     * later passes.
     */
    public void update(boolean forceStop) {
        if (thread == null) {
            return;
        }
        if (isWork() && !isNeedStop() && !isNeedForceStop()) {
            updateWorkThread();
        } else if (isWork() && isNeedStop() && !isNeedForceStop()) {
            updateNeedStopThread(forceStop);
        } else if (stopTime == null && (!isWork() || isNeedStop() && isNeedForceStop())) {
            stopThread();
        } else if (stopTime != null) {
            clean();
        }
    }

    public void updateWorkThread() {
        List<ICommandBean> currentCommandStock = getCurrentCommandStockToList();
        //проверка на превышение времени на выполнение всего блока команд в целом
        if (timeCalculationThreadIsTimeout()) {
            logger.warn("stop thread {} by timeout", getExecutionThreadBean().getId());
            stop();
            return;
        }
        //если пока ничего не происходит то и проверок из начала этого condition тоже желательно не делать
        if (currentCommandStock.isEmpty()) {
            return;
        }
        //проверка на timeout для конкретной action если заранее не был получен сигнал на остановку
        currentCommandStock.stream()
                .filter(c -> c.getNeedStop() == null
                        && c.getStartProcessed() != null
                        && c.getMaxWorkInterval() > -1)
                .forEach(c -> {
                    // The limit is threadPeriod times the command's interval, in milliseconds; the
                    // long cast keeps the product from overflowing int. Example: threadPeriod 1000
                    // and interval 30 flag the command 30000 ms after it started processing.
                    if (c.getStartProcessed().getTime() + ((long) threadPeriod * c.getMaxWorkInterval()) < System.currentTimeMillis()) {
                        logger.warn("ActionProcess {} {} timeout", c.getConfiguration().getId(), c.getPosition());
                        c.needStop();
                    }
                });

        //проверка на превышение времени общего ожидания остановки, если вышли за пределы то сигнал на принудительное закрытие
        List<ICommandBean> needStopList = currentCommandStock.stream().filter(c -> c.getNeedStop() != null).collect(Collectors.toList());
        if (!needStopList.isEmpty()) {
            // Only the newest flagged command is considered for an interrupt.
            interruptThread(needStopList.get(needStopList.size() - 1));
        }
    }

    public void updateNeedStopThread(boolean forceStop) {
        // Milliseconds since the stop was requested; nothing happens until at least one
        // threadPeriod has passed.
        var diffTime = System.currentTimeMillis() - getExecutionThreadBean().getNeedStop();
        if (isWork()
                && getExecutionThreadBean().getNeedStop() != null
                && diffTime >= threadPeriod) {
            try {
                // If the Future is already done while the thread is still alive, cancel would have
                // no effect, so the thread is interrupted directly; otherwise cancel(true) does
                // the interrupting.
                if (getSubmit().isDone()) {
                    if (getThread().isAlive()) {
                        getThread().interrupt();
                    }
                } else {
                    getSubmit().cancel(true);
                }
            } catch (Throwable e) {
                logger.error("thread error", e);
            } finally {
                // The integer division counts whole elapsed periods. With threadPeriod 1000 and a
                // default of 10, the force flag is set from 11000 ms onward, or at once when
                // forceStop is true; update then switches to stopThread.
                if (forceStop || diffTime / threadPeriod > threadMaxWorkModulePeriodsDefault) {
                    logger.error("thread {} not stop", getThread().getName());
                    setNeedForceStop();
                }
            }
        }
    }

    private void interruptThread(ICommandBean command) {
        if (isWork()
                && command != null
                && command.getNeedStop() != null
                && (System.currentTimeMillis() - command.getNeedStop() > threadPeriod)) {
            // Interrupts the worker without cancelling, so run catches the failure and continues
            // with the next command.
            getThread().interrupt();
        }
    }

    /**
     * Only flags the bean and every stock command and logs their ids; the thread itself is left to
     * the update passes.
     */
    public void stop() {
        logger.debug("start stop");
        String commandStock = getCurrentCommandStockToList().stream().map(c -> c.getConfiguration().getId() + (c.getExecutionContext() != null ? " " + c.getExecutionContext().getId() : "")).collect(Collectors.joining(","));
        String commands = new ArrayList<>(executionThreadBean.getCommands()).stream().map(c -> c.getConfiguration().getId() + (c.getExecutionContext() != null ? " " + c.getExecutionContext().getId() : "")).collect(Collectors.joining(","));
        logger.info("Force stop ExecutionThread {}, commands: {}, command stock: {}", getExecutionThreadBean().getId(), commands, commandStock);
        getExecutionThreadBean().needStop();
        new ArrayList<>(executionThreadBean.getCommandStock()).forEach(ICommandBean::needStop);
        logger.debug("stop stop");
    }

    private void forceStop() {
        if (!isWork()) {
            return;
        }
        // Interrupts and cancels, gives the worker one threadPeriod to exit, and calls Thread.stop
        // only if it is still marked working; it clears executorWork first, so the flag reads idle
        // afterwards.
        logger.warn("force stop thread {}", getThread().getName());
        try {
            getThread().interrupt();
            getSubmit().cancel(true);
        } catch (Throwable e) {
            logger.error("thread error", e);
        }
        try {
            Thread.sleep(threadPeriod);
            if (isWork()) {
                executorWork = false;
                getThread().stop();
            }
        } catch (Throwable e) {
            logger.error("thread error", e);
        }
    }

    private void stopThread() {
        try {
            if (isWork()) {
                forceStop();
            }
            // Runs after any forced stop, so every stock command receives stopCommand(false)
            // whether the worker ended by itself or not.
            new ArrayList<>(executionThreadBean.getCommandStock()).forEach(c -> c.stopCommand(false));
            logger.debug("Thread {}, statistics: {}", getThread().getName(), executionThreadBean.getStatisticsWorkMap());
        } catch (Exception e) {
            logger.error("thread error", e);
        } finally {
            // Set in finally, even if the teardown above threw, so update never repeats stopThread
            // and moves on to clean.
            stopTime = Instant.now();
            try {
                getExecutionThreadBean().clean();
            } catch (Exception ignored) {
            }
        }
    }

    public boolean isExecuted() {
        // All three conditions are needed: run must have started, it must have ended, and clean
        // must have completed, which is what lets updateThreads drop the entry.
        return thread != null && !isWork() && stopped;
    }

    private void clean() {
        // The cache is kept for at least 100 ms after teardown; each update before then returns
        // without doing anything.
        if (stopTime.plusMillis(100).isAfter(Instant.now())) {
            return;
        }
        getExecutionThreadBean().cleanCache();
        stopped = true;
    }

}
