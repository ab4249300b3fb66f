/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.tools.execution;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.IConfigurationManaged;
import ru.garmebex.api.dto.IContainer;
import ru.garmebex.api.dto.IModule;

/**
 * Creates, reads and removes the configurations that the running execution context manages.
 */
public interface ConfigurationControlTool {

    /**
     * All module definitions.
     */
    List<IModule> getModules();

    int countManagedConfigurations();

    Optional<IConfigurationManaged> getManagedConfiguration(int id);

    /**
     * Creates a configuration of the module in the container and inserts it at position id of the
     * managed list.
     */
    IConfigurationManaged createConfiguration(int id, IContainer container, IModule module, String name);

    /**
     * Deletes the managed configuration at a position.
     */
    void removeManagedConfiguration(int id);
}
