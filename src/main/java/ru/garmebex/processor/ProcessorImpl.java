package ru.garmebex.processor;

import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.Function;

import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.processor.ext.ApplicationExtTools;
import ru.garmebex.processor.ext.CommandExtTools;
import ru.garmebex.processor.ext.ContainerExtTools;
import ru.garmebex.processor.ext.ContextSourceExtTools;
import ru.garmebex.processor.ext.EventExtTools;
import ru.garmebex.processor.ext.ExecutionContextExtTools;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.LoggerExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionSettingExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.ext.SourceFilterExtTools;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.ContainerServiceImpl;
import ru.garmebex.processor.service.EventService;
import ru.garmebex.processor.service.EventServiceImpl;
import ru.garmebex.processor.service.MyScheduler;
import ru.garmebex.processor.service.MySchedulerImpl;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ContextSourceServiceImpl;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ExecutionContextServiceImpl;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationServiceImpl;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingServiceImpl;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableServiceImpl;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.cfg.SourceFilterServiceImpl;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.command.CommandServiceImpl;
import ru.garmebex.processor.service.command.ProcessActionMessageService;
import ru.garmebex.processor.service.command.ProcessActionMessageServiceImpl;
import ru.garmebex.processor.service.command.ProcessActionService;
import ru.garmebex.processor.service.command.ProcessActionServiceImpl;
import ru.garmebex.processor.service.process.ProcessDynamicService;
import ru.garmebex.processor.service.process.ProcessDynamicServiceImpl;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.ProcessServiceImpl;
import ru.garmebex.processor.service.thread.ExecutionThreadDynamicService;
import ru.garmebex.processor.service.thread.ExecutionThreadDynamicServiceImpl;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.processor.service.thread.ExecutionThreadServiceImpl;
import ru.garmebex.processor.service.utils.StatisticsService;
import ru.garmebex.processor.service.utils.StatisticsServiceImpl;

/** Реализация обработчика */
public class ProcessorImpl implements Processor {

    /** Планировщик */
    private final MyScheduler myScheduler;

    /** Сервис статистики */
    private final StatisticsService statisticsService;

    /** Сервис потоковой обработки */
    private final ExecutionThreadService executionThreadService;

    /** Сервис потоковой динамической обработки */
    private final ExecutionThreadDynamicService executionThreadDynamicService;

    /** Сервис процессной обработки */
    private final ProcessService processService;

    /** Сервис динамической процессной обработки */
    private final ProcessDynamicService processDynamicService;

    /** Сервис обработки команд */
    private final CommandService commandService;

    /** Сервис обработки исходящих сообщений из сценария */
    private final ProcessActionService processActionService;

    /** Сервис обработки исходящих сообщений процесса */
    private final ProcessActionMessageService processActionMessageService;

    /** Сервис по обработке шейпов */
    private final ContainerService containerService;

    /** Сервис разделения */
    private final ContextSourceService contextSourceService;

    /** Сервис выполнения */
    private final ExecutionContextService executionContextService;

    /** Сервис скриптов */
    private final ModuleConfigurationService moduleConfigurationService;

    /** Сервис настроек скрипта */
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;

    /** Сервис переменных скрипта */
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;

    /** Сервис контекстных фильтров */
    private final SourceFilterService sourceFilterService;

    /** Сервис событий */
    private final EventService eventService;

