/* Stands in for the embedding application's storage: context sources kept in memory. */
package ru.garmebex.example.storage;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.ContextSourceExtTools;

/**
 * Keeps context sources as one tree per execution context: parentId points to the parent source
 * and is null at the top, mainOrder orders siblings, and sourceType with sourceId names the
 * configuration or context a source reads from.
 */
public class ContextSourceTools implements ContextSourceExtTools {
    final Store<IContextSourceBean> store = new Store<>();

    /**
     * Arguments in the order ContextSourceServiceImpl.create passes them. The source goes last among
     * its siblings (mainOrder); defaults for nulls: not event-driven, NEW, countLast 1, position 0.
     */
    public IContextSourceBean create(IExecutionContextBean executionContext, SourceType sourceType, IContextSourceBean parent,
                                     IExecutionContextBean sourceExecutionContext, IModuleConfigurationBean sourceConfiguration,
                                     Boolean eventDriven, ValueType valueType, Object value, SourceGetType getType,
                                     Integer countLast, Object additionalParam) {
        SourceBean s = new SourceBean();
        s.setExecutionContextId(executionContext.getId());
        s.setParentId(parent == null ? null : parent.getId());
        // mainOrder is the count of siblings already stored under the same context and parent, so
        // the first top-level source gets 0 and a third one gets 2.
        s.setMainOrder((long) siblings(executionContext.getId(), s.getParentId()).size());
        s.setSourceType(sourceType);
        // A module configuration wins when both are given; with neither, sourceId stays null.
        // sourceType is stored as passed, whichever id was chosen.
        s.setSourceId(sourceConfiguration != null ? sourceConfiguration.getId()
                : sourceExecutionContext != null ? sourceExecutionContext.getId() : null);
        s.setEventDriven(Objects.requireNonNullElse(eventDriven, false));
        s.setType(valueType);
        s.setValue(value);
        s.setGetType(Objects.requireNonNullElse(getType, SourceGetType.NEW));
        s.setCountLast(Objects.requireNonNullElse(countLast, 1));
        s.setAdditionalParam(additionalParam);
        return store.add(s);
    }

    /**
     * Both ids go through Objects.equals, so a null parentId selects the top-level sources of the
     * context.
     */
    private List<IContextSourceBean> siblings(Long executionContextId, Long parentId) {
        return sorted(s -> Objects.equals(s.getExecutionContextId(), executionContextId) && Objects.equals(s.getParentId(), parentId));
    }

    private List<IContextSourceBean> sorted(Predicate<IContextSourceBean> filter) {
        // Comparator.comparing throws NullPointerException if a matched source has a null
        // mainOrder; sources made by create always have one.
        return store.find(filter).stream().sorted(Comparator.comparing(IContextSourceBean::getMainOrder)).collect(Collectors.toList());
    }

    /**
     * update saves the bean as given, with no defaults filled in and no change to mainOrder.
     */
    public IContextSourceBean update(IContextSourceBean contextSource) { return store.save(contextSource); }
    public IContextSourceBean remove(IContextSourceBean contextSource) { return store.remove(contextSource); }
    public List<IContextSourceBean> getAll() { return store.find(s -> true); }

    /** Top-level sources of the context, in mainOrder. */
    public List<IContextSourceBean> find(IExecutionContextBean executionContext) { return siblings(executionContext.getId(), null); }

    /** Child sources of the source, in mainOrder. */
    public List<IContextSourceBean> find(IContextSourceBean contextSource) {
        // Only parentId is compared, so the execution context of the children is not checked.
        return sorted(s -> Objects.equals(s.getParentId(), contextSource.getId()));
    }

    public Optional<IContextSourceBean> findOne(Long id) { return store.one(id); }

    public Long changeLastCommandPosition(IContextSourceBean contextSource, Long lastCommandPosition) {
        // A copy of the stored bean is changed, not the argument, so the caller's object keeps its
        // old position; when the id is not stored nothing is saved, yet the position is still
        // returned.
        store.one(contextSource.getId()).ifPresent(s -> {
            IContextSourceBean copy = s.getCopyForChange();
            copy.setLastCommandPosition(lastCommandPosition);
            store.save(copy);
        });
        return lastCommandPosition;
    }

    public List<IContextSourceBean> findByCfgEventDriven(Long sourceConfigurationId) {
        return pointingAt(SourceType.MODULE_CONFIGURATION, sourceConfigurationId, true);
    }
    public List<IContextSourceBean> findByExecutionContextEventDriven(Long sourceExecutionContextId) {
        return pointingAt(SourceType.EXECUTION_CONTEXT, sourceExecutionContextId, true);
    }
    /**
     * The two findBySource methods differ from the event-driven finds only in dropping the
     * eventDriven test.
     */
    public List<IContextSourceBean> findBySource(IExecutionContextBean sourceExecutionContext) {
        return pointingAt(SourceType.EXECUTION_CONTEXT, sourceExecutionContext.getId(), false);
    }
    public List<IContextSourceBean> findBySource(IModuleConfigurationBean sourceConfiguration) {
        return pointingAt(SourceType.MODULE_CONFIGURATION, sourceConfiguration.getId(), false);
    }

    private List<IContextSourceBean> pointingAt(SourceType type, Long id, boolean eventDrivenOnly) {
        // SourceType is an enum, so == is enough; a null eventDriven counts as false through
        // Boolean.TRUE.equals, and with eventDrivenOnly false every source pointing at the id is
        // returned.
        return store.find(s -> s.getSourceType() == type && Objects.equals(s.getSourceId(), id)
                && (!eventDrivenOnly || Boolean.TRUE.equals(s.getEventDriven())));
    }
}
