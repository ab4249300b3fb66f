/*
 * Getter-only contract for a named type within a module definition, which it references by the
 * definition's name string. Each type has its own min/max bounds on sources, managed execution
 * contexts and managed configurations, plus a description and version, created and remove dates.
 */
package ru.garmebex.processor.dto.module;

import java.util.Date;
import java.util.List;

import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemoveGet;

public interface IModuleDefinitionTypeBean extends IIdGet, IDateGet, IRemoveGet {

    Long getId();

    String getModuleDefinitionName();

    String getType();

    List<Long> getDescription();

    Integer getMinCountSources();

    Integer getMaxCountSources();

    Integer getMinCountManagedExecutionContexts();

    Integer getMaxCountManagedExecutionContexts();

    Integer getMinCountManagedConfigurations();

    Integer getMaxCountManagedConfigurations();

    Date getVersion();

    Date getCreated();

    Date getRemove();
}
