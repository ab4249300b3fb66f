/*
 * Named typed variable of a module configuration, linked by configuration id. Unlike settings, it
 * has no removal mark and no default link. Only its value type is settable.
 */
package ru.garmebex.processor.dto.cfg;

import java.util.Date;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;

public interface IModuleConfigurationVariableBean extends IIdGet, IDateGet, IValue {

    Long getId();

    Long getCfgId();

    String getName();

    void setType(ValueType type);

    Date getVersion();

    Date getCreated();

    /**
     * Returns the same interface type.
     */
    IModuleConfigurationVariableBean getCopyForChange();
}
