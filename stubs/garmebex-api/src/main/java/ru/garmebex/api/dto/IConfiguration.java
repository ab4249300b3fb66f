/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

/**
 * Read-only view of a module configuration.
 */
public interface IConfiguration {

    String getName();

    String getDescription();

    IModule getModule();

    long getBufferSize();

    long getThreadBufferSize();

    boolean isEnable();

    /**
     * Whether a process is running the configuration; independent of isEnable.
     */
    boolean isActive();

    /**
     * Owning container, without an access check.
     */
    IContainer getContainerSimple();

    /**
     * Shape of the configuration; an empty element when none is stored, never null.
     */
    ObjectElement getShape();
}
