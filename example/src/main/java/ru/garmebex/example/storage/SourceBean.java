/* Stands in for the embedding application's storage: a stored context source (a module input). */
package ru.garmebex.example.storage;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;

/**
 * Plain mutable holder: every field is set through its setter and nothing is checked, so a source
 * can hold any mix of values.
 */
public class SourceBean extends Bean implements IContextSourceBean {
    /**
     * Only lastCommandPosition has an initializer, so it starts at 0 while the other four Longs in
     * this declaration start null.
     */
    private Long executionContextId, mainOrder, parentId, sourceId, lastCommandPosition = 0L;
    private SourceType sourceType;
    private Boolean eventDriven;
    /**
     * The field getType is the SourceGetType and is read by getGetType; the getType accessor below
     * returns the ValueType field type instead.
     */
    private SourceGetType getType;
    private Integer countLast;
    private ValueType type;
    /**
     * Both are untyped; nothing here ties value to the ValueType held in type.
     */
    private Object value, additionalParam;

    public Long getExecutionContextId() { return executionContextId; }
    public void setExecutionContextId(Long executionContextId) { this.executionContextId = executionContextId; }
    public Long getMainOrder() { return mainOrder; }
    public void setMainOrder(Long mainOrder) { this.mainOrder = mainOrder; }
    public SourceType getSourceType() { return sourceType; }
    public void setSourceType(SourceType sourceType) { this.sourceType = sourceType; }
    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public Long getSourceId() { return sourceId; }
    public void setSourceId(Long sourceId) { this.sourceId = sourceId; }
    /**
     * Boolean rather than boolean, so it is null until set.
     */
    public Boolean getEventDriven() { return eventDriven; }
    public void setEventDriven(Boolean eventDriven) { this.eventDriven = eventDriven; }
    public Long getLastCommandPosition() { return lastCommandPosition; }
    public void setLastCommandPosition(Long lastCommandPosition) { this.lastCommandPosition = lastCommandPosition; }
    public SourceGetType getGetType() { return getType; }
    public void setGetType(SourceGetType getType) { this.getType = getType; }
    public Integer getCountLast() { return countLast; }
    public void setCountLast(Integer countLast) { this.countLast = countLast; }
    public ValueType getType() { return type; }
    public void setType(ValueType type) { this.type = type; }
    public Object getValue() { return value; }
    public void setValue(Object value) { this.value = value; }
    public Object getAdditionalParam() { return additionalParam; }
    public void setAdditionalParam(Object additionalParam) { this.additionalParam = additionalParam; }
    /**
     * Returns copy() cast back to SourceBean, and the cast holds only while copy() yields this
     * bean's runtime class. The setters are then applied to the copy before it is saved, as
     * VariableTools does with ValueBean.
     */
    public SourceBean getCopyForChange() { return (SourceBean) copy(); }
}
