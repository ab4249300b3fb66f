/*
 * Mutable holder for the description of an execution thread before it becomes a bean. Identity,
 * parent thread, owning application and instance, and the work-time limit are assigned through
 * setters, while commands, timestamps, the Thread object and needStop are only read. No field is
 * checked or defaulted here, so every getter can return null.
 */
package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.command.ICommandBean;

/**
 * A new execution thread, from which ExecutionThreadBean is built. Fields left null get their
 * defaults in ExecutionThreadBean.
 */
public class ExecutionThread {
    /**
     * Null until setId is called; nothing else in this class assigns it.
     */
    private Long id;
    /**
     * No setter or constructor assigns this list, so getCommands on a fresh instance returns null.
     */
    private List<ICommandBean> commands;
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
    /**
     * Like start, stop, version, created and needStop, this field is read-only here and null on a
     * new instance.
     */
    private Thread thread;
    private Long needStop;

    /**
     * Leaves every field null; callers fill in what they need through the setters.
     */
    public ExecutionThread() {
    }

    /**
     * Идентификатор.
     */
    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Команды.
     */
    public List<ICommandBean> getCommands() {
        return commands;
    }

    /**
     * Ограничение времени работы, null до установки (нет ограничения).
     */
    public Integer getMaxWorkInterval() {
        return maxWorkInterval;
    }

    public void setMaxWorkInterval(Integer maxWorkInterval) {
        this.maxWorkInterval = maxWorkInterval;
    }

    /**
     * Идентификатор родительского потока.
     */
    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Long getApplicationId() {
        return applicationId;
    }

    public void setApplicationId(Long applicationId) {
        this.applicationId = applicationId;
    }

    public Long getApplicationInstanceId() {
        return applicationInstanceId;
    }

    public void setApplicationInstanceId(Long applicationInstanceId) {
        this.applicationInstanceId = applicationInstanceId;
    }

    /**
     * Дата/время версии.
     */
    public Date getVersion() {
        return version;
    }

    /**
     * Дата/время создания.
     */
    public Date getCreated() {
        return created;
    }

    /**
     * Время запуска потока.
     */
    public Date getStart() {
        return start;
    }

    /**
     * Время остановки потока.
     */
    public Date getStop() {
        return stop;
    }

    public Thread getThread() {
        return thread;
    }

    public Long getNeedStop() {
        return needStop;
    }
}
