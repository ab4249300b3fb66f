package ru.garmebex.processor.service.process;

import java.util.List;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.enumeration.ProcessState;

/**
 * Service over all dynamic processes: listing, creating, finding by module configuration, reading
 * state, running commands and removing them. execute returns the process state after the command.
 */
public interface ProcessDynamicService {

    /**
     * возвратит динамические процессы
     * @return динамические процессы
     */
    List<IProcessBean> getAll();

    /**
     * создание процесса
     * @param process данные процесса
     */
    void create(IProcessBean process);

    /**
     * поиск процесса по конфигурации модуля
     * @param moduleConfiguration конфигурация модуля
     * @return процесс
     */
    IProcessBean find(IModuleConfigurationBean moduleConfiguration);

    /**
     * взвращает состояние процесса
     * @param process процесс
     */
    ProcessState getState(IProcessBean process);

    /**
     * выполниние команды
     * @param command команда
     * @return состояние процесса после выполнения команды
     */
    ProcessState execute(ICommandBean command);

    /**
     * уничтожение процесса
     */
    void remove(IProcessBean process);
}
