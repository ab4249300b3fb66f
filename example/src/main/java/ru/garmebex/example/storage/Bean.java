/* Stands in for the embedding application's storage: an in-memory record, not a database row. */
package ru.garmebex.example.storage;

import java.util.Date;
import java.util.Objects;

/** Fields every stored record has: id, dates, enable flag and removal mark; equal by class and id. */
public abstract class Bean implements Cloneable {
    /**
     * Package-private, so the storage classes can set the id and dates while callers see only
     * getters.
     */
    Long id;
    Date created, version, remove;
    /**
     * New records are enabled unless a subclass constructor, such as ContainerBean's, overwrites
     * this.
     */
    Boolean enable = true;

    public Long getId() { return id; }
    public Date getCreated() { return created; }
    public Date getVersion() { return version; }
    public Date getRemove() { return remove; }
    public void setRemove(Date remove) { this.remove = remove; }
    public Boolean getEnable() { return enable; }
    public void setEnable(Boolean enable) { this.enable = enable; }

    /** Copy that the caller may change without touching the stored record. */
    Bean copy() {
        try {
            // A shallow clone: the Date objects are shared with the stored record, so a Date
            // changed in place shows in both, while a setter that replaces a field does not.
            return (Bean) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Two beans without an id are never equal, not even a bean with itself.
        return o != null && o.getClass() == getClass() && id != null && id.equals(((Bean) o).id);
    }

    @Override
    public int hashCode() { return Objects.hashCode(id); }

    @Override
    public String toString() { return getClass().getSimpleName() + "#" + id; }
}
