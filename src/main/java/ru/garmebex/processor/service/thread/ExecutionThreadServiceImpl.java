/*
 * Builds execution-thread beans from command lists and hands them to a dynamic service to run,
 * either at once, after a number of scheduler ticks, or synchronously by polling until done.
 * create validates the commands, works out the max work interval and the parent and application
 * ids, takes a sequential id from this class's own counter and binds each command to the new bean.
 * Delayed beans wait in executeLater keyed to a target trigger-scheduler counter value, and sync()
 * starts and removes those that are due. Lookup, stop, status and thread updates are passed to
 * executionThreadDynamicService, so setServices must be called before any of them.
 */
package ru.garmebex.processor.service.thread;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.ExecutionThread;
import ru.garmebex.processor.dto.executions.ExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.other.utils.CollectionUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValidateUtils;
import ru.garmebex.processor.service.utils.StatisticsService;

public class ExecutionThreadServiceImpl implements ExecutionThreadService {
    private final LoggerObj logger = new LoggerObj(getClass());

    private ExecutionThreadDynamicService executionThreadDynamicService;
    
    private final StatisticsService statisticsService;
    private final Integer threadMaxWorkModulePeriodsDefault;
    private final Integer threadUpdatePeriod;

    /**
     * Source of thread ids, starting at 1; getAndIncrement keeps ids unique even when threads are
     * built concurrently.
     */
    private final AtomicLong counter;
    // thread -> trigger scheduler counter value at which it should be started
    private final Map<IExecutionThreadBean, Long> executeLater;

    public ExecutionThreadServiceImpl(StatisticsService statisticsService, 
                                      Integer threadMaxWorkModulePeriodsDefault, 
                                      Integer threadUpdatePeriod) {
        this.statisticsService = statisticsService;
        this.threadMaxWorkModulePeriodsDefault = threadMaxWorkModulePeriodsDefault;
        this.threadUpdatePeriod = threadUpdatePeriod;

        this.counter = new AtomicLong(1);
        this.executeLater = new ConcurrentHashMap<>();
    }

    /**
     * Setter injection rather than a constructor argument; until this runs, every delegating
     * method fails on a null field.
     */
    public void setServices(ExecutionThreadDynamicService executionThreadDynamicService) {
        this.executionThreadDynamicService = executionThreadDynamicService;
    }

    @Override
    public Optional<IExecutionThreadBean> findOne(Long id) {
        ValidateUtils.checkId(id);
        // Linear scan over the live list, so cost grows with the number of running threads; the
        // first bean with an equal id wins.
        return getAllWorks().stream().filter(et -> Objects.equals(et.getId(), id)).findFirst();
    }

    @Override
    public List<IExecutionThreadBean> getAllWorks() {
        // Null entries from the dynamic service are dropped, so callers never see them.
        return executionThreadDynamicService.getAll().stream().filter(Objects::nonNull).collect(Collectors.toList());
    }

    private ExecutionThread build(Integer maxWorkInterval, Long parentId, Long applicationId, Long applicationInstanceId) {
        logger.debug("start build");
        ExecutionThread executionThread = new ExecutionThread();
        // A null or non-positive value leaves the ExecutionThread's own default interval in place.
        if (maxWorkInterval != null && maxWorkInterval > 0) {
            executionThread.setMaxWorkInterval(maxWorkInterval);
        }
        executionThread.setId(counter.getAndIncrement());
        executionThread.setParentId(parentId);
        executionThread.setApplicationId(applicationId);
        executionThread.setApplicationInstanceId(applicationInstanceId);
        logger.debug("created new thread {}", executionThread.getId());
        logger.debug("stop build");
        return executionThread;
    }

