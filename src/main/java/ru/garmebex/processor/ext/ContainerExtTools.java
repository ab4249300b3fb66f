/*
 * Contract for managing containers as a hierarchy: list all or only root containers, list the
 * children of a parent, look one up by id, and create, update or remove one.
 */
package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;

/**
 * Interface for <b>ContainerService</b> that contains section for access containers.
 *
 */
public interface ContainerExtTools {

    List<IContainerBean> getAll();

    List<IContainerBean> getAllRoot();

    Optional<IContainerBean> findOne(Long id);

    List<IContainerBean> find(IContainerBean parent);

    /**
     * enable is boxed and may be null.
     */
    IContainerBean create(IContainerBean parent, String name, Boolean enable);

    IContainerBean update(IContainerBean container);

    IContainerBean remove(IContainerBean container);
}
