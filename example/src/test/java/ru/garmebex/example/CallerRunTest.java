/*
 * Drives the processor's caller-side services through one Fixture per test. Each test builds
 * configurations, contexts and sources in the fixture's root container. It then runs commands,
 * either synchronously or on execution threads, and checks what the services store and report.
 * Failures that the services signal with MainException are checked through guard, which matches
 * only the end of the message. Source lists are compared by value through values. Every test
 * closes its Fixture with try-with-resources, so the processor started in the constructor is shut
 * down even when an assertion fails.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.processor.dto.IApplicationBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.ExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.ProcessState;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.exceptions.MainException;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.thread.ExecutionThreadService;

/** Caller jobs C8-C14: sources, filters, runs, results, processes, threads and events. */
class CallerRunTest {
    /** Asserts that the call throws a MainException whose message ends with the text. */
    static void guard(String text, Executable call) {
        // assertThrows fails the test if the call returns normally or throws another type. The
        // returned exception's message is then matched by suffix, so any prefix the service adds
        // does not matter.
        String message = assertThrows(MainException.class, call).getMessage();
        // The full message is passed as the failure text, so a mismatch shows what the service
        // actually said.
        assertTrue(message.endsWith(text), message);
    }

    static List<Object> values(List<IContextSourceBean> sources) {
        // Keeps the order of the given list, so the assertions below also check the order in which
        // find returns sources.
        return sources.stream().map(IContextSourceBean::getValue).collect(Collectors.toList());
    }

    /** C8: sources follow update, copy, move and remove; the read position only moves forward, never below 0. */
    @Test
    void contextSources() {
        try (Fixture f = new Fixture()) {
            ContextSourceService s = f.p.getContextSourceService();
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            IExecutionContextBean a = f.ec(cfg, "a"), b = f.ec(cfg, "b");
            IContextSourceBean x = f.source(a, 1), y = f.source(a, 2);
            // Changes go through a copy: the value 5 reaches the store only through update. x is
            // replaced with update's result, so the later copy and remove act on the stored bean.
            IContextSourceBean change = x.getCopyForChange();
            change.setValue(5);
            x = s.update(change);
            // copy leaves x in a and adds a duplicate to b, while the move below takes y out of a.
            // Hence a keeps [5] and b gets [5, 2], the copy first.
            s.copy(x, null, b);
            s.move(y, null, b);
            assertEquals(List.of(5), values(s.find(a)));
            assertEquals(List.of(5, 2), values(s.find(b)));
            s.remove(x);
            assertEquals(List.of(), s.find(a));
            // The position only rises. Moving to 3 returns 3, a later 2 returns null and leaves
            // the cached 3, and a negative value is refused with a message ending in
            // lastCommandPosition.
            assertEquals(3L, s.changeLastCommandPosition(y, 3L));
            assertNull(s.changeLastCommandPosition(y, 2L));
            assertEquals(3L, s.getLastCommandPositionInCache(y));
            guard("lastCommandPosition", () -> s.changeLastCommandPosition(y, -1L));
        }
    }

    /** C9: filters are listed in main order, copied with their source, removed with it; a new source has none. */
    @Test
    void sourceFilters() {
        try (Fixture f = new Fixture()) {
            SourceFilterService sf = f.p.getSourceFilterService();
            ContextSourceService s = f.p.getContextSourceService();
            IExecutionContextBean ec = f.ec(f.cfg("c", Fixture.Scripted.class), "a");
            IContextSourceBean src = f.source(ec, 1);
            assertEquals(List.of(), sf.find(src));
            // Filters are created as number first and string second. Their main orders are then
            // swapped, so find must sort by main order and not by creation.
            ISourceFilterBean n = sf.createNumber(src, null, 0, 5), e = sf.createStringEquals(src, null, true, "x");
            n.setMainOrder(1L);
            e.setMainOrder(0L);
            // update returns the stored filter; keeping its result makes the equality check
            // against find compare stored beans.
            n = sf.update(n);
            e = sf.update(e);
            assertEquals(List.of(e, n), sf.find(src));
            // The copy carries the filters in the same main order, so the types read STRING_EQUAL
            // before NUMBER.
            IContextSourceBean copy = s.copy(src, null, ec);
            assertEquals(List.of(SourceFilterType.STRING_EQUAL, SourceFilterType.NUMBER),
                    sf.find(copy).stream().map(ISourceFilterBean::getType).collect(Collectors.toList()));
            s.remove(src);
            // Removing the source hides its filters from find. findOne still returns the filter,
            // with a remove mark set.
            assertEquals(List.of(), sf.find(src));
            assertNotNull(sf.findOne(n.getId()).get().getRemove());
        }
    }

