/*
 * Tests the processor's configuration side end to end. Each test builds an ExampleProcessor,
 * directly or through a Fixture, inside try-with-resources so that it is closed afterwards, and
 * then drives it through the Processor's services. Results are read back through those services,
 * from the storage objects the example exposes (containers, definitions, variables,
 * applications.calls), from commands via Fixture.data, and from the static Fixture.CALLS list of
 * module lifecycle calls. Effects that arrive later, such as STOP or update, are waited for with
 * Fixture.await before asserting. The static helpers build configurations with fixed extra
 * arguments, collect container names in order, and check ArgumentException messages.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.example.storage.DefinitionBean;
import ru.garmebex.example.storage.LoggerTools;
import ru.garmebex.example.storage.ValueBean;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.ModuleValueType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;

/** The caller's jobs C1-C7: lifecycle, scheduler, and the configuration tree it builds. */
class CallerConfigTest {

    /** Asserts that the call throws ArgumentException naming the argument. */
    static void fails(String argument, Executable call) {
        // assertThrows returns the thrown exception, and its message must match exactly:
        // fails("names", ...) expects "arguments not set: names".
        assertEquals("arguments not set: " + argument, assertThrows(ArgumentException.class, call).getMessage());
    }

    /** A configuration like Fixture.cfg, in any container of any processor, optionally with its default context. */
    static IModuleConfigurationBean cfg(Processor p, IContainerBean container, IModuleDefinitionBean def, String name, boolean withDefault) {
        // Only the container, definition, name and withDefault vary; the remaining arguments are
        // fixed, so every configuration made here shares them.
        return p.getModuleConfigurationService().create(container, null, def, name, null,
                0L, 10L, 10L, false, LoggerType.INFO, false, true, withDefault);
    }

    static List<String> names(List<? extends IContainerBean> containers) {
        // Keeps the list order, so the name assertions also check order.
        return containers.stream().map(IContainerBean::getName).toList();
    }

    /** C1: start loads the stored records into the caches, stop sends STOP to running modules; a second start or stop does nothing. */
    @Test
    void startAndStop() throws Exception {
        // Resources close in reverse order: the ExampleProcessor first, then the Fixture.
        try (Fixture f = new Fixture(); ExampleProcessor e = new ExampleProcessor(LoggerTools.Level.ERROR, 50, 50, 1000)) {
            // Written straight into storage before start, so start must load it into the cache.
            e.containers.create(null, "stored", true);
            e.processor.start();
            e.processor.getContainerService().create(null, "new", true);
            // Written straight into storage after start; since the second start does nothing, it
            // never reaches the cache and is missing from getAllRoot.
            e.containers.create(null, "late", true);
            e.processor.start();
            assertEquals(List.of("stored", "new"), names(e.processor.getContainerService().getAllRoot()));

            IModuleConfigurationBean cfg = f.cfg("c", (c, x) -> { });
            // Runs the configuration once, so its module is running when stop is called.
            f.run(cfg, f.ec(cfg, "e"), CommandType.EXECUTE);
            // Two stops, yet CALLS holds one stop:c and prepareForClose is counted once, which
            // shows that the second stop does nothing.
            f.p.stop();
            f.p.stop();
            // STOP is handled after stop() returns, so the check waits for it.
            Fixture.await(() -> Fixture.CALLS.contains("stop:c"));
            assertEquals(List.of("start:c", "process:c", "stop:c"), Fixture.CALLS);
            assertEquals(1, f.example.applications.calls.get("prepareForClose"));
        }
    }

    /** C2: tick 1 runs the ready SYSTEM contexts of interval 0, not a disabled one; every tick counts. */
    @Test
    void schedulerTicks() throws Exception {
        try (ExampleProcessor e = new ExampleProcessor(LoggerTools.Level.ERROR, 20, 50, 1000)) {
            Processor p = e.processor;
            IModuleConfigurationBean cfg = cfg(p, p.getContainerService().create(null, "r", true),
                    e.definitions.add(new DefinitionBean("sum", SumModule.class, ExampleProcessor.WORK_ROOT.resolve("sum").toFile())), "c", false);
            ExecutionContextService ecs = p.getExecutionContextService();
            IExecutionContextBean on = ecs.create(cfg, "on", null, List.of(), List.of(), List.of(), -1, TriggerType.SYSTEM, 0, LoggerType.INHERITED, true);
            // The same as on except that its last argument is false; it must never produce a
            // command.
            ecs.create(cfg, "off", null, List.of(), List.of(), List.of(), -1, TriggerType.SYSTEM, 0, LoggerType.INHERITED, false);
            for (int v : new int[]{2, 3}) {
                // Two static INTEGER sources on on; the expected output of 5 below is 2 + 3.
                p.getContextSourceService().create(on, SourceType.STATIC_VALUE, null, null, null, false, ValueType.INTEGER, v, null, null, null);
            }
            p.start();
            // Waiting for more than four ticks as well as a command lets later ticks pass, so the
            // single command below is not just an early snapshot.
            Fixture.await(() -> p.getStatisticsService().getTriggerSchedulerCounter() > 4 && !p.getCommandService().findLast(cfg, 1).isEmpty());
            List<ICommandBean> commands = p.getCommandService().findLast(cfg, 10);
            assertEquals(1, commands.size());
            assertEquals(on, commands.get(0).getExecutionContext());
            assertEquals(List.of(5L), Fixture.data(commands.get(0)));
            assertEquals(1, e.applications.calls.get("startAllAutoStartUp"));
        }
    }

