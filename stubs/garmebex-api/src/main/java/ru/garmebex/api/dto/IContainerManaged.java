/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.Optional;

/**
 * Editable view of a container. Children are addressed by their position in the current list.
 */
public interface IContainerManaged extends IContainer {

    int countConfigurations();

    /**
     * Read-only configuration at a position, without an access check.
     */
    Optional<IConfiguration> getConfiguration(int id);

    /**
     * Number of this container's configurations that the running execution context manages.
     */
    int countManagedConfigurations();

    Optional<IConfigurationManaged> getManagedConfiguration(int id);

    int countContainers();

    Optional<IContainer> getContainer(int id);

    IContainerManaged createContainer(String name);

    /**
     * Removes an empty child container; one with children throws ModuleException.
     */
    void removeContainer(int id);

    /**
     * Editable configuration at a position, after an access check.
     */
    Optional<IConfigurationManaged> getConfigurationManaged(int id);

    Optional<IContainerManaged> getContainerManaged(int id);

    ObjectArray getShapes();

    ObjectArray getDecorationShapes();

    /**
     * Contents of the container as command-language text.
     */
    String getSmcl();

    /**
     * Executes command-language text against the container.
     */
    boolean saveSmcl(String text);
}
