/* Stands in for the embedding application's storage: an application registered with the host. */
package ru.garmebex.example.storage;

import ru.garmebex.processor.dto.IApplicationBean;

/**
 * The constructor is package-private; ApplicationTools.add creates these beans and sets the ids
 * and name only once.
 */
public class ApplicationBean extends Bean implements IApplicationBean {
    /**
     * parentId points to another application; genPath follows it to build dotted paths.
     */
    private final Long containerId, parentId;
    private final String name;

    ApplicationBean(Long containerId, Long parentId, String name) {
        this.containerId = containerId;
        this.parentId = parentId;
        this.name = name;
    }

    public Long getContainerId() { return containerId; }
    public Long getParentId() { return parentId; }
    public String getName() { return name; }
}
