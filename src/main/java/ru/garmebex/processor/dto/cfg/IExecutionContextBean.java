/*
 * Contract for an execution context within a configuration. It holds a name, a string type, and
 * three lists of Long ids for nested contexts, managed configurations and next contexts. It also
 * holds trigger, logging and timing settings. Enable and removal are settable, dates are
 * read-only, and getCopyForChange returns the same interface type.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IEnable;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

public interface IExecutionContextBean extends IIdGet, IEnable, IDateGet, IRemove  {

    Long getId();

    Long getConfigurationId();
    void setConfigurationId( Long configurationId );

    String getName();
    void setName( String name );

    String getType();
    void setType( String type );

    /**
     * The lists are Long ids rather than beans, so resolving them to objects is left to the
     * caller.
     */
    List<Long> getExecutionContextList();
    void setExecutionContextList(List<Long> executionContextList);

    List<Long> getManagedConfigurationList();
    void setManagedConfigurationList( List<Long> managedConfigurationList );

    List<Long> getNextExecutionContextList();
    void setNextExecutionContextList( List<Long> nextExecutionContextList );

    /**
     * Integer wrappers here allow null when a setting is absent.
     */
    Integer getMaxWorkInterval();
    void setMaxWorkInterval(Integer maxWorkInterval);

    TriggerType getTriggerType();
    void setTriggerType(TriggerType triggerType);

    /**
     * Interval value that goes with the trigger type set above.
     */
    Integer getSystemTriggerInterval();
    void setSystemTriggerInterval( Integer systemTriggerInterval );

    LoggerType getLoggerType();
    void setLoggerType(LoggerType loggerType);

    Boolean getEnable();

    void setEnable( Boolean enable );

    Date getRemove();

    void setRemove( Date remove );

    /**
     * Version and creation dates come from IDateGet with no setters, so implementations assign
     * them.
     */
    Date getVersion();

    Date getCreated();

    IExecutionContextBean getCopyForChange();
}