    /** Создаёт все сервисы и связывает их друг с другом */
    public ProcessorImpl(ApplicationExtTools applicationExtTools, // инструменты приложения
                         CommandExtTools commandExtTools, // инструменты команд
                         ContextSourceExtTools contextSourceExtTools, // инструменты разделения
                         ContainerExtTools containerExtTools, // инструменты контейнеров
                         ExecutionContextExtTools executionContextExtTools, // инструменты выполнения
                         LoggerExtTools loggerExtTools, // инструменты логгера
                         ModuleConfigurationExtTools moduleConfigurationExtTools, // инструменты скриптов
                         ModuleConfigurationSettingExtTools moduleConfigurationSettingExtTools, // инструменты настроек скрипта
                         ModuleConfigurationVariableExtTools moduleConfigurationVariableExtTools, // инструменты переменных скрипта
                         ModuleDefinitionExtTools moduleDefinitionExtTools, // инструменты модулей
                         ModuleDefinitionTypeExtTools moduleDefinitionTypeExtTools, // инструменты типов модулей
                         ModuleDefinitionSettingExtTools moduleDefinitionSettingExtTools, // инструменты настроек модулей
                         ShapeExtTools shapeExtTools, // инструменты фигур
                         SourceFilterExtTools sourceFilterExtTools, // инструменты контекстных фильтров
                         EventExtTools eventExtTools, // инструменты событий
                         LanguageExtTools languageExtTools, // инструменты локализации
                         Boolean logErrorPrint, // вывод ошибок
                         Integer threadPeriod, // интервал работы потока
                         Boolean dbLoadData, // загрузка данных из БД
                         Boolean dbSaveData, // сохранение данных в БД
                         Integer threadMaxWorkModulePeriodsDefault, // максимальное число периодов работы модуля по умолчанию
                         ThreadPoolExecutor threadAsyncExecutor, // thread - Класс исполнитель асинхронных потоков
                         ClassLoader mainClassLoader, // класс загрузчик
                         Integer threadUpdatePeriod, // интервал обновления потоков
                         ThreadPoolExecutor mainAsyncExecutor, // main - Класс исполнитель асинхронных потоков
                         Integer appUpdatePeriod, // интервал обновления приложения
                         Function<String, ObjectArray> jsonConverterFrom, // конвертер из JSON
                         Function<ObjectArray, String> jsonConverterTo // конвертер в JSON
    ) {

        // инструменты логгера
        LoggerObj.loggerExtTools = loggerExtTools;

        // инициализировать обработчики json
        ValueUtils.jsonConverterFrom = jsonConverterFrom;
        // The logger tools and both JSON converters are static fields set through their class, so
        // they are process-wide. Building a second ProcessorImpl replaces them for every instance
        // already created. They are assigned before any service is created, so every service
        // constructor below already finds them set. A null converter passed in is stored as is.
        ValueUtils.jsonConverterTo = jsonConverterTo;

        // создать сервис статистики
        this.statisticsService = new StatisticsServiceImpl();

        // создать сервис обработки исходящих сообщений
        this.processActionMessageService = new ProcessActionMessageServiceImpl(logErrorPrint);

        // создать сервис обработки исходящих сообщений
        this.processActionService = new ProcessActionServiceImpl(this.processActionMessageService);

        // создать сервис по обработке шейпов
        this.containerService = new ContainerServiceImpl(containerExtTools);

        // создать сервис разделения
        this.contextSourceService = new ContextSourceServiceImpl(contextSourceExtTools);

        // создать сервис выполнения
        this.executionContextService = new ExecutionContextServiceImpl(executionContextExtTools);

        // создать сервис скриптов
        this.moduleConfigurationService = new ModuleConfigurationServiceImpl(moduleConfigurationExtTools);

        // создать сервис настроек скрипта
        this.moduleConfigurationSettingService = new ModuleConfigurationSettingServiceImpl(moduleConfigurationSettingExtTools);

        // создать сервис переменных скрипта
        this.moduleConfigurationVariableService = new ModuleConfigurationVariableServiceImpl(moduleConfigurationVariableExtTools);

        // создать сервис контекстных фильтров
        this.sourceFilterService = new SourceFilterServiceImpl(sourceFilterExtTools, this.contextSourceService);

        // создать сервис обработки команд
        this.commandService = new CommandServiceImpl(commandExtTools, threadPeriod, dbLoadData, dbSaveData);

        // создать сервис процессной обработки
        this.processService = new ProcessServiceImpl(this.moduleConfigurationService, this.commandService, this.executionContextService, moduleDefinitionExtTools, this.containerService, threadPeriod, threadUpdatePeriod);

        // создать сервис потоковой обработки
        this.executionThreadService = new ExecutionThreadServiceImpl(this.statisticsService, threadMaxWorkModulePeriodsDefault, threadUpdatePeriod);

        // создать сервис динамической процессной обработки
        this.processDynamicService = new ProcessDynamicServiceImpl(moduleDefinitionExtTools, this.moduleConfigurationService, moduleDefinitionTypeExtTools, this.processActionService,
                this.moduleConfigurationVariableService, this.moduleConfigurationSettingService, this.processActionMessageService, this.commandService, this.contextSourceService,
                this.processService, this.executionContextService, this.executionThreadService, applicationExtTools, this.containerService, this.sourceFilterService, shapeExtTools,
                mainClassLoader, languageExtTools);

        // создать сервис потоковой динамической обработки
        this.executionThreadDynamicService = new ExecutionThreadDynamicServiceImpl(this.processService, this.statisticsService, threadPeriod, threadMaxWorkModulePeriodsDefault,
                threadAsyncExecutor, mainClassLoader, threadUpdatePeriod);

        // создать сервис событий
        this.eventService = new EventServiceImpl(this.moduleConfigurationService, this.moduleConfigurationVariableService, this.moduleConfigurationSettingService, this
                .commandService, this.contextSourceService, this.processService, this.executionContextService, this.sourceFilterService, eventExtTools);

        // создать планировщик задач
        this.myScheduler = new MySchedulerImpl(this.statisticsService, this.containerService, this.moduleConfigurationService, this.executionThreadService, this.processService,
                this.commandService, this.executionContextService, this.contextSourceService, this.sourceFilterService, applicationExtTools, mainAsyncExecutor, threadAsyncExecutor,
                threadPeriod, threadUpdatePeriod, appUpdatePeriod);

        // добавить зависимость сервиса шейпов от сервиса событий
        ((ContainerServiceImpl) this.containerService).setServices(this.eventService);

        // добавить зависимость сервиса разделения от сервиса команд, выполнения, скриптов, шейпов и событий
        ((ContextSourceServiceImpl) this.contextSourceService).setServices(this.commandService, this.executionContextService, this.moduleConfigurationService, this.containerService, this.eventService);

        // добавить зависимость сервиса выполнений
        ((ExecutionContextServiceImpl) this.executionContextService).setServices(this.commandService, this.moduleConfigurationService, this.containerService, moduleDefinitionExtTools, moduleDefinitionTypeExtTools, this.eventService);

        // добавить зависимость сервиса скриптов
        ((ModuleConfigurationServiceImpl) this.moduleConfigurationService).setServices(this.containerService, moduleDefinitionExtTools, this.commandService, this.moduleConfigurationSettingService, this.moduleConfigurationVariableService, applicationExtTools, this.eventService);

        // добавить зависимость сервиса настроек скрипта
        ((ModuleConfigurationSettingServiceImpl) this.moduleConfigurationSettingService).setServices(this.containerService, this.moduleConfigurationService, moduleDefinitionExtTools, moduleDefinitionSettingExtTools, this.commandService, this.eventService);

        // добавить зависимость сервиса переменных скрипта
        ((ModuleConfigurationVariableServiceImpl) this.moduleConfigurationVariableService).setServices(this.moduleConfigurationService, this.containerService, this.eventService);

        // добавить зависимость сервиса процессной обработки
        ((ProcessServiceImpl) this.processService).setServices(this.processDynamicService, this.executionThreadService);

        // добавить зависимость сервиса потоковой обработки
        ((ExecutionThreadServiceImpl) this.executionThreadService).setServices(this.executionThreadDynamicService);

        // добавить зависимость сервиса обработки команд
        ((CommandServiceImpl) this.commandService).setServices(this.moduleConfigurationService, this.executionContextService, this.contextSourceService, this.executionThreadService, this
                .statisticsService, this.processActionService, this.processActionMessageService);

    }

