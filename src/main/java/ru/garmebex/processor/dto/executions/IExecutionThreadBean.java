package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IStop;
import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * Исполняемый поток.
 */
public interface IExecutionThreadBean extends IIdGet, IDateGet, IStop {
    /**
     * Идентификатор.
     */
    @Override
    Long getId();

    /**
     * Команды.
     */
    List<ICommandBean> getCommands();

    /**
     * Ограничение времени работы.
     */
    Integer getMaxWorkInterval();

    /**
     * Идентификатор родительского потока.
     */
    Long getParentId();

    /**
     * Owning application id; may be null.
     */
    Long getApplicationId();

    Long getApplicationInstanceId();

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
     * Время запуска потока.
     * @return Дата/время запуска потока.
     */
    Date getStart();

    void setStart(Date start);

    /**
     * Время остановки потока.
     */
    @Override
    Date getStop();

    @Override
    void setStop(Date stop);

    Thread getThread();

    void setThread(Thread thread);

    /**
     * Возвращает предыдущую выполненную команду.
     * @param command Выполненное команда.
     * @return Предыдущая выполненная команда.
     */
    ICommandBean addCommandToCache(ICommandBean command);

    /**
     * Кэш команд потока.
     * @param cfgId Идентификатор настройки модуля команды.
     * @return Кэш команд потока.
     */
    Queue<ICommandBean> getCache(Long cfgId);

    /**
     * Last position stored for the context source id, or null if none was set.
     */
    Long getLastCommandPosition(Long contextSourceId);

    void setLastCommandPosition(Long contextSourceId, Long position);

    /**
     * Статистика времени работы потока.
     * @return Статистика времени работы потока.
     */
    Map<Long, Long> getStatisticsWorkMap();


    /**
     * метод очистить данные потока чтобы освободить память для сборщика мусора
     */
    void clean();

    /**
     * Остановить все команды и очистить кэши потока.
     */
    void cleanCache();

    /**
     * Время заупуска процедуры остановки в системе.
     * @return Время заупуска завершения работы в системе.
     */
    Long getNeedStop();

    /**
     * Null means no stop has been requested. Otherwise the value is the request time in epoch
     * milliseconds.
     */
    void setNeedStop(Long needStop);

    ICommandBean getLastCommand();

    /**
     * Отметить время, когда потоку требуется остановка, если оно ещё не задано.
     */
    void needStop();

    /**
     * Commands currently running in this thread, oldest first, with the most recent at the end.
     */
    List<ICommandBean> getCommandStock();

    /**
     * Returns true only if the command was added. The previous top command is charged its elapsed
     * time either way.
     */
    boolean addCommandToCommandStock(ICommandBean commandBean);

    /**
     * Removes the command and all later ones, then charges elapsed time to its configuration.
     */
    void removeCommandFromCommandStock(ICommandBean commandBean);

    /**
     * Время включения команды.
     * @return Дата время старта последней команды.
     */
    Long getWorkTimeStartLastCommand();
}