    /** C10: EXECUTE starts the module and runs it on its input; a disabled configuration is rejected. */
    @Test
    void runConfiguration() {
        try (Fixture f = new Fixture()) {
            IModuleConfigurationBean cfg = f.cfg("sum", SumModule.class);
            IExecutionContextBean ec = f.ec(cfg, "a");
            // Two STATIC_VALUE inputs, 20 and 22, give SumModule the data 42 as a Long.
            f.source(ec, 20);
            f.source(ec, 22);
            ICommandBean done = f.run(cfg, ec, CommandType.EXECUTE);
            assertNull(done.getReject());
            assertNotNull(done.getRealTimeCreated());
            // The first EXECUTE on a configuration without a process adds a START action before
            // the EXECUTE action. The EXECUTE action holds the single DATA message.
            assertEquals(List.of("START[ACTION_START]", "EXECUTE[ACTION_START, DATA, ACTION_STOP]"), Fixture.actions(done));
            assertEquals(List.of(42L), Fixture.data(done));
            // After the run the process stays, in state READY, for later commands.
            assertEquals(ProcessState.READY, f.p.getProcessService().findWork(cfg).getState());
            // Same arguments as Fixture.cfg except the second-to-last flag, which is false here. A
            // run is then rejected with the text Configuration not work, and run still returns
            // that rejected command as the configuration's last.
            IModuleConfigurationBean off = f.p.getModuleConfigurationService().create(f.root, null, f.module(SumModule.class),
                    "off", null, 0L, 10L, 10L, false, LoggerType.INFO, false, false, false);
            assertEquals("Configuration not work", f.run(off, null, CommandType.EXECUTE).getRejectText());
        }
    }

    /** C11: results by the last n, by position range (start, end] and by date (start, end), also of stored commands; inverted positions are refused. */
    @Test
    void readResults() {
        try (Fixture f = new Fixture()) {
            CommandService cs = f.p.getCommandService();
            IModuleConfigurationBean cfg = f.cfg("sum", SumModule.class);
            IExecutionContextBean ec = f.ec(cfg, "a");
            f.source(ec, 4);
            // The three runs take positions 1, 2 and 3 in the buffer of 10.
            ICommandBean c1 = f.run(cfg, ec, CommandType.EXECUTE), c2 = f.run(cfg, ec, CommandType.EXECUTE);
            ICommandBean c3 = f.run(cfg, ec, CommandType.EXECUTE);
            assertEquals(List.of(c2, c3), cs.findLast(cfg, 2));
            // Positions are (start, end]: (1, 3] leaves out c1 and gives c2 and c3.
            assertEquals(List.of(c2, c3), cs.find(cfg, 1, 3));
            // Dates are open at both ends, so only c2 lies strictly between the creation times of
            // c1 and c3.
            assertEquals(List.of(c2), cs.find(cfg, c1.getCreated(), c3.getCreated()));
            // (2, 3] holds only c3, whose sum over the one source is 4.
            assertEquals(List.of(4L), Fixture.data(cs.find(cfg, 2, 3).get(0)));
            guard("wrong positions", () -> cs.find(cfg, 5, 3));

            // dataSavePeriod 1 with a buffer of 3: after five runs the buffer holds s2..s4, so s0
            // and s1 can only come from the store.
            IModuleConfigurationBean st = f.p.getModuleConfigurationService().create(f.root, null, f.module(SumModule.class),
                    "st", null, 1L, 3L, 10L, false, LoggerType.INFO, false, true, false);
            IExecutionContextBean se = f.ec(st, "a");
            List<ICommandBean> s = IntStream.range(0, 5).mapToObj(i -> f.run(st, se, CommandType.EXECUTE)).toList();
            // The window (s0, s3) returns s1 from the store and s2 from the buffer, merged in
            // order.
            assertEquals(List.of(s.get(1), s.get(2)), cs.find(st, s.get(0).getCreated(), s.get(3).getCreated()));
            // A null start leaves the date range open below, reaching back to s0.
            assertEquals(List.of(s.get(0), s.get(1)), cs.find(st, null, s.get(2).getCreated()));
        }
    }

