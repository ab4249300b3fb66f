/*
 * Read-only view of an application record: id, enable flag, dates, removal mark, container, parent
 * and name.
 */
package ru.garmebex.processor.dto;

public interface IApplicationBean extends IIdGet, IEnable, IDateGet, IRemove {
    Long getContainerId();
    Long getParentId();
    String getName();
}