    /**
     * C3: the container tree: create, path, copy under a free name with references into the copied subtree redirected, remove with
     * its configurations; a copy into its own subtree is made once; copies at the top get free names too.
     */
    @Test
    void containers() {
        try (Fixture f = new Fixture()) {
            ContainerService cs = f.p.getContainerService();
            IContainerBean a = cs.create(f.root, "a", true);
            IModuleConfigurationBean h = cfg(f.p, cs.create(a, "b", true), f.module(Fixture.Scripted.class), "h", false);
            IExecutionContextBean go = f.ec(h, "go");
            IExecutionContextBean e = ModuleJobsTest.ec(f, cfg(f.p, a, f.module(Fixture.Scripted.class), "c", false), List.of(go), List.of(h));
            // a holds b with configuration h, and c in a has context e, which refers to go and h
            // and has a source reading go, so every reference stays inside a's subtree.
            f.p.getContextSourceService().create(e, SourceType.EXECUTION_CONTEXT, null, go, null, false, null, null, SourceGetType.ALL, 0, null);
            // genPath and findByPath round-trip to the same container.
            assertEquals(a, cs.findByPath(cs.genPath(a, null), null).orElseThrow());

            IContainerBean copy = cs.copy(a, f.root);
            // The name a is already taken under root, so the copy is named a1.
            assertEquals(List.of("a", "a1"), names(cs.find(f.root)));
            assertEquals(List.of("b"), names(cs.find(copy)));
            ModuleConfigurationService mcs = f.p.getModuleConfigurationService();
            ExecutionContextService ecs = f.p.getExecutionContextService();
            IModuleConfigurationBean copied = mcs.findOne(copy, "c").orElseThrow();
            IExecutionContextBean ce = ecs.find(copied).get(0);
            // All three references of the copied context now resolve under root.a1.b, not the
            // original root.a.b.
            assertEquals(List.of("root.a1.b::h.go", "root.a1.b::h", "root.a1.b::h.go"), List.of(
                    ecs.genPath(ecs.findOne(ce.getExecutionContextList().get(0)).orElseThrow(), null, false),
                    mcs.genPath(mcs.findOne(ce.getManagedConfigurationList().get(0)).orElseThrow(), null),
                    ecs.genPath(ecs.findOne(f.p.getContextSourceService().find(ce).get(0).getSourceId()).orElseThrow(), null, false)));

            cs.remove(copy);
            assertEquals(List.of("a"), names(cs.find(f.root)));
            // Removal only marks the copied configuration; it is still found by id, with a removal
            // mark set.
            assertNotNull(mcs.findOne(copied.getId()).orElseThrow().getRemove());
            // The original a keeps its one configuration, c.
            assertEquals(1, mcs.find(a).size());

            fails("name already exist", () -> cs.create(f.root, "a", true));

            IContainerBean inner = cs.copy(a, a);
            assertEquals(List.of("b", "a"), names(cs.find(a)));
            // The new inner a holds only b, so the copy did not copy itself.
            assertEquals(List.of("b"), names(cs.find(inner)));
            cs.copy(f.root, null);
            cs.copy(f.root, null);
            // Each copy at the top takes the next free name: root1, then root2.
            assertEquals(List.of("root", "root1", "root2"), names(cs.getAllRoot()));
        }
    }

