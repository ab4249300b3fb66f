/*
 * Contract for one source entry of an execution context. It links the entry to its context, a
 * parent entry and a source id, and adds ordering, a source type, a retrieval mode with a count, a
 * typed value and an extra parameter. Dates can only be read, while removal is settable. It
 * extends IValue and redeclares its type and value accessors alongside setters.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;

public interface IContextSourceBean extends IIdGet, IDateGet, IRemove, IValue {

    /**
     * Also declared by IIdGet; one implementation satisfies both.
     */
    Long getId();

    Long getExecutionContextId();
    void setExecutionContextId(Long executionContextId);

    /**
     * Ordering key among the sources of one execution context.
     */
    Long getMainOrder();
    void setMainOrder(Long mainOrder);

    SourceType getSourceType();
    void setSourceType(SourceType sourceType);

    Long getParentId();
    void setParentId( Long parentSourceId );

    Long getSourceId();
    void setSourceId( Long sourceId );

    Boolean getEventDriven();
    void setEventDriven( Boolean eventDriven );

    Long getLastCommandPosition();
    void setLastCommandPosition( Long lastCommandPosition );

    /**
     * Together with getCountLast, this describes how source data is fetched.
     */
    SourceGetType getGetType();
    void setGetType( SourceGetType getType );

    Integer getCountLast();
    void setCountLast( Integer countLast );

    ValueType getType();
    void setType( ValueType type );

    Object getValue();
    void setValue(Object value);

    /**
     * Untyped extra parameter; callers must cast it based on the source type.
     */
    Object getAdditionalParam();
    void setAdditionalParam(Object additionalParam);

    Date getVersion();

    Date getCreated();

    Date getRemove();
    void setRemove(Date remove);

    /**
     * Returns the same interface type, keeping callers off concrete classes.
     */
    IContextSourceBean getCopyForChange();
}
