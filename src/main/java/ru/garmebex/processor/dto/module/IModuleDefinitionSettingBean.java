/*
 * Getter-only contract for one setting of a module definition, which also extends IValue. It
 * carries the definition's name as a string, the allowed values, a ModuleValueType sub-type, and
 * the version, created and remove dates.
 */
package ru.garmebex.processor.dto.module;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.dto.IValue;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemoveGet;
import ru.garmebex.processor.enumeration.ModuleValueType;

public interface IModuleDefinitionSettingBean extends IIdGet, IDateGet, IRemoveGet, IValue {

    Long getId();

    String getModuleDefinitionName();

    String getName();

    List<String> getValidValues();

    List<Long> getDescription();

    ModuleValueType getSubType();

    Date getVersion();

    Date getCreated();

    Date getRemove();
}
