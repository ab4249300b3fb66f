/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.List;

/**
 * Editable view of a source: its filters are created, updated and removed by position.
 */
public interface ISourceManaged extends ISource {

    /**
     * POSITION filter.
     */
    ISourceFilter createFilter(boolean forObject, List<Integer> range, int period, int countPeriods, int startOffset);

    /**
     * NUMBER filter on an inclusive range.
     */
    ISourceFilter createFilter(String fieldName, double min, double max);

    ISourceFilter createFilterStrEq(String fieldName, boolean needEquals, String value);

    ISourceFilter createFilterStrContain(String fieldName, boolean needContain, String value);

    ISourceFilter createFilterObjectPaths(List<String> paths);

    ISourceFilter updateFilter(int id, boolean forObject, List<Integer> range, int period, int countPeriods, int startOffset);

    ISourceFilter updateFilter(int id, String fieldName, double min, double max);

    ISourceFilter updateFilterStrEq(int id, String fieldName, boolean needEquals, String value);

    ISourceFilter updateFilterStrContain(int id, String fieldName, boolean needContain, String value);

    ISourceFilter updateFilterObjectPaths(int id, List<String> paths);

    void removeFilter(int id);
}
