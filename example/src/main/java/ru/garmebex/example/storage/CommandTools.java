/* Stands in for the embedding application's storage: saved commands kept in memory (used when dataSavePeriod is not 0). */
package ru.garmebex.example.storage;

import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.ext.CommandExtTools;

/**
 * Answers the processor's command queries by filtering and sorting the in-memory list on every
 * call; each finder is a predicate plus the order, offset and limit given to query.
 */
public class CommandTools implements CommandExtTools {
    /**
     * CopyOnWriteArrayList lets a query stream run while another thread adds or removes commands;
     * each stream sees a snapshot.
     */
    final List<ICommandBean> commands = new CopyOnWriteArrayList<>();

    public ICommandBean create(ICommandBean command) {
        // The command is marked saved and then stored as the same object, so later changes the
        // caller makes show in the list.
        command.setSaved(true);
        commands.add(command);
        return command;
    }

    public void deleteFor(IModuleConfigurationBean configuration) {
        // Drops every stored command whose configuration id matches.
        commands.removeIf(of(configuration));
    }

    private static Predicate<ICommandBean> of(IModuleConfigurationBean configuration) {
        // Compares ids, not objects, so a copy of the configuration also matches; two null ids
        // match under Objects.equals.
        return c -> Objects.equals(c.getConfiguration().getId(), configuration.getId());
    }

    private static Predicate<ICommandBean> of(IExecutionContextBean executionContext) {
        // Commands with no execution context never match.
        return c -> c.getExecutionContext() != null && Objects.equals(c.getExecutionContext().getId(), executionContext.getId());
    }

    /** Positions in (from, to]. */
    private static Predicate<ICommandBean> between(long from, long to) {
        // E.g. from 3 and to 5 keeps positions 4 and 5.
        return c -> c.getPosition() > from && c.getPosition() <= to;
    }

    /** Dates in (from, to); a null date leaves that side open. */
    private static Predicate<ICommandBean> between(Date from, Date to) {
        // Both ends are excluded, so a command created exactly at from or at to is left out.
        return c -> (from == null || c.getCreated().after(from)) && (to == null || c.getCreated().before(to));
    }

    private List<ICommandBean> query(Predicate<ICommandBean> filter, boolean descending, int offset, int limit) {
        // Sorting is always by position. Descending reverses the order before skip and limit, so
        // offset 0 with limit 1 gives the highest position.
        Comparator<ICommandBean> order = Comparator.comparing(ICommandBean::getPosition);
        return commands.stream().filter(filter).sorted(descending ? order.reversed() : order)
                .skip(offset).limit(limit).collect(Collectors.toList());
    }

    public List<ICommandBean> findByConfigurationIdOrderByPositionDesc(IModuleConfigurationBean configuration, int offset, int limit) {
        return query(of(configuration), true, offset, limit);
    }

    public List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long from, long to) {
        // No paging: a limit of Integer.MAX_VALUE keeps every match.
        return query(of(configuration).and(between(from, to)), false, 0, Integer.MAX_VALUE);
    }

    public List<ICommandBean> findByExecutionContextIdOrderByPositionDesc(IExecutionContextBean executionContext, int offset, int limit) {
        return query(of(executionContext), true, offset, limit);
    }

    public int countByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqual(IExecutionContextBean executionContext,
                                                                                       long from, long to) {
        // Counts by collecting the matches and taking the size of the list.
        return query(of(executionContext).and(between(from, to)), false, 0, Integer.MAX_VALUE).size();
    }

    public int countByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqual(IModuleConfigurationBean configuration,
                                                                                    long from, long to) {
        return query(of(configuration).and(between(from, to)), false, 0, Integer.MAX_VALUE).size();
    }

    public long count(IModuleConfigurationBean configuration) {
        // Counts every stored command of the configuration, whatever its position.
        return commands.stream().filter(of(configuration)).count();
    }

    public List<ICommandBean> findByConfigurationIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IModuleConfigurationBean configuration, long from, long to, int offset, int limit) {
        // Paged variant: offset and limit apply after the ascending sort by position.
        return query(of(configuration).and(between(from, to)), false, offset, limit);
    }

    public List<ICommandBean> findByExecutionContextIdAndPositionGreaterThanAndPositionLessThanEqualOrderByPositionAsc(
            IExecutionContextBean executionContext, long from, long to, int offset, int limit) {
        return query(of(executionContext).and(between(from, to)), false, offset, limit);
    }

    public List<ICommandBean> findByExecutionContextIdAndCreatedBetweenOrderByPositionAsc(IExecutionContextBean executionContext,
                                                                                          Date from, Date to) {
        // Dates select the commands, but the results still come back in position order.
        return query(of(executionContext).and(between(from, to)), false, 0, Integer.MAX_VALUE);
    }

    public List<ICommandBean> findByConfigurationIdAndCreatedBetweenOrderByPositionAsc(IModuleConfigurationBean configuration,
                                                                                       Date from, Date to) {
        return query(of(configuration).and(between(from, to)), false, 0, Integer.MAX_VALUE);
    }
}
