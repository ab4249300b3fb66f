/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.Optional;

/**
 * Editable view of an execution context: its settings, its sources, the execution contexts it
 * runs and the configurations it manages, each list addressed by position.
 */
public interface IExecutionContextManaged extends IExecutionContext, ISourceListManaged {

    void setName(String name);

    void setType(String type);

    /**
     * -1 or a positive value.
     */
    void setMaxWorkInterval(int maxWorkInterval);

    void setEnable(boolean enable);

    int countExecutionContexts();

    Optional<IExecutionContext> getExecutionContext(int id);

    /**
     * Inserts at a position; id may equal the count, which appends.
     */
    void insertExecutionContext(int id, IExecutionContext executionContext);

    void updateExecutionContext(int id, IExecutionContext executionContext);

    void removeExecutionContext(int id);

    int countManagedConfigurations();

    Optional<IConfiguration> getManagedConfiguration(int id);

    Optional<IConfigurationManaged> getManagedConfigurationManaged(int id);

    void insertManagedConfiguration(int id, IConfiguration configuration);

    void updateManagedConfiguration(int id, IConfiguration configuration);

    void removeManagedConfiguration(int id);
}