    /** C12: one process per configuration, listed overall and by container (issue 7 mend 1); STOP drops it; no second create. */
    @Test
    void processes() {
        try (Fixture f = new Fixture()) {
            ProcessService ps = f.p.getProcessService();
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            f.run(cfg, f.ec(cfg, "a"), CommandType.EXECUTE);
            // The EXECUTE run left one working process, which is the only one overall and the only
            // one in root.
            IProcessBean process = ps.findWork(cfg);
            assertEquals(List.of(process), ps.getAllWork());
            assertEquals(List.of(process), ps.getAllWork(f.root));
            assertEquals(List.of(), ps.getAllWork(f.p.getContainerService().create(null, "other", true)));
            // Creating a process for a configuration that already has one fails with a message
            // ending in process already exist.
            guard("process already exist", () -> f.p.getProcessDynamicService().create(process));
            // STOP needs no context. It removes the process, so findWork gives null and the
            // overall list is empty.
            f.run(cfg, null, CommandType.STOP);
            assertNull(ps.findWork(cfg));
            assertEquals(List.of(), ps.getAllWork());
        }
    }

    /**
     * Like Fixture.ec, but with a work-interval limit. execute sums these limits over a thread's
     * contexts.
     */
    static IExecutionContextBean limited(Fixture f, IModuleConfigurationBean cfg, String name, int maxWorkInterval) {
        return f.p.getExecutionContextService().create(cfg, name, null, List.of(), List.of(), List.of(), maxWorkInterval,
                TriggerType.ON_DEMAND, 0, LoggerType.INHERITED, true);
    }

