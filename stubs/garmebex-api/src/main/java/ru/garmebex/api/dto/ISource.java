/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.Optional;

import ru.garmebex.api.enumeration.SourceType;

/**
 * Read-only view of an input source of an execution context. Parameters and filters are read by
 * position.
 */
public interface ISource {

    SourceType getType();

    int countParams();

    Optional<Object> getParam(int id);

    int countFilters();

    Optional<ISourceFilter> getFilter(int id);
}
