/*
 * Drives the engine's lifecycle from a set of injected services. init starts those services in a
 * fixed order and schedules four fixed-rate timers. Each trigger tact turns due execution contexts
 * into EXECUTE commands for the thread service, then dispatches any commands still waiting to run.
 * stop shuts down in stages: it stops applications, then threads, then services, and cancels the
 * timers last. The volatile work and init flags are shared between the caller's thread and the
 * timer threads.
 */
package ru.garmebex.processor.service;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.processor.service.utils.StatisticsService;

public class MySchedulerImpl implements MyScheduler {

    private final LoggerObj logger = new LoggerObj(getClass());

    private final StatisticsService statisticsService;
    private final ContainerService containerService;
    private final ModuleConfigurationService moduleConfigurationService;
    private final ExecutionThreadService executionThreadService;
    private final ProcessService processService;
    private final CommandService commandService;
    private final ExecutionContextService executionContextService;
    private final ContextSourceService contextSourceService;
    private final SourceFilterService sourceFilterService;
    private final ThreadPoolExecutor mainAsyncExecutor;
    private final ThreadPoolExecutor threadAsyncExecutor;
    private final ApplicationExtTools applicationService;
    private final Integer threadPeriod;
    private final Integer threadUpdatePeriod;
    private final Integer appUpdatePeriod;
    /**
     * Read by the timer threads, so it is volatile. stop sets it to false and nothing in this
     * class sets it back to true, which makes processTriggers and syncThreads return early from
     * then on.
     */
    private volatile boolean work;
    /**
     * Becomes true only after every service has started and all four timers are scheduled.
     */
    private volatile boolean init;
    /**
     * Each Timer runs its tasks on its own thread, so a slow trigger tact never delays syncing or
     * updates. With scheduleAtFixedRate, a run that overruns its period makes the following runs
     * of the same timer fire back to back to catch up.
     */
    private Timer timerProcessTriggers;
    private Timer timerSyncThreads;
    private Timer timerUpdateThreads;
    private Timer timerUpdateApps;

    public MySchedulerImpl(StatisticsService statisticsService,
                           ContainerService containerService,
                           ModuleConfigurationService moduleConfigurationService,
                           ExecutionThreadService executionThreadService,
                           ProcessService processService,
                           CommandService commandService,
                           ExecutionContextService executionContextService,
                           ContextSourceService contextSourceService,
                           SourceFilterService sourceFilterService,
                           ApplicationExtTools applicationService,
                           ThreadPoolExecutor mainAsyncExecutor,
                           ThreadPoolExecutor threadAsyncExecutor,
                           Integer threadPeriod,
                           Integer threadUpdatePeriod,
                           Integer appUpdatePeriod) {
        this.statisticsService = statisticsService;
        this.containerService = containerService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionThreadService = executionThreadService;
        this.processService = processService;
        this.commandService = commandService;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.sourceFilterService = sourceFilterService;
        this.mainAsyncExecutor = mainAsyncExecutor;
        this.threadAsyncExecutor = threadAsyncExecutor;
        this.applicationService = applicationService;
        this.threadPeriod = threadPeriod;
        this.threadUpdatePeriod = threadUpdatePeriod;
        this.appUpdatePeriod = appUpdatePeriod;
        this.work = true;
        this.init = false;
    }