    /** Запуск */
    @Override
    public void start() {
        // Scheduling starts only here, never in the constructor. The constructor wires services in
        // two passes. Each service is first created with the dependencies that already exist. The
        // circular links, for example containerService to eventService or processService to
        // processDynamicService, are then added through setServices. Call start only after
        // construction returns, once every setServices call has completed.
        this.myScheduler.init();
    }

    /** Остановка */
    @Override
    public void stop() {
        // Stopping goes only through the scheduler. This method calls no other service and does
        // not itself shut down either executor passed to the constructor.
        this.myScheduler.stop();
    }

    /** Планировщик задач */
    @Override
    public MyScheduler getMyScheduler() {
        // This is the same scheduler instance that start and stop drive. The constructor gives it
        // both executors and the thread, update and application periods.
        return this.myScheduler;
    }

    /** Сервис статистики */
    @Override
    public StatisticsService getStatisticsService() {
        return this.statisticsService;
    }

    /** Сервис потоковой обработки */
    @Override
    public ExecutionThreadService getExecutionThreadService() {
        return this.executionThreadService;
    }

    /**
     * Returns the single dynamic thread service built with threadAsyncExecutor and
     * mainClassLoader. executionThreadService holds this same object through setServices.
     */
    @Override
    public ExecutionThreadDynamicService getExecutionThreadDynamicService() {
        return this.executionThreadDynamicService;
    }

