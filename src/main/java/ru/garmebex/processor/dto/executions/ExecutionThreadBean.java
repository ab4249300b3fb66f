/*
 * Keeps the working state of one execution thread: its commands, a bounded per-configuration
 * buffer of executed commands, last positions per context source, a stack of running commands and
 * accumulated work time per configuration. addCommandToCommandStock and
 * removeCommandFromCommandStock share the timer workTimeStartLastCommand: each push or pop first
 * charges the time elapsed since the timer last started to a command's configuration and then
 * restarts it. clean only stops commands, while cleanCache stops them differently and empties
 * every collection. needStop records the time of the first stop request in a volatile field.
 */
package ru.garmebex.processor.dto.executions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.CommandBean;
import ru.garmebex.processor.dto.command.ICommandBean;

public class ExecutionThreadBean implements IExecutionThreadBean{
    private Long id;
    private List<ICommandBean> commands;
    /**
     * Milliseconds-free limit flag: -1, the default for null, means no limit on work time.
     */
    private Integer maxWorkInterval;
    /**
     * Родительский поток.
     */
    private Long parentId;
    private Long applicationId;
    private Long applicationInstanceId;
    private Date version;
    private Date created;
    private Date start;
    private Date stop;
    private Thread thread;
    private Map<Long, Queue<ICommandBean>> cacheMap;
    private Map<Long, Long> lastCommandPositionMap;
    private Map<Long, Long> statisticsWorkMap;
    /**
     * Null until a stop is requested, then the request time in epoch milliseconds; volatile so
     * other threads see the change.
     */
    private volatile Long needStop;
    private ICommandBean lastCommand;
    /**
     * Running commands in push order; the last element is the most recently accepted command, and
     * removal cuts the list from a given command to the end.
     */
    private List<ICommandBean> commandStock;
    /**
     * Epoch milliseconds when the timer last started; null until the first command is accepted
     * into the stock.
     */
    private Long workTimeStartLastCommand;

    public ExecutionThreadBean(Long id, List<ICommandBean> commands, Integer maxWorkInterval,
                               Long parentId, Long applicationId, Long applicationInstanceId, Date version,
                               Date created, Date start, Date stop, Thread thread) {
        this.id = id;
        // The list is copied into a new LinkedList, so later changes to the caller's list do not
        // reach this bean; the command objects themselves are shared.
        this.commands = commands != null ? new LinkedList<>(commands) : new LinkedList<>();
        this.maxWorkInterval = maxWorkInterval != null ? maxWorkInterval : -1;
        this.parentId = parentId;
        this.applicationId = applicationId;
        this.applicationInstanceId = applicationInstanceId;
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.start = start;
        this.stop = stop;
        this.thread = thread;
        // Caches are keyed by module configuration id, last positions by context source id.
        this.cacheMap = new ConcurrentHashMap<>(100);
        this.lastCommandPositionMap = new ConcurrentHashMap<>(100);
        this.statisticsWorkMap = new ConcurrentHashMap<>();
        this.needStop = null;
        this.lastCommand = null;
        this.commandStock = Collections.synchronizedList(new ArrayList<>());
        this.workTimeStartLastCommand = null;
    }

    public ExecutionThreadBean(IExecutionThreadBean executionThreadBean) {
        this(executionThreadBean.getId(), executionThreadBean.getCommands(), executionThreadBean.getMaxWorkInterval(),
                executionThreadBean.getParentId(), executionThreadBean.getApplicationId(), executionThreadBean.getApplicationInstanceId(),
                executionThreadBean.getVersion(), executionThreadBean.getCreated(), executionThreadBean.getStart(),
                executionThreadBean.getStop(), executionThreadBean.getThread());
        // The argument must be an ExecutionThreadBean, otherwise the cast throws
        // ClassCastException.
        ExecutionThreadBean executionThreadBeanTmp = (ExecutionThreadBean) executionThreadBean;
        // The maps are new, but the buffer queues inside cacheMap are the same objects, so
        // commands added through either bean to an existing queue appear in both.
        this.cacheMap = new ConcurrentHashMap<>(executionThreadBeanTmp.cacheMap);
        this.lastCommandPositionMap = new ConcurrentHashMap<>(executionThreadBeanTmp.lastCommandPositionMap);
        this.statisticsWorkMap = new ConcurrentHashMap<>(executionThreadBeanTmp.statisticsWorkMap);
        this.needStop = executionThreadBean.getNeedStop();
        this.lastCommand = executionThreadBean.getLastCommand();
        // The stock is a new synchronized list holding the same command objects as the source.
        this.commandStock = Collections.synchronizedList(new ArrayList<>(executionThreadBean.getCommandStock()));
        this.workTimeStartLastCommand = executionThreadBean.getWorkTimeStartLastCommand();
    }

