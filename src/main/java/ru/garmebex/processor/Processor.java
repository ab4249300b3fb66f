package ru.garmebex.processor;

import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.EventService;
import ru.garmebex.processor.service.MyScheduler;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.command.ProcessActionMessageService;
import ru.garmebex.processor.service.command.ProcessActionService;
import ru.garmebex.processor.service.process.ProcessDynamicService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.thread.ExecutionThreadDynamicService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;
import ru.garmebex.processor.service.utils.StatisticsService;

/** Интерфейс обработчика */
public interface Processor {

    /** Запуск */
    void start();

    /** Остановка */
    void stop();

    /** Планировщик задач */
    MyScheduler getMyScheduler();

    /** Сервис статистики */
    StatisticsService getStatisticsService();

    /** Сервис потоковой обработки */
    ExecutionThreadService getExecutionThreadService();

    /** Сервис потоковой динамической обработки */
    ExecutionThreadDynamicService getExecutionThreadDynamicService();

    /** Сервис процессной обработки */
    ProcessService getProcessService();

    /** Сервис динамической процессной обработки */
    ProcessDynamicService getProcessDynamicService();

    /** Сервис обработки команд */
    CommandService getCommandService();

    /** Сервис обработки исходящих сообщений сценария */
    ProcessActionService getProcessActionService();

    /** Сервис обработки исходящих сообщений процесса */
    ProcessActionMessageService getProcessActionMessageService();

    /** Сервис по обработке шейпов */
    ContainerService getContainerService();

    /** Сервис разделения */
    ContextSourceService getContextSourceService();

    /** Сервис выполнения */
    ExecutionContextService getExecutionContextService();

    /** Сервис скриптов */
    ModuleConfigurationService getModuleConfigurationService();

    /** Сервис настроек скрипта */
    ModuleConfigurationSettingService getModuleConfigurationSettingService();

    /** Сервис переменных скрипта */
    ModuleConfigurationVariableService getModuleConfigurationVariableService();

    /** Сервис контекстных фильтров */
    SourceFilterService getSourceFilterService();

    /** Сервис событий */
    EventService getEventService();

}
