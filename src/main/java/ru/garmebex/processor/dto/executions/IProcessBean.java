package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IStop;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.enumeration.ProcessState;

/**
 * A data-processing process. Each startExecute call must be paired with an endExecute call for
 * work time to stay correct.
 */
public interface IProcessBean extends IIdGet, IDateGet, IStop {
    /**
     * Идентификатор процесса.
     */
    @Override
    Long getId();

    /**
     * UUID процесса.
     */
    String getUuid();


    void setUuid(String uuid);

    /**
     * Идентификатор конфигурации.
     */
    Long getConfigurationId();

    /**
     * Статус процесса.
     */
    ProcessState getState();

    /**
     * The state is replaced without any transition checks.
     */
    void setState(ProcessState state);

    /**
     * Блоки процессов обработки данных.
     */
    List<IProcessActionBean> getProcessActions();


    /**
     * Дата/время версии.
     */
    @Override
    Date getVersion();

    /**
     * Дата/время создания.
     */
    @Override
    Date getCreated();

    /**
     * Дата/время завершения.
     */
    @Override
    Date getStop();

    /**
     * In ProcessBean this also closes any open work-time interval, whatever the nesting depth.
     */
    @Override
    void setStop(Date stop);

    /**
     * время работы процесса на текущий момент, включая время текущего исполнения
     * @return время работы
     */
    Long getWorkTime();

    /**
     * Начало исчисления времени работы процесса
     */
    void startExecute();

    /**
     * Конец исчисление времени
     */
    void endExecute();
}