    public ExecutionThreadBean(ExecutionThread executionThread) {
        // Each command is wrapped in a new CommandBean; a null command list ends up as an empty
        // list through the main constructor.
        this(executionThread.getId(), executionThread.getCommands() != null ? executionThread.getCommands().stream().map(c -> new CommandBean(c, false)).collect(Collectors.toList()) : null,
                executionThread.getMaxWorkInterval(),
                executionThread.getParentId(), executionThread.getApplicationId(),
                executionThread.getApplicationInstanceId(), executionThread.getVersion(),
                executionThread.getCreated(), executionThread.getStart(),
                executionThread.getStop(), executionThread.getThread());
        // Only the stop request time is taken from the source; buffers, positions, statistics and
        // stock start empty.
        this.needStop = executionThread.getNeedStop();
    }

    /**
     * Идентификатор.
     */
    @Override
    public Long getId() {
        return id;
    }

    /**
     * Команды.
     */
    @Override
    public List<ICommandBean> getCommands() {
        return commands;
    }

    /**
     * Ограничение времени работы, -1 (по умолчанию) означает отсутствие ограничения.
     */
    @Override
    public Integer getMaxWorkInterval() {
        return maxWorkInterval;
    }

    /**
     * Идентификатор родительского потока;
     */
    @Override
    public Long getParentId() {
        return parentId;
    }

    @Override
    public Long getApplicationId() {
        return applicationId;
    }

    @Override
    public Long getApplicationInstanceId() {
        return applicationInstanceId;
    }

    /**
     * Дата/время версии.
     */
    @Override
    public Date getVersion() {
        return version;
    }

    /**
     * Дата/время создания.
     */
    @Override
    public Date getCreated() {
        return created;
    }

    /**
     * Время запуска потока.
     * @return Дата/время запуска потока.
     */
    @Override
    public Date getStart() {
        return start;
    }

    @Override
    public void setStart(Date start) {
        this.start = start;
    }

    /**
     * Время остановки потока.
     */
    @Override
    public Date getStop() {
        return stop;
    }

    @Override
    public void setStop(Date stop) {
        this.stop = stop;
    }

    @Override
    public Thread getThread() {
        return thread;
    }

    @Override
    public void setThread(Thread thread) {
        this.thread = thread;
    }

    /**
     * Возвращает предыдущую выполненную команду.
     * @param command Выполненное команда.
     * @return Предыдущая выполненная команда, если она существует.
     */
    @Override
    public ICommandBean addCommandToCache(ICommandBean command) {
        // The previous command is returned and the new one becomes lastCommand even when its
        // configuration has no buffer.
        ICommandBean prev = lastCommand;
        lastCommand = command;
        // A buffer size of 0 or less disables buffering for that configuration.
        if (command.getConfiguration().getThreadBufferSize() > 0) {
            Queue<ICommandBean> commands = cacheMap.computeIfAbsent(command.getConfiguration().getId(), k->new ConcurrentLinkedQueue<>());
            commands.add(command);
            // Drops the oldest entries until the limit holds: with size 2 and commands A, B, C of
            // one configuration, A is polled and B, C remain. The limit is read on each call, so a
            // smaller limit trims the queue at the next add.
            while(commands.size()>command.getConfiguration().getThreadBufferSize()) {
                commands.poll();
            }
        }
        return prev;
    }

    @Override
    public Queue<ICommandBean> getCache(Long cfgId) {
        // Returns null when no command of that configuration has been buffered.
        return cacheMap.get(cfgId);
    }

