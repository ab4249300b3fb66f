/*
 * Full mutable contract for a module configuration record. It ties the record to a container and
 * an application by id and names the module. It carries buffer, save-period, system-data and
 * logging settings. The name setter pairs with accessors inherited through IModuleConfiguration.
 * Enable and removal are settable, and dates are read-only.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IEnable;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;
import ru.garmebex.processor.enumeration.LoggerType;

public interface IModuleConfigurationBean extends IIdGet, IEnable, IDateGet, IRemove, IModuleConfiguration {

    Long getContainerId();
    void setContainerId(Long containerId);

    Long getApplicationId();
    void setApplicationId(Long applicationId);

    String getModuleName();
    void setModuleName(String moduleName);

    void setName( String name );
    String getDescription();
    void setDescription(String description);

    /**
     * Long wrappers allow these sizes and periods to be null when unset.
     */
    Long getDataSavePeriod();
    void setDataSavePeriod(Long dataSavePeriod);

    Long getBufferSize();
    void setBufferSize(Long bufferSize);

    Long getThreadBufferSize();
    void setThreadBufferSize(Long threadBufferSize);

    /**
     * Boolean wrappers: null is distinct from false for both flags.
     */
    Boolean getGenerateSystemData();
    void setGenerateSystemData(Boolean generateSystemData);

    LoggerType getLoggerType();
    void setLoggerType(LoggerType loggerType);

    Boolean getLogErrors();
    void setLogErrors(Boolean logErrors);

    Date getRemove();
    void setRemove(Date remove);

    /**
     * Narrows the copy to IModuleConfigurationBean for edit-then-save use.
     */
    IModuleConfigurationBean getCopyForChange();
}
