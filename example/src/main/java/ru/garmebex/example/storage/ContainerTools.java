/* Stands in for the embedding application's storage: containers kept in memory. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.ext.ContainerExtTools;

public class ContainerTools implements ContainerExtTools {
    final Store<IContainerBean> store = new Store<>();

    public List<IContainerBean> getAll() { return store.find(c -> true); }
    /**
     * Roots are the containers with no parent id.
     */
    public List<IContainerBean> getAllRoot() { return store.find(c -> c.getParentId() == null); }
    public Optional<IContainerBean> findOne(Long id) { return store.one(id); }

    /** Children of the container, or the roots for null. */
    public List<IContainerBean> find(IContainerBean parent) {
        // A null parent maps to a null id, so find(null) returns the same containers as
        // getAllRoot.
        Long parentId = parent == null ? null : parent.getId();
        return store.find(c -> Objects.equals(c.getParentId(), parentId));
    }

    public IContainerBean create(IContainerBean parent, String name, Boolean enable) {
        // Only the parent's id is stored, and no check for a duplicate name is made at this level.
        return store.add(new ContainerBean(parent == null ? null : parent.getId(), name, enable));
    }

    /**
     * Takes the edited copy from getCopyForChange and saves it over the stored record with the
     * same id.
     */
    public IContainerBean update(IContainerBean container) { return store.save(container); }
    public IContainerBean remove(IContainerBean container) { return store.remove(container); }
}
