package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;

/**
 * Interface for <b>ModuleDefinitionSettingService</b> that contains section for access module definition settings.
 *
 */
public interface ModuleDefinitionSettingExtTools {
    
    /**
     * Returns an empty Optional when no setting has this id.
     */
    Optional<IModuleDefinitionSettingBean> findOne(final Long id);

    /**
     * Returns all settings declared by the given module definition.
     */
    List<IModuleDefinitionSettingBean> find(final IModuleDefinitionBean moduleDefinition);
}
