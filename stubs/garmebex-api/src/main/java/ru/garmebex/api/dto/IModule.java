/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

/**
 * Read-only view of a module definition. Per-type limits are read by type index i, where
 * 0 <= i < countTypes().
 */
public interface IModule {

    String getName();

    /**
     * Number of execution-context types the definition declares.
     */
    int countTypes();

    String getTypeName(int i);

    int getMinCountSources(int i);

    int getMaxCountSources(int i);

    int getMinCountExecutionContexts(int i);

    int getMaxCountExecutionContexts(int i);

    int getMinCountManagedConfigurations(int i);

    int getMaxCountManagedConfigurations(int i);

    ObjectElement getInfo();
}