    /**
     * C13: threads "ExecutionThread_<id>" with limit -1 or the contexts' sum; [] starts none; a null command is refused (issue 7 mend 2);
     * the thread's work statistics charge each interval once, also around a refused and a nested command.
     */
    @Test
    void executionThreads() throws Exception {
        try (Fixture f = new Fixture()) {
            ExecutionThreadService ts = f.p.getExecutionThreadService();
            CommandService cs = f.p.getCommandService();
            List<String> threads = new CopyOnWriteArrayList<>();
            IModuleConfigurationBean cfg = f.cfg("c", (c, e) -> threads.add(Thread.currentThread().getName()));
            // a and b carry limits 100 and 200; c has none (-1).
            IExecutionContextBean a = limited(f, cfg, "a", 100), b = limited(f, cfg, "b", 200), c = f.ec(cfg, "c");
            IExecutionThreadBean t = ts.execute(List.of(cs.build(cfg, CommandType.EXECUTE, a), cs.build(cfg, CommandType.EXECUTE, b)),
                    null, null, null, null);
            // The thread's limit is the sum over its contexts: 100 + 200 = 300.
            assertEquals(300, t.getMaxWorkInterval());
            Fixture.await(() -> threads.size() == 2);
            // Both commands ran on one thread, named ExecutionThread_ followed by the thread
            // bean's id.
            assertEquals(List.of("ExecutionThread_" + t.getId(), "ExecutionThread_" + t.getId()), threads);
            // executeLater defers the start, so right after the call the list still holds only the
            // two earlier entries.
            IExecutionThreadBean later = ts.executeLater(List.of(cs.build(cfg, CommandType.EXECUTE, c)), 2, null, null, null, null);
            assertEquals(2, threads.size());
            Fixture.await(() -> threads.size() == 3);
            assertEquals("ExecutionThread_" + later.getId(), threads.get(2));
            // executeSync returns after both commands have run. One unlimited context (c, -1)
            // makes the whole thread unlimited, -1, instead of a sum.
            t = ts.executeSync(List.of(cs.build(cfg, CommandType.EXECUTE, a), cs.build(cfg, CommandType.EXECUTE, c)), null, null, null);
            assertEquals(-1, t.getMaxWorkInterval());
            assertEquals(5, threads.size());
            // An empty command list starts no thread and gives null.
            assertNull(ts.execute(List.of(), null, null, null, null));
            ICommandBean ok = cs.build(cfg, CommandType.EXECUTE, a);
            // Arrays.asList is needed because List.of rejects a null element. execute refuses the
            // list with a message ending in commands.
            guard("commands", () -> ts.execute(Arrays.asList(ok, null), null, null, null, null));

            IModuleConfigurationBean in = f.cfg("in", Fixture.Scripted.class);
            // A bean built by hand, with 1000 as its first argument, so its command stock can be
            // driven directly without running anything.
            ExecutionThreadBean bean = new ExecutionThreadBean(1000L, null, null, null, null, null, null, null, null, null, null);
            ICommandBean outer = cs.build(cfg, CommandType.EXECUTE, a, null, bean), refused = cs.build(cfg, CommandType.EXECUTE, a, null, bean);
            refused.setReject(new Date());
            // outer is charged from here on, for about 150 ms.
            bean.addCommandToCommandStock(outer);
            Thread.sleep(150);
            // The refused command is not taken into the stock (false), and it must not stop or
            // restart outer's clock.
            assertFalse(bean.addCommandToCommandStock(refused));
            ICommandBean nested = cs.build(in, CommandType.EXECUTE, null, outer, bean);
            // Adding a nested command moves the charge to configuration in; outer's first 150 ms
            // are already booked.
            bean.addCommandToCommandStock(nested);
            Thread.sleep(150);
            bean.removeCommandFromCommandStock(nested);
            bean.removeCommandFromCommandStock(outer);
            long spentOuter = bean.getStatisticsWorkMap().get(cfg.getId()), spentNested = bean.getStatisticsWorkMap().get(in.getId());
            // Each interval counts once: about 150 ms for outer before nested, and about 150 ms
            // for in. outer's total stays under 250 ms although it stayed in the stock for about
            // 300 ms.
            assertTrue(spentOuter >= 150 && spentOuter < 250 && spentNested >= 150 && spentNested < 250, spentOuter + " " + spentNested);
        }
    }

    /** C14: events run their local cascade, then reach EventExtTools; a second remove publishes nothing. */
    @Test
    void events() {
        try (Fixture f = new Fixture()) {
            // The example's event tool records every event that reaches it, in order.
            List<Object> published = f.example.events.events;
            ModuleConfigurationService mcs = f.p.getModuleConfigurationService();
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            f.run(cfg, f.ec(cfg, "a"), CommandType.EXECUTE);
            // A change of the Scripted definition stops its running configuration: the process is
            // gone and the module's stop was called.
            f.p.getEventService().publishEvent(new ModuleDefinitionChangeStartEvent(f.module(Fixture.Scripted.class)));
            assertNull(f.p.getProcessService().findWork(cfg));
            assertTrue(Fixture.CALLS.contains("stop:c"));
            IApplicationBean app = f.example.applications.add(f.root.getId(), null, "app");
            IModuleConfigurationBean ac = mcs.create(f.root, app, f.module(Fixture.Scripted.class), "ac", null,
                    0L, 10L, 10L, false, LoggerType.INFO, false, true, false);
            // Removing the application first removes its configuration ac. So
            // ModuleConfigurationRemoveEvent is published before the ApplicationRemoveEvent that
            // caused it.
            f.p.getEventService().publishEvent(new ApplicationRemoveEvent(app));
            assertFalse(mcs.find(f.root).contains(ac));
            assertEquals(List.of(ModuleConfigurationRemoveEvent.class, ApplicationRemoveEvent.class), published
                    .subList(published.size() - 2, published.size()).stream().map(Object::getClass).collect(Collectors.toList()));
            // The first remove publishes; removing the already removed container again must leave
            // the number of published events unchanged.
            var removed = f.p.getContainerService().remove(f.p.getContainerService().create(null, "x", true));
            int count = published.size();
            f.p.getContainerService().remove(removed);
            assertEquals(count, published.size());
        }
    }
}