    /** C4: a configuration made with its default context gets the definition's default sources; update, move, remove. */
    @Test
    void configurations() {
        try (Fixture f = new Fixture()) {
            ModuleConfigurationService mcs = f.p.getModuleConfigurationService();
            ExecutionContextService ecs = f.p.getExecutionContextService();
            // The two descriptor strings give the default sources whose values, 5 and "x", are
            // asserted below in that order.
            DefinitionBean def = f.module(Fixture.Scripted.class).with(false, false, false, List.of("STATIC_VALUE;;INTEGER;;5", "STATIC_VALUE;;STRING;;x"));
            IModuleConfigurationBean cfg = cfg(f.p, f.root, def, "c", true);
            // withDefault being true is what creates the context named default.
            IExecutionContextBean ec = ecs.findOne(cfg, "default").orElseThrow();
            assertEquals(List.of(5, "x"), f.p.getContextSourceService().find(ec).stream().map(IContextSourceBean::getValue).toList());

            IModuleConfigurationBean changed = cfg.getCopyForChange();
            changed.setName("d");
            // update takes a changed copy and returns the stored record, so cfg is replaced by the
            // result; move below works the same way.
            cfg = mcs.update(changed);
            IContainerBean box = f.p.getContainerService().create(f.root, "box", true);
            cfg = mcs.move(cfg, box);
            assertEquals(List.of(), mcs.find(f.root));
            assertEquals(cfg, mcs.findOne(box, "d").orElseThrow());

            mcs.remove(cfg);
            assertEquals(List.of(), mcs.find(box));
            assertEquals(List.of(), ecs.find(cfg));
            // Removing the configuration also marks its default context removed, and that context
            // is still reachable by id.
            assertNotNull(ecs.findOne(ec.getId()).orElseThrow().getRemove());

            f.cfg("e", Fixture.Scripted.class);
            fails("name already exist", () -> f.cfg("e", Fixture.Scripted.class));
        }
    }

    /**
     * C5: changeValues stores the value and a running module gets update(); an empty change does nothing; a module change drops the
     * settings its definition lacks; a copy takes the values, also an unset one.
     */
    @Test
    void settings() throws Exception {
        try (Fixture f = new Fixture()) {
            f.example.definitionSettings.add(new ValueBean("Scripted", "k", ValueType.LONG, 1L, ModuleValueType.DEFAULT));
            f.example.definitionSettings.add(new ValueBean("Scripted", "off", ValueType.LONG, 2L, ModuleValueType.DEFAULT));
            f.example.definitionSettings.add(new ValueBean("Plain", "k", ValueType.LONG, 3L, ModuleValueType.DEFAULT));
            // The module reports the value of k and how many settings it sees, so the first run
            // gives [1, 2] from the Scripted defaults k and off.
            IModuleConfigurationBean cfg = f.cfg("c", (c, x) -> x.addMessage(List.of((Long) c.getSetting("k").orElseThrow().getValue(),
                    c.getAllSettings().size())));
            IExecutionContextBean ec = f.ec(cfg, "e");
            ModuleConfigurationSettingService ss = f.p.getModuleConfigurationSettingService();
            assertEquals(List.of(1L, 2), Fixture.data(f.run(cfg, ec, CommandType.EXECUTE)));

            ss.changeValues(cfg, Map.of("k", 7L), true);
            assertEquals(7L, ss.findOne(cfg, "k").orElseThrow().getValue());
            // The update reaches the running module only later, hence the wait.
            Fixture.await(() -> Fixture.CALLS.contains("update:c"));
            assertEquals(List.of(7L, 2), Fixture.data(f.run(cfg, ec, CommandType.EXECUTE)));

            assertDoesNotThrow(() -> ss.changeValues(cfg, null, true));

            IModuleConfigurationBean plain = cfg.getCopyForChange();
            plain.setModuleName(f.module(ModuleJobsTest.Plain.class).getName());
            f.p.getModuleConfigurationService().update(plain);
            // Switching to Plain keeps only k, the one setting Plain defines, and stops the
            // running module.
            assertEquals(List.of("k"), ss.find(cfg).stream().map(s -> s.getName()).toList());
            Fixture.await(() -> Fixture.CALLS.contains("stop:c"));
            // k now holds Plain's default 3, not the 7 set before, and only one setting is left:
            // [7, 2] became [3, 1].
            assertEquals(List.of(3L, 1), Fixture.data(f.run(cfg, ec, CommandType.EXECUTE)));

            // singletonMap, because Map.of rejects null values.
            ss.changeValues(cfg, Collections.singletonMap("k", null), false);
            IModuleConfigurationBean copy = f.p.getModuleConfigurationService().copy(cfg, f.root);
            // The copy still has setting k, with its null value.
            assertNull(ss.findOne(copy, "k").orElseThrow().getValue());
        }
    }

