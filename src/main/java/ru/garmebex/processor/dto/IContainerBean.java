/*
 * Mutable contract for a container record. It combines the shared id, enable, date and removal
 * mixins and adds a parent link and a name. Created and version dates can only be read.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IContainerBean extends IIdGet, IEnable, IDateGet,  IRemove {
    Long getId();
    Long getParentId();
    void setParentId( Long parentId );
    String getName();
    void setName( String name );
    Boolean getEnable();
    void setEnable( Boolean enable );
    Date getVersion();
    Date getCreated();
    Date getRemove();
    /**
     * A non-null removal date marks the record as removed. Clearing it back to null is allowed by
     * this signature.
     */
    void setRemove( Date remove );

    /**
     * Returns an IContainerBean, so callers can keep working through this interface when preparing
     * a change.
     */
    IContainerBean getCopyForChange();

}
