/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.Optional;

/**
 * Read-only view of an execution context.
 */
public interface IExecutionContext {

    IConfiguration getConfiguration();

    String getName();

    String getType();

    /**
     * -1 or a positive value.
     */
    int getMaxWorkInterval();

    boolean isEnable();

    /**
     * Number of top-level sources.
     */
    int countSource();

    /**
     * Source at a position, or empty when out of range.
     */
    Optional<ISource> getSource(int id);

    /**
     * Whether the context is busy.
     */
    boolean isActive();
}
