/*
 * Setting of a module configuration. It links to its configuration and to a default setting by id,
 * and holds a named typed value from IValue. Only the type and removal date can be set here.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;

public interface IModuleConfigurationSettingBean extends IIdGet, IDateGet, IRemove, IValue {

    Long getId();

    Long getCfgId();

    /**
     * Id of the default setting this entry refers to.
     */
    Long getDefaultSettingId();

    String getName();

    /**
     * Only the type is settable through this interface; the value itself has no setter here.
     */
    void setType(ValueType type);

    Date getVersion();

    Date getCreated();

    Date getRemove();
    void setRemove(Date remove);

    IModuleConfigurationSettingBean getCopyForChange();
}
