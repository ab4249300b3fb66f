/* Stands in for the embedding application's storage: types of module definitions, kept in memory. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Objects;

import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;

/**
 * Types of all module definitions share one store and are tied to a definition only by its name.
 */
public class DefinitionTypeTools implements ModuleDefinitionTypeExtTools {
    final Store<IModuleDefinitionTypeBean> store = new Store<>();

    public IModuleDefinitionTypeBean add(TypeBean type) { return store.add(type); }

    public List<IModuleDefinitionTypeBean> find(IModuleDefinitionBean definition) {
        // Names go through Objects.equals, so definitions sharing a name see the same types.
        return store.find(t -> Objects.equals(t.getModuleDefinitionName(), definition.getName()));
    }
}
