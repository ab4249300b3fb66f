/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.Optional;

import ru.garmebex.api.enumeration.SourceFilterType;

/**
 * Filter of a context source, read through its type and positional parameters.
 */
public interface ISourceFilter {

    SourceFilterType getType();

    int countParams();

    Optional<Object> getParam(int id);
}
