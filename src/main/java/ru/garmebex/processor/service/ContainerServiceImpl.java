/*
 * Keeps a tree of containers, stored through ContainerExtTools, behind an in-memory cache, and
 * publishes an event for each change. Reads go through CacheUtils, which fills the shared map on a
 * miss. Create, update and remove patch the single-container entry and the matching child or root
 * list by hand, so the cache follows writes without reloading. Path methods walk the tree by
 * names, with "__" meaning one level up. The event service must be set through setServices before
 * update, remove or copy run, because they publish without a null check.
 */
package ru.garmebex.processor.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.ext.ContainerExtTools;
import ru.garmebex.processor.other.events.ContainerCopyCompleteEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ContainerUpdateEvent;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.utils.CacheUtils;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.other.utils.MyStringUtils;
import ru.garmebex.processor.other.utils.NameUtils;
import ru.garmebex.processor.other.utils.StringUtils;
import ru.garmebex.processor.other.utils.ValidateUtils;

public class ContainerServiceImpl implements ContainerService {

    private final LoggerObj logger = new LoggerObj(getClass());
    private final ContainerExtTools tools;
    /**
     * Set only by setServices, not by the constructor, and null until then.
     */
    private EventService publisher;

    /**
     * Shared by every lookup. CacheUtils stores each entry under a method-name constant plus the
     * call's argument, such as the id for findOne or the parent id for find.
     */
    private final Map<String, Object> cache;

    public ContainerServiceImpl(ContainerExtTools tools) {
        this.tools = tools;
        cache = new ConcurrentHashMap<>();
    }

    public void setServices(EventService eventService) {
        publisher = eventService;
    }

    @Override
    public void init() {
        // Clearing first drops stale entries. Each loaded container then goes through updateCache,
        // which records its findOne entry and updates its parent's child list or the root list.
        cache.clear();
        List<IContainerBean> all = tools.getAll();
        all.forEach(o -> updateCache(o, false, null));
    }

    @Override
    public void stop() {
        cache.clear();
    }

    @Override
    public List<IContainerBean> getAllRoot() {
        return CacheUtils.getOrCreateAsArrayList(cache, tools::getAllRoot, CACHE_METHOD_NAME_getAllRoot);
    }

    @Override
    public Optional<IContainerBean> findOne(Long id) {
        ValidateUtils.checkId(id);
        return CacheUtils.getOrCreate(cache, () -> tools.findOne(id), CACHE_METHOD_NAME_findOne, id);
    }

    @Override
    public Optional<IContainerBean> findRootByName(String name) {
        ValidateUtils.checkString(name, "name");
        // Scans the cached root list linearly; if several roots share a name, findAny may return
        // any of them.
        return getAllRoot().stream().filter(c -> Objects.equals(c.getName(), name)).findAny();
    }

    @Override
    public List<IContainerBean> find(IContainerBean parent) {
        // Root-level lookups with a null parent read the root list, which create and update keep
        // current.
        return parent != null ? CacheUtils.getOrCreateAsArrayList(cache, () -> tools.find(parent), CACHE_METHOD_NAME_findChilds, parent.getId()) : getAllRoot();
    }

    @Override
    public boolean isReady(IContainerBean container) {
        Optional<IContainerBean> parent;
        if (container == null || container.getParentId() == null) {
            parent = Optional.empty();
        } else {
            // A parent id that findOne cannot resolve yields an empty parent, so the chain stops
            // there and counts as ready.
            parent = findOne(container.getParentId());
        }
        // Recursive: a container is ready only if it and every ancestor up to a root pass
        // ValidateUtils.isReady. For root R, child C and grandchild G, isReady(G) checks G, then
        // C, then R.
        return ValidateUtils.isReady(container, false) && (parent.isEmpty() || isReady(parent.get()));
    }

    @Override
    public IContainerBean create(IContainerBean parent, String name, Boolean enable) {
        logger.debug("start create");

        ValidateUtils.checkString(name, "name");
        if (parent != null) {
            ValidateUtils.checkMainMin(parent, "parent");
        }

        // Sibling names must be unique under a parent, and the check reads the cached child list.
        // No such check runs for root-level containers.
        if (parent != null && find(parent).stream().anyMatch((s) -> Objects.equals(s.getName(), name))) {
            throw new ArgumentException("name already exist");
        }

        IContainerBean containerBean = tools.create(parent, name, enable);
        // Puts the new container into the cache at once, so later find and findOne calls in the
        // same run, such as those made by copy, see it.
        updateCache(containerBean, false, null);
        logger.debug("stop create");
        return containerBean;
    }

