package ru.garmebex.processor.ext;

import java.util.List;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;

/**
 * Interface for <b>ModuleDefinitionTypeService</b> that contains section for access module definition types.
 *
 */
public interface ModuleDefinitionTypeExtTools {

    /**
     * Returns every type entry of the given module definition.
     */
    List<IModuleDefinitionTypeBean> find(IModuleDefinitionBean moduleDefinition);
}
