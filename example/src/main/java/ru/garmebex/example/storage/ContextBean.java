/* Stands in for the embedding application's storage: a stored execution context. */
package ru.garmebex.example.storage;

import java.util.ArrayList;
import java.util.List;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

/**
 * Execution context record built by ExecutionContextTools.create; its three relation lists hold
 * ids of other stored objects, not the objects, so the member searches there test them with
 * List.contains.
 */
public class ContextBean extends Bean implements IExecutionContextBean {
    private Long configurationId;
    private String name, type;
    /**
     * The lists are null until their setter runs; each setter stores a new ArrayList made by
     * list(), while the getters return that stored list itself, so editing a returned list edits
     * this bean.
     */
    private List<Long> executionContextList, managedConfigurationList, nextExecutionContextList;
    private Integer maxWorkInterval, systemTriggerInterval;
    private TriggerType triggerType;
    private LoggerType loggerType;

    public Long getConfigurationId() { return configurationId; }
    public void setConfigurationId(Long configurationId) { this.configurationId = configurationId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public List<Long> getExecutionContextList() { return executionContextList; }
    public void setExecutionContextList(List<Long> ids) { this.executionContextList = list(ids); }
    public List<Long> getManagedConfigurationList() { return managedConfigurationList; }
    public void setManagedConfigurationList(List<Long> ids) { this.managedConfigurationList = list(ids); }
    public List<Long> getNextExecutionContextList() { return nextExecutionContextList; }
    public void setNextExecutionContextList(List<Long> ids) { this.nextExecutionContextList = list(ids); }
    public Integer getMaxWorkInterval() { return maxWorkInterval; }
    public void setMaxWorkInterval(Integer maxWorkInterval) { this.maxWorkInterval = maxWorkInterval; }
    public TriggerType getTriggerType() { return triggerType; }
    public void setTriggerType(TriggerType triggerType) { this.triggerType = triggerType; }
    public Integer getSystemTriggerInterval() { return systemTriggerInterval; }
    public void setSystemTriggerInterval(Integer systemTriggerInterval) { this.systemTriggerInterval = systemTriggerInterval; }
    public LoggerType getLoggerType() { return loggerType; }
    public void setLoggerType(LoggerType loggerType) { this.loggerType = loggerType; }

    /**
     * The cast holds because the copy override below casts super.copy() to ContextBean; callers
     * change the result and save it, as ExecutionContextTools.update does when checkLists is set.
     */
    public ContextBean getCopyForChange() { return (ContextBean) copy(); }

    /** The three id lists are copied too, so a copy's lists can be edited in place. */
    @Override
    Bean copy() {
        ContextBean c = (ContextBean) super.copy();
        // Running the lists through the setters also turns a list still null on this bean into an
        // empty one on the copy.
        c.setExecutionContextList(executionContextList);
        c.setManagedConfigurationList(managedConfigurationList);
        c.setNextExecutionContextList(nextExecutionContextList);
        return c;
    }

    /**
     * Order and duplicates are kept: list(null) gives [] and list([3, 3, 7]) gives a new [3, 3, 7]
     * that later changes to the argument do not reach.
     */
    static List<Long> list(List<Long> ids) { return ids == null ? new ArrayList<>() : new ArrayList<>(ids); }
}
