/*
 * Contract for module definitions keyed by a String id: list or find them, obtain a Module
 * instance and a FileTool for one, fetch its info as an ObjectElement, and list the definitions
 * reported as changed.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.api.tools.FileTool;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

/**
 * Interface for <b>ModuleCacheDefinitionService</b> that contains section for access module definitions.
 *
 */
public interface ModuleDefinitionExtTools {

    List<IModuleDefinitionBean> findAll();

    Optional<IModuleDefinitionBean> findOne(String moduleDefinitionId);

    ru.garmebex.api.module.Module getInstance(IModuleDefinitionBean moduleDefinition);
    
    FileTool getFileTool(IModuleDefinitionBean moduleDefinition);
    
    List<IModuleDefinitionBean> getChangedModules();

    ObjectElement getInfo(IModuleDefinitionBean moduleDefinition);
}