    private IExecutionThreadBean create(List<ICommandBean> commands, Integer maxWorkInterval, IExecutionThreadBean parent,
                                        Long applicationId, Long applicationInstanceId) {
        logger.debug("start create");
        if (CollectionUtils.isEmpty(commands)) {
            return null;
        }
        // Every command is checked before any is bound, so a failing command leaves none of them
        // attached to a thread.
        commands.forEach(command -> ValidateUtils.checkMainMin(command, "commands"));

        // An explicit positive interval wins. Otherwise the result is -1 if any command with an
        // execution context has a negative interval, which build then ignores. Otherwise it is the
        // sum, where commands without a context count as threadMaxWorkModulePeriodsDefault: one
        // context command with interval 3 plus one plain command with a default of 5 gives 8. The
        // instance id is inherited from the parent only when applicationId is also null, so an
        // explicit application never picks up the parent's instance.
        ExecutionThread executionThread = build(
                maxWorkInterval != null && maxWorkInterval > 0 ? maxWorkInterval :
                commands.stream().anyMatch(c -> c.getExecutionContext() != null && c.getMaxWorkInterval() < 0) ? -1 :
                commands.stream().mapToInt(c -> c.getExecutionContext() != null ? c.getMaxWorkInterval() : threadMaxWorkModulePeriodsDefault).sum(),
                parent != null ? parent.getId() : null, 
                applicationId != null ? applicationId : parent != null ? parent.getApplicationId() : null, 
                applicationInstanceId != null ? applicationInstanceId : (applicationId == null && parent != null ? parent.getApplicationInstanceId() : null));
        ExecutionThreadBean executionThreadBean = new ExecutionThreadBean(executionThread);

        // Each command gets a back-reference to its thread before being added to the bean's
        // command list.
        commands.forEach(command -> {
            command.setExecutionThread(executionThreadBean);
        });
        executionThreadBean.getCommands().addAll(commands);
        logger.debug("stop create");
        return executionThreadBean;
    }
    @Override
    public IExecutionThreadBean execute(List<ICommandBean> commands, Integer maxWorkInterval, IExecutionThreadBean parent, Long applicationId, Long applicationInstanceId) {
        logger.debug("start execute");

        IExecutionThreadBean executionThread = create(commands, maxWorkInterval, parent, applicationId, applicationInstanceId);
        if (executionThread == null) {
            // Null here means the command list was empty, and nothing is run.
            return executionThread;
        }
        executionThreadDynamicService.execute(executionThread);
        logger.debug("stop execute");
        return executionThread;
    }
    
    @Override
    public IExecutionThreadBean executeLater(List<ICommandBean> commands, int waitingTacts, Integer maxWorkInterval, IExecutionThreadBean parent, 
            Long applicationId, Long applicationInstanceId) {
        logger.debug("start executeLater");
        
        IExecutionThreadBean executionThread = create(commands, maxWorkInterval, parent, applicationId, applicationInstanceId);
        if (executionThread == null) {
            return executionThread;
        }
        // The due tick is the current counter plus waitingTacts: with the counter at 10 and
        // waitingTacts 3, the thread starts at the first sync that sees 13 or more; zero or
        // negative waits make it due at the next sync.
        this.executeLater.put(executionThread, statisticsService.getTriggerSchedulerCounter() + waitingTacts);
        
        logger.debug("stop executeLater");
        return executionThread;
    }
    
    @Override
    public IExecutionThreadBean executeSync(List<ICommandBean> commands, IExecutionThreadBean parent, Long applicationId, Long applicationInstanceId) {
        if (CollectionUtils.isEmpty(commands)) {
            return null;
        }
        // A null max interval makes create derive it from the commands.
        IExecutionThreadBean executionThread = execute(commands, null, parent, applicationId, applicationInstanceId);
        if (executionThread == null) {
            return executionThread;
        }
// ждем пока поток не выполнится
        do {
            // Sleeps at least once before the first check; interruptions and other exceptions are
            // swallowed and polling continues.
            try {
                Thread.sleep(threadUpdatePeriod);
            } catch (Exception ex) {
            }
        } while (isExecute(executionThread));

        return executionThread;
    }
    
    @Override
    public void stop(IExecutionThreadBean executionThread) {
        // Dropped from the pending map first so a later sync cannot start a thread that was
        // already stopped.
        executeLater.remove(executionThread);
        executionThreadDynamicService.stop(executionThread);
    }

    @Override
    public void sync() {
        logger.debug("start sync");
        Long triggerSchedulerCounter = statisticsService.getTriggerSchedulerCounter();
        // Due entries are gathered into a list first, then each is started and only afterwards
        // removed from the pending map.
        executeLater.entrySet().stream().filter(e -> e.getValue() <= triggerSchedulerCounter).
                map(Map.Entry::getKey).collect(Collectors.toList()).forEach((IExecutionThreadBean ec) -> {
                    executionThreadDynamicService.execute(ec);
                    executeLater.remove(ec);
                });
        logger.debug("stop sync");
    }

    @Override
    public boolean isExecute(IExecutionThreadBean executionThread) {
        if (executionThread == null) {
            return false;
        }
        ValidateUtils.checkMainMin(executionThread, "executionThread");
        // A bean with no underlying thread yet counts as running, so executeSync keeps waiting
        // until it has actually started and finished.
        return executionThread.getThread() == null || executionThreadDynamicService.isExecute(executionThread);
    }
    
    @Override
    public List<ICommandBean> getCurrentCommandStockToList(IExecutionThreadBean executionThread) {
        return executionThreadDynamicService.getCurrentCommandStockToList(executionThread);
    }
    
    @Override
    public void stopAll() {
        executionThreadDynamicService.stopAll();
    }

    @Override
    public void updateThreads(boolean forceStop) {
        executionThreadDynamicService.updateThreads(forceStop);
    }

}
