/* Stands in for the embedding application's storage: default settings of module definitions, kept in memory. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.ext.ModuleDefinitionSettingExtTools;

/**
 * Default settings of all definitions share one store and are tied to their definition only by its
 * name.
 */
public class DefinitionSettingTools implements ModuleDefinitionSettingExtTools {
    final Store<IModuleDefinitionSettingBean> store = new Store<>();

    /** Registers a default setting, e.g. new ValueBean("sum", "factor", ValueType.LONG, 1L, ModuleValueType.DEFAULT). */
    public IModuleDefinitionSettingBean add(ValueBean setting) { return store.add(setting); }

    public Optional<IModuleDefinitionSettingBean> findOne(Long id) { return store.one(id); }

    public List<IModuleDefinitionSettingBean> find(IModuleDefinitionBean definition) {
        // Names go through Objects.equals, so definitions with the same name share settings, in
        // line with DefinitionBean's name-based equality.
        return store.find(s -> Objects.equals(s.getModuleDefinitionName(), definition.getName()));
    }
}