    /**
     * The process service is shared with the dynamic process, dynamic thread, event and scheduler
     * services. It gets processDynamicService only through setServices, because that service is
     * built after it and takes it as a constructor argument.
     */
    @Override
    public ProcessService getProcessService() {
        return this.processService;
    }

    /**
     * Returns the dynamic process service, which was built with most other services as constructor
     * arguments. processService refers back to this same instance.
     */
    @Override
    public ProcessDynamicService getProcessDynamicService() {
        return this.processDynamicService;
    }

    /** Сервис обработки команд */
    @Override
    public CommandService getCommandService() {
        // This service is created early with only its ext tools, the thread period and the DB load
        // and save flags. Its links to the configuration, execution, context, thread, statistics
        // and action services are added by the constructor's last statement, so they are absent
        // until then.
        return this.commandService;
    }

    /** Сервис обработки исходящий сообщений сценария */
    @Override
    public ProcessActionService getProcessActionService() {
        // Wraps the same processActionMessageService instance that getProcessActionMessageService
        // returns.
        return this.processActionService;
    }

    /** Сервис обработки исходящий сообщений процесса */
    @Override
    public ProcessActionMessageService getProcessActionMessageService() {
        // Built with logErrorPrint. It is shared by processActionService, processDynamicService
        // and commandService.
        return this.processActionMessageService;
    }

    /** Сервис по обработке шейпов */
    @Override
    public ContainerService getContainerService() {
        // The constructor casts this field to ContainerServiceImpl to call setServices, so it must
        // hold that class. Any other ContainerService implementation would fail there with a
        // ClassCastException. The same holds for every other service wired through setServices.
        return this.containerService;
    }

    /** Сервис разделения */
    @Override
    public ContextSourceService getContextSourceService() {
        // The context service is created before sourceFilterService, which takes it as a
        // constructor argument. Its own links to the command, execution, configuration, container
        // and event services are set later through setServices.
        return this.contextSourceService;
    }

    /** Сервис выполнения */
    @Override
    public ExecutionContextService getExecutionContextService() {
        return this.executionContextService;
    }

    /** Сервис скриптов */
    @Override
    public ModuleConfigurationService getModuleConfigurationService() {
        return this.moduleConfigurationService;
    }

    /** Сервис настроек скрипта */
    @Override
    public ModuleConfigurationSettingService getModuleConfigurationSettingService() {
        return this.moduleConfigurationSettingService;
    }

    /** Сервис переменных скрипта */
    @Override
    public ModuleConfigurationVariableService getModuleConfigurationVariableService() {
        return this.moduleConfigurationVariableService;
    }

    /** Сервис контекстных фильтров */
    @Override
    public SourceFilterService getSourceFilterService() {
        return this.sourceFilterService;
    }

    /** Сервис событий */
    @Override
    public EventService getEventService() {
        // The event service is created after most of the services it depends on. The container,
        // context, execution and configuration services are built before it, so they receive it
        // only through setServices.
        return this.eventService;
    }

}
