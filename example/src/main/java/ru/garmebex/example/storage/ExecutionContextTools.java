/* Stands in for the embedding application's storage: execution contexts kept in memory. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.ext.ExecutionContextExtTools;

/**
 * Contexts refer to each other and to configurations by id lists; update with checkLists and the
 * search methods read only those ids.
 */
public class ExecutionContextTools implements ExecutionContextExtTools {
    final Store<IExecutionContextBean> store = new Store<>();

    /**
     * Arguments in the order ExecutionContextServiceImpl.create passes them. Defaults for nulls:
     * empty lists, maxWorkInterval -1 (no limit), ON_DEMAND, interval 0, INHERITED logging, enabled.
     */
    public IExecutionContextBean create(IModuleConfigurationBean configuration, String name, String type,
                                        List<IExecutionContextBean> executionContextList,
                                        List<IModuleConfigurationBean> managedConfigurationList,
                                        List<IExecutionContextBean> nextExecutionContextList, Integer maxWorkInterval,
                                        TriggerType triggerType, Integer systemTriggerInterval, LoggerType loggerType,
                                        Boolean enable) {
        ContextBean c = new ContextBean();
        // configuration must not be null, since its id is read first.
        c.setConfigurationId(configuration.getId());
        c.setName(name);
        c.setType(type);
        // ids keeps a null list null, and ContextBean's setter turns that into an empty list.
        c.setExecutionContextList(ids(executionContextList));
        c.setManagedConfigurationList(ids(managedConfigurationList));
        c.setNextExecutionContextList(ids(nextExecutionContextList));
        // maxWorkInterval -1 and interval 0 are stored only when null is passed; other values,
        // negative ones included, are stored unchanged.
        c.setMaxWorkInterval(Objects.requireNonNullElse(maxWorkInterval, -1));
        c.setTriggerType(Objects.requireNonNullElse(triggerType, TriggerType.ON_DEMAND));
        c.setSystemTriggerInterval(Objects.requireNonNullElse(systemTriggerInterval, 0));
        c.setLoggerType(Objects.requireNonNullElse(loggerType, LoggerType.INHERITED));
        c.setEnable(Objects.requireNonNullElse(enable, true));
        return store.add(c);
    }

    private static List<Long> ids(List<? extends IIdGet> beans) {
        // Order and duplicates are kept; a bean without an id adds a null entry.
        return beans == null ? null : beans.stream().map(IIdGet::getId).collect(Collectors.toList());
    }

    /** With checkLists, ids of contexts that are gone are dropped from the two context lists. */
    public IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists) {
        if (checkLists) {
            // Working on a copy leaves the caller's object untouched; the copy's two context lists
            // are then replaced.
            executionContext = executionContext.getCopyForChange();
            // managedConfigurationList holds configuration ids and is not filtered.
            executionContext.setExecutionContextList(live(executionContext.getExecutionContextList()));
            executionContext.setNextExecutionContextList(live(executionContext.getNextExecutionContextList()));
        }
        // Without checkLists the bean is saved as given.
        return store.save(executionContext);
    }

    private List<Long> live(List<Long> ids) {
        // An id stays only if a context with it is stored and has no remove date; e.g. [4, 9, 12],
        // where 9 is not stored and 12 has one, gives [4]. Order is kept.
        return ids.stream().filter(id -> store.one(id).filter(e -> e.getRemove() == null).isPresent()).collect(Collectors.toList());
    }

    public IExecutionContextBean remove(IExecutionContextBean executionContext) { return store.remove(executionContext); }
    public List<IExecutionContextBean> getAll() { return store.find(e -> true); }
    public Optional<IExecutionContextBean> findOne(Long id) { return store.one(id); }
    public List<IExecutionContextBean> find(IModuleConfigurationBean configuration) {
        return store.find(e -> Objects.equals(e.getConfigurationId(), configuration.getId()));
    }
    /**
     * TriggerType is an enum, so == compares it.
     */
    public List<IExecutionContextBean> findAllSystem() { return store.find(e -> e.getTriggerType() == TriggerType.SYSTEM); }
    /**
     * The three Simple searches test whether the id appears in one list directly; a context
     * listing 5 is found for 5 but not for contexts that 5 lists.
     */
    public List<IExecutionContextBean> findByMemberOfManagedConfigurationListSimple(IModuleConfigurationBean configuration) {
        return store.find(e -> e.getManagedConfigurationList().contains(configuration.getId()));
    }
    public List<IExecutionContextBean> findByMemberOfExecutionContextListSimple(IExecutionContextBean executionContext) {
        return store.find(e -> e.getExecutionContextList().contains(executionContext.getId()));
    }
    public List<IExecutionContextBean> findByMemberOfNextExecutionContextListSimple(IExecutionContextBean executionContext) {
        return store.find(e -> e.getNextExecutionContextList().contains(executionContext.getId()));
    }

    /** Contexts that run this one: it is in their list of contexts to run or of next contexts. */
    public List<IExecutionContextBean> getCallers(IExecutionContextBean executionContext) {
        Long id = executionContext.getId();
        // Either list is enough; managedConfigurationList is not consulted and contexts with a
        // remove date are still returned.
        return store.find(e -> e.getExecutionContextList().contains(id) || e.getNextExecutionContextList().contains(id));
    }
}
