package ru.garmebex.processor.service.process;

import java.util.List;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionRemoveEvent;

/**
 * Работа с процессами, выполнение команд от клиента
 */
public interface ProcessService {

    /**
     * Выполнить команду от клиента
     *
     * @param command
     */
    void execute(ICommandBean command);

    /**
     * Поиск процесса запущенного с заданной конфигурацией
     *
     * @param cfg
     * @return
     */
    IProcessBean findWork(IModuleConfigurationBean cfg);

    /**
     * Вернуть список текущих команд по заданному процессу
     *
     * @param process
     * @return
     */
    List<ICommandBean> getCurrentWorkCommands(IProcessBean process);

    /**
     * Получить все запущенные процессы
     *
     * @return
     */
    List<IProcessBean> getAllWork();

    /**
     * Получить все запущенные процессы в рамках заданного ContainerBean
     *
     * @return
     */
    List<IProcessBean> getAllWork(IContainerBean container);

    /**
     * Подготовить все процессы к закрытию
     */
    void prepareForClose();

    /**
     * Проверка, запущен ли по данной конфигурации процесс
     *
     * @param cfg
     * @return
     */
    public boolean isBusy(IModuleConfigurationBean cfg);

    /**
     * Проверка, запущен ли по данному контексту выполнения процесс
     *
     * @param executionContext
     * @return
     */
    public boolean isBusy(IExecutionContextBean executionContext);

    /**
     * Произошло удаление определения
     *
     * @param event
     */
    public void handleModuleDefinitionRemove(ModuleDefinitionRemoveEvent event);

    /**
     * Началось изменение определения
     *
     * @param event
     */
    public void handleModuleDefinitionChangeStart(ModuleDefinitionChangeStartEvent event);
}
