/* Stands in for the embedding application's storage: a stored container. */
package ru.garmebex.example.storage;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * A mutable container record; getCopyForChange gives a shallow copy to edit and pass to
 * ContainerTools.update.
 */
public class ContainerBean extends Bean implements IContainerBean {
    private Long parentId;
    private String name;

    ContainerBean(Long parentId, String name, Boolean enable) {
        this.parentId = parentId;
        this.name = name;
        // Replaces the Bean default of true, so a null argument stores null rather than true.
        this.enable = enable;
    }

    public Long getParentId() { return parentId; }
    public void setParentId(Long parentId) { this.parentId = parentId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public ContainerBean getCopyForChange() { return (ContainerBean) copy(); }
}
