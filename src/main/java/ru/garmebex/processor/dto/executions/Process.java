/*
 * Holds the initial state of a process for one module configuration. The configuration is fixed at
 * construction, id can be set later, and the remaining fields are only read. Apart from workTime,
 * which starts at zero, every field begins null.
 */
package ru.garmebex.processor.dto.executions;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.enumeration.ProcessState;

/**
 * A new process of a module configuration, from which ProcessBean is built. Fields left null get
 * their defaults in ProcessBean.
 */
public class Process {
    private Long id;
    /**
     * There is no setter here, so uuid stays null on a new instance.
     */
    private String uuid;
    /**
     * Final and assigned once; the constructor accepts null without checking it.
     */
    private final IModuleConfigurationBean configuration;
    /**
     * Null on a new instance; no starting state is chosen here.
     */
    private ProcessState state;
    private List<IProcessActionBean> processActions;
    private Date version;
    private Date created;
    private Date stop;
    private Long workTime;

    public Process(IModuleConfigurationBean configuration) {
        this.configuration = configuration;
        // A new process has not worked yet.
        this.workTime = 0L;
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

    public String getUuid() {
        return uuid;
    }

    /**
     * Конфигурация модуля, для которой создан процесс.
     */
    public IModuleConfigurationBean getConfiguration() {
        return configuration;
    }

    public ProcessState getState() {
        return state;
    }

    public List<IProcessActionBean> getProcessActions() {
        return processActions;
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
     * Дата/время завершения.
     */
    public Date getStop() {
        return stop;
    }

    /**
     * Время работы, мс.
     */
    public Long getWorkTime() {
        return workTime;
    }
}
