/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import ru.garmebex.api.enumeration.SourceGetType;

/**
 * Editable list of sources: the top-level sources of an execution context or the children of a
 * MULTIPART or OBJECT_ARRAY source. An id is a position in the current list.
 */
public interface ISourceListManaged {

    int countSource();

    Optional<ISource> getSource(int id);

    /**
     * MODULE_CONFIGURATION source reading the commands of a configuration.
     */
    ISourceManaged createSource(IConfiguration configuration, SourceGetType getType, int countLast, boolean eventDriven);

    /**
     * EXECUTION_CONTEXT source reading the commands of an execution context.
     */
    ISourceManaged createSource(IExecutionContext executionContext, SourceGetType getType, int countLast, boolean eventDriven);

    /**
     * STATIC_VALUE source, one overload for each value class.
     */
    ISourceManaged createSource(String value);

    ISourceManaged createSource(Byte value);

    ISourceManaged createSource(Short value);

    ISourceManaged createSource(Integer value);

    ISourceManaged createSource(Long value);

    ISourceManaged createSource(Float value);

    ISourceManaged createSource(Double value);

    ISourceManaged createSource(BigInteger value);

    ISourceManaged createSource(BigDecimal value);

    ISourceManaged createSource(byte[] value);

    ISourceManaged createSource(Boolean value);

    ISourceManaged createSource(ObjectArray value);

    /**
     * OBJECT_ARRAY source: a template whose fields at the given paths are filled from the child
     * sources.
     */
    ISourceManaged createSource(ObjectArray value, List<String> fields);

    /**
     * MULTIPART source joining its child sources.
     */
    ISourceManaged createSource();

    /**
     * The update forms take the same arguments after the position; the existing source must have
     * the matching SourceType.
     */
    ISourceManaged updateSource(int id, IConfiguration configuration, SourceGetType getType, int countLast, boolean eventDriven);

    ISourceManaged updateSource(int id, IExecutionContext executionContext, SourceGetType getType, int countLast, boolean eventDriven);

    ISourceManaged updateSource(int id, String value);

    ISourceManaged updateSource(int id, Byte value);

    ISourceManaged updateSource(int id, Short value);

    ISourceManaged updateSource(int id, Integer value);

    ISourceManaged updateSource(int id, Long value);

    ISourceManaged updateSource(int id, Float value);

    ISourceManaged updateSource(int id, Double value);

    ISourceManaged updateSource(int id, BigInteger value);

    ISourceManaged updateSource(int id, BigDecimal value);

    ISourceManaged updateSource(int id, byte[] value);

    ISourceManaged updateSource(int id, Boolean value);

    ISourceManaged updateSource(int id, ObjectArray value);

    ISourceManaged updateSource(int id, ObjectArray value, List<String> fields);

    void removeSource(int id);

    /**
     * Children of a MULTIPART or OBJECT_ARRAY source; empty for other types.
     */
    Optional<ISourceListManaged> getSourceListManaged(int id);

    /**
     * Editable view of a source that is not MULTIPART or OBJECT_ARRAY; empty otherwise.
     */
    Optional<ISourceManaged> getSourceManaged(int id);
}
