/*
 * Contract for named variables on a module configuration. createOrChange takes a name-to-value map
 * and remove takes a list of names, and neither returns a result.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;

/**
 * Interface for <b>ModuleConfigurationVariableService</b> that contains section for access variables for module configuration.
 *
 */
public interface ModuleConfigurationVariableExtTools {

    /**
     * Values are untyped Objects keyed by String, so the signature applies no per-variable type
     * check.
     */
    void createOrChange(IModuleConfigurationBean moduleConfigurationBean, Map<String, Object> variableMap);

    void remove(IModuleConfigurationBean moduleConfigurationBean, List<String> variableList);

    List<IModuleConfigurationVariableBean> getAll();

    List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean moduleCfg);

    Optional<IModuleConfigurationVariableBean> findOne(Long variableId);
}
