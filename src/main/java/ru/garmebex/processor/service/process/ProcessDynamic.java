package ru.garmebex.processor.service.process;

import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.enumeration.ProcessState;

/**
 * Lifecycle of one dynamically created process: init loads its data, execute drives it with
 * commands and reports the resulting state, and destroy releases it.
 */
public interface ProcessDynamic {

    /**
     * инициализация процесса
     * @param process данные процесса
     */
    void init(IProcessBean process);

    /**
     * выполниние команды
     * @param command команда
     * @return состояние процесса после выполнения команды
     */
    ProcessState execute(ICommandBean command);

    /**
     * уничтожение процесса
     */
    void destroy();

    /**
     * возвращает состояние процесса
     * @return состояние процесса
     */
    ProcessState getState();

    /**
     * возвращает процесс
     * @return процесс
     */
    IProcessBean getProcess();
}
