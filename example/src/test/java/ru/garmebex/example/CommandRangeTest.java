/*
 * Checks how CommandService selects commands by position, over the in-memory buffer alone and over
 * the store and buffer together. runAll builds the history in one synchronous thread. pos reduces
 * results to positions, and range builds the expected closed runs, so every assertion compares
 * plain position lists.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.service.command.CommandService;

/** Position ranges (start, end] of CommandService, over the buffer and over stored commands. */
class CommandRangeTest {
    /** Runs n EXECUTE commands, positions 1..n, taking the contexts in turn, on one thread. */
    static void runAll(Fixture f, IModuleConfigurationBean cfg, int n, IExecutionContextBean... ecs) {
        // i % ecs.length rotates the contexts. With a and b, a runs positions 1, 3, 5 and so on,
        // and b runs positions 2, 4, 6 and so on.
        f.p.getExecutionThreadService().executeSync(IntStream.range(0, n).mapToObj(i -> f.p.getCommandService()
                .build(cfg, CommandType.EXECUTE, ecs[i % ecs.length])).collect(Collectors.toList()), null, null, null);
    }

    static List<Long> pos(List<ICommandBean> commands) {
        return commands.stream().map(ICommandBean::getPosition).collect(Collectors.toList());
    }

    static List<Long> range(long from, long to) {
        // Closed at both ends: range(3, 12) is 3..12, ten positions.
        return LongStream.rangeClosed(from, to).boxed().collect(Collectors.toList());
    }

    /** Buffer of 10 after 12 runs: find, count, findLast, filter and windows keep (start, end] and the context. */
    @Test
    void buffer() {
        try (Fixture f = new Fixture()) {
            CommandService cs = f.p.getCommandService();
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            IExecutionContextBean a = f.ec(cfg, "a"), b = f.ec(cfg, "b");
            runAll(f, cfg, 12, a, b);
            // With a buffer of 10, twelve runs leave positions 3..12. A range wider than that
            // returns just what remains.
            assertEquals(range(3, 12), pos(cs.find(cfg, 0, 20)));
            assertEquals(List.of(5L, 6L, 7L), pos(cs.find(cfg, 4, 7)));
            // Context a owns only odd positions, so (4, 7] yields 5 and 7.
            assertEquals(List.of(5L, 7L), pos(cs.find(a, 4, 7)));
            assertEquals(3, cs.count(cfg, 4, 7, null));
            assertEquals(2, cs.count(a, 4, 7, null));
            assertEquals(List.of(11L, 12L), pos(cs.findLast(cfg, 2)));
            // b's last two are its own, 10 and 12, not the configuration's last two.
            assertEquals(List.of(10L, 12L), pos(cs.findLast(b, 2)));
            List<ICommandBean> all = cs.findLast(cfg, 10);
            assertEquals(List.of(6L), pos(cs.filter(all, 4L, 7L, b)));
            // A null end leaves the range open above, so after 10 come 11 and 12.
            assertEquals(List.of(11L, 12L), pos(cs.filter(all, 10L, null, null)));
            // (3, 12] gives 4..12, and result-list indexes [1, 3) pick its second and third
            // entries, 5 and 6.
            assertEquals(List.of(5L, 6L), pos(cs.findByPositionInResultList(cfg, 3, 12, 1, 3, null)));
        }
    }

    /**
     * Issue 7 mend 5: 10 stored commands (dataSavePeriod 1) behind a buffer of 3; ranges merge the store and
     * the buffer, and windows of the bounded range (2, 10], i.e. positions 3..10, land on their commands.
     * A reload of the buffer from the store keeps its order.
     */
    @Test
    void stored() {
        try (Fixture f = new Fixture()) {
            CommandService cs = f.p.getCommandService();
            IModuleConfigurationBean cfg = f.p.getModuleConfigurationService().create(f.root, null, f.module(Fixture.Scripted.class),
                    "s", null, 1L, 3L, 10L, false, LoggerType.INFO, false, true, false);
            // With dataSavePeriod 1 and a buffer of 3, positions 1..7 exist only in the store and
            // 8..10 also in the buffer.
            runAll(f, cfg, 10, f.ec(cfg, "a"));
            assertEquals(range(3, 10), pos(cs.find(cfg, 2, 10)));
            assertEquals(8, cs.count(cfg, 2, 10, null));
            assertEquals(range(6, 10), pos(cs.findLast(cfg, 5)));
            assertEquals(List.of(3L, 4L), pos(cs.findByPositionInResultList(cfg, 2, 10, 0, 2, null)));
            assertEquals(List.of(5L, 6L), pos(cs.findByPositionInResultList(cfg, 2, 10, 2, 4, null)));
            // Index window [4, 6) of 3..10 spans the store's 7 and the buffer's 8; [5, 7) then
            // gives 8 and 9.
            assertEquals(List.of(7L, 8L), pos(cs.findByPositionInResultList(cfg, 2, 10, 4, 6, null)));
            assertEquals(List.of(8L, 9L), pos(cs.findByPositionInResultList(cfg, 2, 10, 5, 7, null)));

            // Reloaded from the store as at start-up, the buffer keeps the newest commands in order.
            cs.cleanCache();
            // init after cleanCache rebuilds the buffer from the store. The next run takes
            // position 11, continuing the stored count.
            cs.init();
            runAll(f, cfg, 1, f.p.getExecutionContextService().find(cfg).get(0));
            // filter with no bounds and no context returns the list unchanged.
            assertEquals(List.of(9L, 10L, 11L), pos(cs.filter(cs.findLast(cfg, 3), null, null, null)));
        }
    }
}