    private void updateCache(IContainerBean obj, boolean update, IContainerBean objOld) {
        // Old entries are removed first for the case where the parent changed: the container
        // leaves its old parent's list before it is placed in the new one.
        if (objOld != null) {
            clearCache(objOld);
        }
        CacheUtils.putInCacheWithoutTransaction(cache, Optional.of(obj), CACHE_METHOD_NAME_findOne, obj.getId());
        if (obj.getParentId() != null) {
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_findChilds, obj.getParentId());
        } else {
            CacheUtils.updateInCacheArrayWithoutTransaction(cache, obj, update, CACHE_METHOD_NAME_getAllRoot);
        }
    }

    /**
     * Removes the findOne entry and the container's place in its parent's child list. The root
     * list is always tried too, since a root has no parent id by which to pick a list.
     */
    private void clearCache(IContainerBean obj) {
        CacheUtils.removeInCacheWithoutTransaction(cache, CACHE_METHOD_NAME_findOne, obj.getId());
        if (obj.getParentId() != null) {
            CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_findChilds, obj.getParentId());
        }
        CacheUtils.removeInCacheArrayWithoutTransaction(cache, obj, CACHE_METHOD_NAME_getAllRoot);
    }

    @Override
    public IContainerBean update(IContainerBean containerBean) {
        logger.debug("start update");
        ValidateUtils.checkMainMin(containerBean, "container");
        // The cached state is read before tools.update so that updateCache can take the container
        // out of the list it was in. If nothing is cached, the new bean stands in as the old one.
        IContainerBean old = findOne(containerBean.getId()).orElse(containerBean);
        IContainerBean result = tools.update(containerBean);
        updateCache(result, true, old);
        // Handlers run synchronously inside EventServiceImpl.publishEvent, after the cache already
        // shows the new state.
        publisher.publishEvent(new ContainerUpdateEvent(result));
        logger.debug("stop update");
        return result;
    }

    @Override
    public IContainerBean remove(IContainerBean container) {
        logger.debug("start remove");
        ValidateUtils.checkMainMin(container, "container");

        // A container whose remove field is already set is returned as is, with no store call,
        // cache change or event.
        if (container.getRemove() != null) {
            return container;
        }

        IContainerBean result = tools.remove(container);
        // Cache entries are dropped by the argument's ids, not by those of the returned result.
        clearCache(container);
        publisher.publishEvent(new ContainerRemoveEvent(container));
        logger.debug("stop remove");
        return result;
    }

    //Если currentContainer=null, значит ищем путь абсолютный
    @Override
    public Optional<IContainerBean> findByPath(String path, IContainerBean currentContainer) {
        List<String> pathList = NameUtils.getPath(path);

        IContainerBean container = currentContainer;
        String firstName = !pathList.isEmpty() ? pathList.get(0) : null;
        for (String containerName : pathList) {
            // A "__" segment moves to the parent only when there is a current container that has a
            // parent. At a root, or with no container yet, "__" is looked up as an ordinary name.
            if (container == null || container.getParentId() == null || !containerName.equals("__")) {
                if (container == null) {
                    // With no current container the segment names a root. For example, segments
                    // ["a", "b"] with a null start resolve root a, then a's child b.
                    container = findRootByName(containerName).orElse(null);
                } else {
                    // If no child matches but the segment equals the first segment, the lookup
                    // falls back to a root of that name, so a relative path can also start from a
                    // root. This fallback also applies to later segments that repeat the first
                    // name.
                    container = find(container).stream().filter((c) -> c.getName().equals(containerName)).findAny().orElseGet(() -> containerName.equals(firstName) ? findRootByName(containerName).orElse(null) : null);
                }
            } else {
                container = findOne(container.getParentId()).orElse(null);
            }
            if (container == null) {
                // Any segment that cannot be resolved ends the walk, and the result is empty.
                break;
            }
        }
        return Optional.ofNullable(container);
    }

    //создает короче путь, относительно currentContainer
    @Override
    public String genPath(IContainerBean container, IContainerBean root) {
        return NameUtils.genFullName(genPathSimple(container, root), null, null);
    }

    @Override
    public List<IContainerBean> findAllDescendants(IContainerBean parent) {
        ValidateUtils.checkMainMin(parent, "parent");
        // Returns the whole subtree below parent, not including parent itself, copied into an
        // ArrayList.
        return new ArrayList<>(findAllDescendants(parent, new LinkedList<>()));
    }

    private List<IContainerBean> findAllDescendants(IContainerBean parent, List<IContainerBean> result) {
        List<IContainerBean> containerBeans = find(parent);
        // Each level of a branch is added before it is descended: all direct children first, then
        // each child's subtree in turn. For P with children A and B, where A has child A1, the
        // result is A, B, A1.
        result.addAll(containerBeans);
        containerBeans.forEach(a -> findAllDescendants(a, result));
        return result;
    }

    private String genPathSimple(IContainerBean containerBean, IContainerBean currentContainer) {
        if (containerBean == null) {
            throw new ArgumentException();
        }

        LinkedList<String> list = null;

        if (currentContainer != null) {
            // The relative "__" form is built only when currentContainer lies inside
            // containerBean's subtree, checked with equals.
            List<IContainerBean> allDescendants = findAllDescendants(containerBean);
            if (allDescendants.contains(currentContainer)) {
                list = new LinkedList<>();
                IContainerBean container = findOne(currentContainer.getId()).orElse(null);
                // Adds one "__" per level from currentContainer up to containerBean. For root R,
                // child C and grandchild G, genPathSimple(R, G) gives "__.__".
                while (container != null && !Objects.equals(containerBean, container)) {
                    list.add("__");
                    container = container.getParentId() != null ? findOne(container.getParentId()).orElse(null) : null;
                }
            }
        }

        // Otherwise names are collected from containerBean upward until currentContainer is met or
        // a root is passed. A currentContainer that is not an ancestor therefore yields the full
        // absolute path.
        if (list == null) {
            list = new LinkedList<>();
            IContainerBean container = findOne(containerBean.getId()).orElse(null);
            while (container != null && !Objects.equals(currentContainer, container)) {
                list.add(container.getName());
                container = container.getParentId() != null ? findOne(container.getParentId()).orElse(null) : null;
            }
        }

        // Names were gathered leaf first, so reversing puts them in root-to-leaf order:
        // genPathSimple(G, null) collects G, C, R and returns "R.C.G".
        Collections.reverse(list);
        return StringUtils.join(list, ".");
    }

    @Override
    public IContainerBean copy(IContainerBean containerBean, IContainerBean targetBean) {
        ValidateUtils.checkObject(containerBean, "container");

        LinkedList<IContainerBean> containers = new LinkedList<>();

        IContainerBean copy = copyPrivate(containerBean, targetBean, containers);

        // Published only after the whole subtree is copied. It carries every copy in creation
        // order, plus the absolute paths of the copy and of the original.
        publisher.publishEvent(new ContainerCopyCompleteEvent(containers, genPathSimple(copy, null), genPathSimple(containerBean, null)));

        return copy;
    }

    private IContainerBean copyPrivate(IContainerBean container, IContainerBean target, List<IContainerBean> containers) {
        // A null target copies to root level, because find(null) returns the roots and create
        // accepts a null parent. The name is the first free one among the target's current
        // children, as chosen by MyStringUtils.genFirstFreeName, and copies are always enabled.
        IContainerBean copy = create(target, MyStringUtils.genFirstFreeName(find(target).stream().map(IContainerBean::getName).collect(Collectors.toList()), container.getName()), true);

        containers.add(copy);

        // One event per copied container pairs the copy with its source; it is published before
        // the container's children are copied.
        publisher.publishEvent(new ContainerCopyEvent(copy, container));

        // Copies made in this run are skipped, so a container copied into its own subtree is
        // copied once, not again and again.
        find(container).stream().filter(c -> !containers.contains(c)).forEach(c -> copyPrivate(c, copy, containers));

        return copy;
    }

}