    @Override
    public Long getLastCommandPosition(Long contextSourceId) {
        return lastCommandPositionMap.get(contextSourceId);
    }

    @Override
    public void setLastCommandPosition(Long contextSourceId, Long position) {
        lastCommandPositionMap.put(contextSourceId, position);
    }

    @Override
    public Map<Long, Long> getStatisticsWorkMap() {
        return statisticsWorkMap;
    }

    @Override
    public ICommandBean getLastCommand() {
        return lastCommand;
    }

    @Override
    public void clean() {
        lastCommand = null;
        // Commands are stopped with false and stay in their lists; buffers, positions and
        // statistics are left untouched.
        commands.forEach(c->c.stopCommand(false));
        commandStock.forEach(c->c.stopCommand(false));
    }

    @Override
    public void cleanCache() {
        lastCommand = null;
        commands.forEach(c->c.stopCommand(true));
        commands.clear();

        commandStock.forEach(c->c.stopCommand(true));
        commandStock.clear();
        // Buffered commands are stopped too, so a command held in several collections receives
        // stopCommand more than once.
        cacheMap.values().forEach(l->l.forEach(c->c.stopCommand(true)));

        cacheMap.clear();
        statisticsWorkMap.clear();
        lastCommandPositionMap.clear();
    }

    @Override
    public Long getNeedStop() {
        return needStop;
    }

    @Override
    public void setNeedStop(Long needStop) {
        this.needStop = needStop;
    }

    @Override
    public void needStop() {
        // Only the first request is recorded; later calls keep the original time until
        // setNeedStop(null) resets it.
        if(needStop == null)
            setNeedStop(System.currentTimeMillis());
    }

    @Override
    public List<ICommandBean> getCommandStock() {
        return commandStock;
    }

    @Override
    public boolean addCommandToCommandStock(ICommandBean commandBean) {
        // Before anything is added, the time since the last start is charged to the configuration
        // of the current top command and the timer restarts. This happens even when the new
        // command is then refused.
        if(workTimeStartLastCommand != null && !getCommandStock().isEmpty()) {
            ICommandBean commandBeanPrev = getCommandStock().get(getCommandStock().size()-1);
            updateStatisticsTime(commandBeanPrev.getConfiguration());
        }
        // A command is accepted only if it is not null, has no rejection and belongs to this
        // thread, matched by id through equals.
        if(commandBean != null && commandBean.getReject() == null && this.equals(commandBean.getExecutionThread())) {
            workTimeStartLastCommand = System.currentTimeMillis();
            return getCommandStock().add(commandBean);
        }
        return false;
    }

    /**
     * workTimeStartLastCommand must be set, meaning a command was accepted earlier. Otherwise
     * unboxing null throws NullPointerException. The timer then restarts, so no interval is
     * charged twice.
     */
    private void updateStatisticsTime(IModuleConfigurationBean moduleConfigurationBean){
        long now = System.currentTimeMillis();
        // Example: A accepted at 1000 and B at 1500 charges 500 ms to A's configuration; removing
        // B at 1800 then charges 300 ms to B's configuration and the timer moves to 1800.
        getStatisticsWorkMap().compute(moduleConfigurationBean.getId(), (k, v)->{
            long time = v != null ? v : 0L;
            time += now - workTimeStartLastCommand;
            return time;
        });
        workTimeStartLastCommand = now;
    }

    @Override
    public void removeCommandFromCommandStock(ICommandBean commandBean) {
        // indexOf relies on the command's equals; the command and everything pushed after it are
        // removed, and an absent command removes nothing.
        int indexOf = getCommandStock().indexOf(commandBean);
        if(indexOf>-1 && getCommandStock().size()>indexOf)
            getCommandStock().subList(indexOf, getCommandStock().size()).clear();
        // Time is charged from the last start or charge, even when the command was not in the
        // stock.
        updateStatisticsTime(commandBean.getConfiguration());
    }

    @Override
    public Long getWorkTimeStartLastCommand() {
        return workTimeStartLastCommand;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ExecutionThreadBean that = (ExecutionThreadBean) o;
        // Identity is the id alone, which is what addCommandToCommandStock relies on when it
        // compares a command's execution thread with this bean.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