    /** C6: variables are stored with their change time, a running module sees a change once, remove needs names; a copy takes them, also an unset one. */
    @Test
    void variables() {
        try (Fixture f = new Fixture()) {
            f.module(Fixture.Scripted.class).with(false, true, false, List.of());
            IModuleConfigurationBean cfg = f.cfg("c", (c, x) -> x.addMessage(c.isVariableChanged("v")));
            IExecutionContextBean ec = f.ec(cfg, "e");
            ModuleConfigurationVariableService vs = f.p.getModuleConfigurationVariableService();
            // Runs once before v exists.
            f.run(cfg, ec, CommandType.EXECUTE);

            // Brackets the stored change time between moments just before and just after
            // createOrChange.
            long before = System.currentTimeMillis();
            vs.createOrChange(cfg, Map.of("v", 3L));
            Long id = vs.findOne(cfg, "v").orElseThrow().getId();
            assertEquals(3L, vs.findOne(id).orElseThrow().getValue());
            long changed = vs.getLastChange(id);
            assertTrue(before <= changed && changed <= System.currentTimeMillis());
            assertEquals(List.of(true), Fixture.data(f.run(cfg, ec, CommandType.EXECUTE)));
            assertEquals(List.of(false), Fixture.data(f.run(cfg, ec, CommandType.EXECUTE)));

            vs.remove(cfg, List.of("v"));
            assertEquals(List.of(), vs.find(cfg));
            // The storage list also drops it, since storage lists leave out removed records.
            assertEquals(List.of(), f.example.variables.find(cfg));
            fails("names", () -> vs.remove(cfg, List.of()));

            // A HashMap, because Map.of cannot hold the null value given to n.
            Map<String, Object> values = new HashMap<>(Map.of("v", 5L));
            values.put("n", null);
            vs.createOrChange(cfg, values);
            IModuleConfigurationBean copy = f.p.getModuleConfigurationService().copy(cfg, f.root);
            // Sorted, since the HashMap's iteration order decides which variable is created first
            // and so the id order that find returns.
            assertEquals(List.of("n=null", "v=5"), vs.find(copy).stream().map(v -> v.getName() + "=" + v.getValue()).sorted().toList());
        }
    }

    /** C7: execution contexts: SYSTEM selection by interval, update, copy with sources, remove; names are unique. */
    @Test
    void executionContexts() {
        try (Fixture f = new Fixture()) {
            ExecutionContextService ecs = f.p.getExecutionContextService();
            IModuleConfigurationBean cfg = f.cfg("c", Fixture.Scripted.class);
            IExecutionContextBean a = f.ec(cfg, "a");
            f.source(a, 4);
            // s is SYSTEM with interval 1000 and lists a as its execution context; its next list
            // stays empty.
            IExecutionContextBean s = ecs.create(cfg, "s", null, List.of(a), List.of(), List.of(), -1, TriggerType.SYSTEM, 1000, LoggerType.INHERITED, true);
            assertEquals(List.of(List.of(a.getId()), List.of()), List.of(s.getExecutionContextList(), s.getNextExecutionContextList()));
            // With interval 1000, time 2000 selects s and time 1500 does not.
            assertEquals(List.of(s), ecs.findAllSystemWorkNow(2000L));
            assertEquals(List.of(), ecs.findAllSystemWorkNow(1500L));

            IExecutionContextBean off = s.getCopyForChange();
            off.setEnable(false);
            ecs.update(off, false);
            assertEquals(List.of(), ecs.findAllSystemWorkNow(2000L));
            // Once disabled, s drops out of the timed selection but is still among all SYSTEM
            // contexts.
            assertEquals(List.of(off), ecs.findAllSystem());

            IExecutionContextBean copy = ecs.copy(a, cfg, false);
            // The name a is already taken in cfg, so the copy is a1, and it brings a's source
            // value of 4.
            assertEquals("a1", copy.getName());
            assertEquals(List.of(4), f.p.getContextSourceService().find(copy).stream().map(IContextSourceBean::getValue).toList());

            ecs.remove(a);
            IModuleConfigurationBean other = f.cfg("o", Fixture.Scripted.class);
            ecs.move(copy, other);
            // After a is removed and its copy moved, cfg keeps only s and other holds a1.
            assertEquals(List.of("s"), ecs.find(cfg).stream().map(IExecutionContextBean::getName).toList());
            assertEquals(List.of("a1"), ecs.find(other).stream().map(IExecutionContextBean::getName).toList());

            // Context names are unique within a configuration, and s already exists in cfg.
            fails("name already exist", () -> f.ec(cfg, "s"));
        }
    }
}
