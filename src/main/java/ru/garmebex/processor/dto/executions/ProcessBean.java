/*
 * Holds a process's identity, state, action list and accumulated work time. Timing is counted
 * across overlapping executions: startExecute opens an interval on the first entry, endExecute
 * adds the elapsed time once the counter falls back to zero, and setStop forces the counter to
 * zero and closes any open interval. getWorkTime adds the still open interval to the stored total.
 * The timing methods synchronize on the instance, so the counter, start time and total change
 * together.
 */
package ru.garmebex.processor.dto.executions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.enumeration.ProcessState;

public class ProcessBean implements IProcessBean{
    private Long id;
    private String uuid;
    private Long configurationId;
    private ProcessState state;
    private List<IProcessActionBean> processActions;
    private Date version;
    private Date created;
    private Date stop;
    private Long workTime;
    private volatile int executeCounter;
    private Long startWorkTime;


    public ProcessBean(Long id, String uuid, Long configurationId, ProcessState state, List<IProcessActionBean> processActions,
                       Date version, Date created, Date stop, Long workTime) {
        this.id = id;
        // A missing uuid becomes a random UUID, a missing state becomes CREATED and the action
        // list is copied into a new ArrayList.
        this.uuid = uuid != null ? uuid : UUID.randomUUID().toString();
        this.configurationId = configurationId;
        this.state = state != null ? state : ProcessState.CREATED;
        this.processActions = processActions != null ? new ArrayList<>(processActions) : new ArrayList<>();
        this.version = version != null ? version : new Date();
        this.created = created != null ? created : new Date();
        this.stop = stop;
        // workTime must not be null for getWorkTime and endExecute, which add to it by unboxing.
        this.workTime = workTime;
        this.executeCounter = 0;
        this.startWorkTime = null;
    }

    /**
     * getWorkTime of the source already includes any open interval, so the copy starts with that
     * total, a zero counter and no open interval.
     */
    public ProcessBean(IProcessBean processBean) {
        this(processBean.getId(), processBean.getUuid(), processBean.getConfigurationId(), processBean.getState(),
                processBean.getProcessActions(), processBean.getVersion(), processBean.getCreated(), processBean.getStop(),
                processBean.getWorkTime());
    }

    public ProcessBean(Process processBean) {
        // The source's configuration must not be null, since only its id is stored.
        this(processBean.getId(), processBean.getUuid(), processBean.getConfiguration().getId(), processBean.getState(),
                processBean.getProcessActions(), processBean.getVersion(), processBean.getCreated(), processBean.getStop(),
                processBean.getWorkTime());
    }

    @Override
    public Long getId() {
        return id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    @Override
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public Long getConfigurationId() {
        return configurationId;
    }

    @Override
    public ProcessState getState() {
        return state;
    }

    @Override
    public void setState(ProcessState state) {
        this.state = state;
    }

    @Override
    public List<IProcessActionBean> getProcessActions() {
        return processActions;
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
     * Дата/время завершения.
     */
    @Override
    public Date getStop() {
        return stop;
    }

    @Override
    public synchronized void setStop(Date stop) {
        this.stop = stop;
        // Setting the counter to 0 before endExecute makes it drop to -1, which closes any open
        // interval and resets the counter to 0.
        executeCounter = 0;
        endExecute();
    }

    @Override
    public synchronized Long getWorkTime() {
        return workTime + (startWorkTime != null ? System.currentTimeMillis() - startWorkTime : 0L);
    }

    @Override
    public synchronized void startExecute() {
        // Nested runs share one interval: start at 100 (counter 1), start at 150 (counter 2), end
        // at 200 (counter 1, nothing added), end at 300 (counter 0, 200 ms added).
        if(executeCounter <= 0)
            startWorkTime = System.currentTimeMillis();
        executeCounter++;
    }

    @Override
    public synchronized void endExecute() {
        executeCounter--;
        // Extra calls without a matching start leave the counter at 0 and add nothing, because
        // startWorkTime is null.
        if(executeCounter <= 0) {
            if(startWorkTime != null) {
                workTime += System.currentTimeMillis() - startWorkTime;
                startWorkTime = null;
            }
            executeCounter = 0;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessBean that = (ProcessBean) o;
        // Identity is the id alone; two processes with null ids are equal.
        return Objects.equals(getId(), that.getId());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getId());
    }
}
