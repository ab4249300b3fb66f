/*
 * Declares the container tree service: lookups of roots, children, single containers and paths,
 * plus create, update, remove and copy, bracketed by init and stop. The three constants name the
 * cache entries under which the implementation keys its lookups.
 */
package ru.garmebex.processor.service;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.IContainerBean;

public interface ContainerService {

    /**
     * The child-list key is "find", which matches the method name rather than the constant's
     * suffix.
     */
    static final String CACHE_METHOD_NAME_getAllRoot = "getAllRoot";
    static final String CACHE_METHOD_NAME_findChilds = "find";
    static final String CACHE_METHOD_NAME_findOne = "findOne";

    void init();

    void stop();

    List<IContainerBean> getAllRoot();

    Optional<IContainerBean> findOne(Long id);

    Optional<IContainerBean> findRootByName(String name);

    List<IContainerBean> find(IContainerBean parent);

    boolean isReady(IContainerBean container);

    IContainerBean create(IContainerBean parent, String name, Boolean enable);

    IContainerBean update(IContainerBean container);

    IContainerBean remove(IContainerBean container);

    Optional<IContainerBean> findByPath(String path, IContainerBean currentContainer);

    String genPath(IContainerBean container, IContainerBean root);

    List<IContainerBean> findAllDescendants(IContainerBean parent);

    IContainerBean copy(IContainerBean container, IContainerBean target);

}