    @Override
    public void init() {
        if (init) {
            return;
        }

        logger.debug("onInit start");
        logger.debug("containerService init");
        // Services start in dependency order (containers, module configurations, execution
        // contexts, commands, context sources, filters). stop shuts them down in the reverse
        // order.
        containerService.init();
        logger.debug("moduleConfigurationService init");
        moduleConfigurationService.init();
        logger.debug("executionContextService init");
        executionContextService.init();
        logger.debug("commandService init");
        commandService.init();
        logger.debug("contextSourceService init");
        contextSourceService.init();
        logger.debug("sourceFilterService init");
        sourceFilterService.init();

        // A delay of 0 makes every timer fire at once. The periods are passed straight to
        // scheduleAtFixedRate as milliseconds, so a null period Integer throws on unboxing.
        // Triggers and syncing share threadPeriod.
        timerProcessTriggers = new Timer();
        timerProcessTriggers.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                processTriggers();
            }
        }, 0, threadPeriod);

        timerSyncThreads = new Timer();
        timerSyncThreads.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                syncThreads();
            }
        }, 0, threadPeriod);

        timerUpdateThreads = new Timer();
        timerUpdateThreads.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateThreads();
            }
        }, 0, threadUpdatePeriod);

        timerUpdateApps = new Timer();
        timerUpdateApps.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                updateApps();
            }
        }, 0, appUpdatePeriod);

        init = true;
        logger.debug("onInit stop");
    }

    @Override
    public void stop() {
        // Keyed on work rather than init, so a second call returns at once even if init never ran.
        if (!work) {
            return;
        }
        logger.debug("start destroy");
        work = false;
        applicationService.prepareForClose();

        // Phase one gives applications up to 7 passes to finish. For example, with threadPeriod
        // 1000 that is about 7 s plus the work itself. The ++i < 7 test fails on the seventh pass,
        // and the loop ends sooner once no application reports isExecute.
        int i = 0;
        do {
            executeNewCommands();
            updateThreads();
            updateApps();
            try {
                Thread.sleep(threadPeriod);
            } catch (Exception e) {
            }
        } while ((++i < 7) && applicationService.getAllWorkI().stream().anyMatch(applicationService::isExecute));
        // Apps still running are only counted and logged, and shutdown goes on regardless.
        long count = applicationService.getAllWorkI().stream().filter(applicationService::isExecute).count();
        if (count > 0) {
            logger.warn("{} apps still running", count);
        }

        // Phase two asks all threads to stop, then polls up to 10 times. It calls
        // updateThreads(true) here, unlike the timer path, and waits until both executors are idle
        // and no work remains.
        executionThreadService.stopAll();
        i = 0;
        do {
            executeNewCommands();
            executionThreadService.updateThreads(true);
            updateApps();
            try {
                Thread.sleep(threadPeriod);
            } catch (Exception e) {
            }
        } while ((++i < 10) && (threadAsyncExecutor.getActiveCount() > 0 || mainAsyncExecutor.getActiveCount() > 0 || !executionThreadService.getAllWorks().isEmpty()));
        count = executionThreadService.getAllWorks().size();
        if (count > 0) {
            logger.warn("{} threads still running", count);
        }

        // One more dispatch after processService.prepareForClose lets commands raised while
        // closing still be handed to the thread service before the command service stops.
        processService.prepareForClose();
        executeNewCommands();

        commandService.stop();
        sourceFilterService.stop();
        contextSourceService.stop();
        executionContextService.stop();
        moduleConfigurationService.stop();
        containerService.stop();

        // The timers are cancelled only after the services have stopped. Until then,
        // processTriggers and syncThreads do nothing because work is false, but updateThreads and
        // updateApps have no such check and keep firing.
        if (timerProcessTriggers != null) {
            timerProcessTriggers.cancel();
            timerProcessTriggers = null;
        }
        if (timerSyncThreads != null) {
            timerSyncThreads.cancel();
            timerSyncThreads = null;
        }
        if (timerUpdateThreads != null) {
            timerUpdateThreads.cancel();
            timerUpdateThreads = null;
        }
        if (timerUpdateApps != null) {
            timerUpdateApps.cancel();
            timerUpdateApps = null;
        }
        mainAsyncExecutor.shutdown();
        logger.debug("stop destroy");
    }

    public void processTriggers() {
        logger.debug("start processTriggers");
        if (!work) {
            return;
        }

        // The counter is read before it is incremented, so each tact gets its own number. The
        // comparison with 1 below unboxes the Long and compares values.
        Long currentCounter = statisticsService.getAndIncrementTriggerSchedulerCounter();
        logger.debug("start tact {}", currentCounter);

        List<IExecutionContextBean> executionContexts = executionContextService.findAllSystemWorkNow(currentCounter);
        logger.debug("count execution contexts - {} ", executionContexts.size());

        // For each due context the pipeline looks up its module configuration. Contexts with no
        // configuration, and those processService reports as busy, are skipped without logging.
        // Every remaining context gets a one-element list holding an EXECUTE command, tagged with
        // its configuration's application id.
        executionContexts.stream()
                .map(ec -> Map.entry(moduleConfigurationService.findOne(ec.getConfigurationId()), ec))
                .filter(e -> e.getKey().isPresent())
                .map(e -> Map.entry(e.getKey().get(), e.getValue()))
                .filter(e -> !processService.isBusy(e.getValue()))
                .forEach(e -> executionThreadService.execute(List.of(commandService.build(e.getKey(), CommandType.EXECUTE, e.getValue())), 0,
                        null, e.getKey().getApplicationId(), null));

        // Also dispatches commands queued elsewhere, so a tact picks up more than just the trigger
        // commands built above.
        executeNewCommands();

        // Autostart applications are launched only on the tact that drew counter value 1.
        if (currentCounter == 1) {
            applicationService.startAllAutoStartUp();
        }

        logger.debug("stop tact {}", currentCounter);
        logger.debug("stop processTriggers");
    }

    public void syncThreads() {
        logger.debug("start syncThreads");
        if (!work) {
            return;
        }

        executionThreadService.sync();

        logger.debug("stop syncThreads");
    }

    @Override
    public void executeNewCommands() {
        logger.debug("start executeNewCommands");
        commandService.findAllNotExecuted().forEach(lst -> {
            try {
                ICommandBean commandBean = !lst.isEmpty() ? lst.get(0) : null;
                executionThreadService.execute(lst,
                        null, null, commandBean != null && commandBean.getConfiguration() != null ? commandBean.getConfiguration().getApplicationId() : null, null);
            } catch (Exception e) {
                logger.error(ValueUtils.getStackTraceAsString(e));
            }
        });
        logger.debug("stop executeNewCommands");
    }

    /**
     * The timer path passes false, while the second phase of stop passes true.
     */
    public void updateThreads() {
        executionThreadService.updateThreads(false);
    }

    public void updateApps() {
        applicationService.updateApplications();
    }
}
