/*
 * Exercises the module-side APIs from inside a process call. Each test registers a script through
 * Fixture.cfg, runs it once or twice, and checks what the script recorded with addMessage. It also
 * checks the control messages the processor logged for the command. Scripts catch expected
 * failures and emit the message text, so a refused call shows up as a DATA value at a fixed place
 * in the expected list. ec builds the context whose lists decide, by index, which contexts a
 * module may run and which configurations it may manage.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.garmebex.api.enumeration.CommandType.EXECUTE;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.IConfigurationManaged;
import ru.garmebex.api.dto.IContainerManaged;
import ru.garmebex.api.dto.IExecutionContextManaged;
import ru.garmebex.api.dto.ISourceManaged;
import ru.garmebex.api.enumeration.SourceGetType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.api.tools.execution.FlowControlTool;
import ru.garmebex.example.storage.TypeBean;
import ru.garmebex.example.storage.ValueBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.ModuleValueType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.utils.ValueUtils;

/** The module jobs M1-M6, each run by the processor through a Scripted test module. */
class ModuleJobsTest {

    /** The values of the actions' messages. */
    static List<Object> values(List<IAction> actions) {
        // Flattens all actions' messages in order, so two runs that each emit 7 and 8 yield 7, 8,
        // 7, 8.
        return actions.stream().flatMap(a -> a.getMessages().stream()).map(m -> m.getValue()).collect(Collectors.toList());
    }

    /** An ON_DEMAND context that may run the contexts ecs and manage the configurations cfgs. */
    static IExecutionContextBean ec(Fixture f, IModuleConfigurationBean cfg, List<IExecutionContextBean> ecs,
                                    List<IModuleConfigurationBean> cfgs) {
        // Indexes used inside a script refer to these lists: executeNow with index 0 runs ecs[0],
        // and getManagedConfiguration(0) is cfgs[0].
        return f.p.getExecutionContextService().create(cfg, "e", null, ecs, cfgs, List.of(), -1,
                TriggerType.ON_DEMAND, 0, LoggerType.INHERITED, true);
    }

    /** "TYPE value" of the command's messages whose type starts with the prefix. */
    static List<String> messages(ICommandBean command, String prefix) {
        // Matching by prefix gathers a whole family, such as every CONFIGURATION_CONTROL message,
        // with the value after a space.
        return command.getProcessActions().stream().flatMap(a -> a.getDataList().stream())
                .filter(m -> m.getMessageType().name().startsWith(prefix))
                .map(m -> m.getMessageType() + " " + m.getValue()).collect(Collectors.toList());
    }

    /** M1: a module reads a STATIC_VALUE source and the output of another configuration, and sees which of its commands failed. */
    @Test
    void readsInputSources() {
        try (Fixture f = new Fixture()) {
            // addMessage with a list emits each element, so each good run produces 7 and 8.
            IModuleConfigurationBean prod = f.cfg("prod", (c, e) -> e.addMessage(List.of(7, 8)));
            IExecutionContextBean pe = f.ec(prod, "p");
            f.run(prod, pe, EXECUTE);
            f.run(prod, pe, EXECUTE);
            // Replacing the script by name makes only the third run fail.
            Fixture.SCRIPTS.put("prod", (c, e) -> e.addError("bad"));
            f.run(prod, pe, EXECUTE);
            IModuleConfigurationBean cons = f.cfg("cons", (c, e) -> {
                // Expected 2, MODULE_CONFIGURATION, 3, 3: the static source and the configuration
                // source, and all three producer commands, the failed one included.
                e.addMessage(List.of(e.countSource(), e.getSource(1).get().getType().name(), e.countCommands(1),
                        e.getCommands(1).size()));
                // isError on each command's last action gives false, false, true, the third run
                // being the one with an error.
                e.addMessage(e.getCommands(1).stream().map(cmd -> e.isError(cmd.getActions().get(cmd.getActions().size() - 1)))
                        .collect(Collectors.toList()));
                e.addMessage(values(e.getMessages(0)));
                // Source 1 returns the messages of the two good runs only, 7, 8, 7, 8; the failed
                // run added none.
                e.addMessage(values(e.getMessages(1)));
                try {
                    // A negative index is refused with arguments not set: sourceId, which is
                    // caught and emitted as data.
                    e.getMessages(-1);
                } catch (RuntimeException x) {
                    e.addMessage(x.getMessage());
                }
            });
            IExecutionContextBean ce = f.ec(cons, "c");
            f.source(ce, 5);
            f.p.getContextSourceService().create(ce, SourceType.MODULE_CONFIGURATION, null, null, prod, false,
                    null, null, SourceGetType.ALL, 0, null);
            assertEquals(List.of(2, "MODULE_CONFIGURATION", 3, 3, false, false, true, 5, 7, 8, 7, 8, "arguments not set: sourceId"),
                    Fixture.data(f.run(cons, ce, EXECUTE)));
        }
    }

    /** M2: messages land as DATA of their ValueType, errors as ERROR, a throwing module as ACTION_ERROR. */
    @Test
    void emitsOutput() {
        try (Fixture f = new Fixture()) {
            IModuleConfigurationBean out = f.cfg("out", (c, e) -> {
                e.addMessage("s");
                // Each boxed number comes back with its own Java type: byte, short, int, long,
                // float and double are unchanged.
                e.addMessage(List.of((byte) 1, (short) 2, 3, 4L, 5f, 6d));
                e.addMessage(BigDecimal.TEN);
                e.addMessage(true);
                e.addError("bad");
                try {
                    // The list is emitted element by element, so x is already stored when the null
                    // throws. That is why the data ends with x.
                    e.addMessage(Arrays.asList("x", null));
                } catch (NullPointerException x) {
                    e.addError("null");
                }
            });
            ICommandBean command = f.run(out, f.ec(out, "o"), EXECUTE);
            List<Object> data = Fixture.data(command);
            assertEquals(List.of("s", (byte) 1, (short) 2, 3, 4L, 5f, 6d, BigDecimal.TEN, true, "x"), data);
            // Each DATA message's declared type equals ValueUtils.getValueType of the value that
            // came back.
            assertEquals(data.stream().map(ValueUtils::getValueType).collect(Collectors.toList()),
                    command.getProcessActions().stream().flatMap(a -> a.getDataList().stream())
                            .filter(m -> m.getMessageType().name().equals("DATA")).map(m -> m.getType()).collect(Collectors.toList()));
            assertEquals(List.of("ERROR bad", "ERROR null"), messages(command, "ERROR"));
            IModuleConfigurationBean bad = f.cfg("bad", (c, e) -> {
                throw new IllegalStateException("boom");
            });
            // An exception from process does not escape run. It becomes an ACTION_ERROR message
            // naming the class and the message.
            assertTrue(messages(f.run(bad, f.ec(bad, "b"), EXECUTE), "ACTION_ERROR").get(0).contains("IllegalStateException=boom"));
        }
    }

    /** M3: a module reads its settings, keeps variables, sees outside changes once, logs and reads info. */
    @Test
    void usesOwnConfiguration() {
        // The original stream is kept so the finally block restores it even if the run or an
        // assertion fails.
        PrintStream stdout = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        try (Fixture f = new Fixture()) {
            // Changes the flags of the Scripted definition before any configuration of it exists.
            f.module(Fixture.Scripted.class).with(false, true, false, List.of());
            // One setting, port, with default 80, so getAllSettings has size 1.
            f.example.definitionSettings.add(new ValueBean("Scripted", "port", ValueType.INTEGER, 80, ModuleValueType.DEFAULT));
            f.example.definitionTypes.add(new TypeBean("Scripted", "T", 0, 1, 2, 4, 0, 3));
            IModuleConfigurationBean cfg = f.cfg("own", (c, e) -> {
                // isVariableChanged is asked twice: an outside change is reported once and then
                // cleared. So the pair reads false, false on the first run and true, false after
                // createOrChange.
                e.addMessage(List.of(c.getSetting("port").get().getValue(), c.getAllSettings().size(),
                        c.isVariableChanged("v"), c.isVariableChanged("v")));
                // The module's own setVariable appears in the command as
                // CONFIGURATION_CONTROL_CONFIGURATION_VARIABLE_UPDATE own w.
                c.setVariable("w", 5L);
                e.addMessage(List.of(c.getVariable("w").get().getValue(), new TreeSet<>(c.getAllVariables().keySet()).toString()));
                // w is removed again, so the second run's key set [v, w] comes from its own
                // setVariable plus the outside v.
                c.removeVariable("w");
                // Expected false, true, 2: w is gone, the threadId info matches the context's
                // thread, and getMinCountExecutionContexts(0) gives 2 from the TypeBean added
                // above.
                e.addMessage(List.of(c.getVariable("w").isPresent(), c.getInfo("threadId").get().getValue().equals(e.getThreadId()),
                        c.getModule().getMinCountExecutionContexts(0)));
                // The error log goes to System.out, which is captured into log around the run and
                // searched for the text | own-log.
                c.loggerError("own-log");
                try {
                    // An empty key is refused with arguments not set: key.
                    c.getSetting("");
                } catch (RuntimeException x) {
                    e.addMessage(x.getMessage());
                }
            });
            IExecutionContextBean ec = f.ec(cfg, "e");
            // Redirected only around the first run, so only its log lines are captured.
            System.setOut(new PrintStream(log, true));
            ICommandBean first = f.run(cfg, ec, EXECUTE);
            System.setOut(stdout);
            assertEquals(List.of(80, 1, false, false, 5L, "[w]", false, true, 2, "arguments not set: key"), Fixture.data(first));
            assertTrue(messages(first, "CONFIGURATION_CONTROL").contains("CONFIGURATION_CONTROL_CONFIGURATION_VARIABLE_UPDATE own w"));
            assertTrue(log.toString().contains("| own-log"));
            // This outside change of v between the runs is what the second run reports as true.
            f.p.getModuleConfigurationVariableService().createOrChange(cfg, Map.of("v", 1));
            assertEquals(List.of(80, 1, true, false, 5L, "[v, w]", false, true, 2, "arguments not set: key"),
                    Fixture.data(f.run(cfg, ec, EXECUTE)));
        } finally {
            System.setOut(stdout);
        }
    }

    /**
     * M4: a module runs contexts now, in parallel and directly, and reads back what each context computed; a refused run of a
     * disabled context leaves the caller's process timing balanced.
     */
    @Test
    void controlsFlow() throws Exception {
        try (Fixture f = new Fixture()) {
            // kid emits ten times the first value of its source 0, so the input 1 gives 10 and 5
            // gives 50.
            IModuleConfigurationBean kid = f.cfg("kid", (c, e) -> e.addMessage(((Integer) values(e.getMessages(0)).get(0)) * 10));
            IExecutionContextBean k = f.ec(kid, "k");
            // A CALLER source takes its value from the arguments the caller passes, here 1, 2, 3
            // and 4 in turn.
            f.p.getContextSourceService().create(k, SourceType.CALLER, null, null, null, false, null, null, null, null, null);
            IExecutionContextBean k2 = f.ec(kid, "k2");
            f.source(k2, 5);
            // The last flag is false, so this context is disabled and a run of it is refused.
            IExecutionContextBean off = f.p.getExecutionContextService().create(kid, "off", null, List.of(), List.of(), List.of(), -1,
                    TriggerType.ON_DEMAND, 0, LoggerType.INHERITED, false);
            IModuleConfigurationBean boss = f.cfg("boss", (c, e) -> {
                FlowControlTool fc = e.getFlowControlTool();
                // Runs ecs[0] = k with 1, giving 10.
                fc.executeNow(EXECUTE, 0, List.of(1));
                // ecs[2] is off, so the run is refused, yet it is still logged as
                // FLOW_CONTROL_EXECUTE_NOW_EXECUTE 2.
                fc.executeNow(EXECUTE, 2, null);
                List<Object> got = new ArrayList<>(values(fc.getMessagesFromExecuted(0)));
                // Runs k with 2 and k2 with its static 5 on a new thread, whose id is returned.
                // Results are read per index only after the thread is inactive.
                long t = fc.executeParallel(EXECUTE, List.of(0, 1), List.of(2), 0, -1);
                Fixture.await(() -> !fc.isThreadActive(t));
                got.addAll(values(fc.getMessagesFromExecuted(t, 0)));
                got.addAll(values(fc.getMessagesFromExecuted(t, 1)));
                // Direct calls take kid's managed context objects instead of indexes into ecs.
                IConfigurationManaged kc = e.getConfigurationControlTool().getManagedConfiguration(0).get();
                IExecutionContextManaged km = kc.getExecutionContext(0).get(), km2 = kc.getExecutionContext(1).get();
                fc.executeNowDirect(EXECUTE, km, List.of(3));
                got.addAll(values(fc.getMessagesFromExecutedDirect(km)));
                long t2 = fc.executeParallelDirect(EXECUTE, List.of(km, km2), List.of(4), 0, -1);
                Fixture.await(() -> !fc.isThreadActive(t2));
                got.addAll(values(fc.getMessagesFromExecutedDirect(t2, km)));
                got.addAll(values(fc.getMessagesFromExecutedDirect(t2, km2)));
                // Calling executeNow from another thread fails. The CompletionException wraps a
                // ModuleException, whose simple name ends the data.
                got.add(CompletableFuture.runAsync(() -> fc.executeNow(EXECUTE, 0, null))
                        .handle((v, x) -> x.getCause().getClass().getSimpleName()).join());
                e.addMessage(got);
            });
            ICommandBean command = f.run(boss, ec(f, boss, List.of(k, k2, off), List.of(kid)), EXECUTE);
            // 10 from executeNow, 20 and 50 from the parallel run, 30 from the direct run, 40 and
            // 50 from the parallel direct run, then the refusal.
            assertEquals(List.of(10, 20, 50, 30, 40, 50, "ModuleException"), Fixture.data(command));
            IProcessBean process = f.p.getProcessService().findWork(boss);
            // The work time read after the run must not grow during the next 100 ms, so the
            // refused run of off must not leave the process's clock running.
            long workTime = process.getWorkTime();
            Thread.sleep(100);
            assertEquals(workTime, process.getWorkTime());
            // Indexed runs log their index and direct runs log configuration.context. Each
            // parallel run ends with a WAITING_TACTS entry.
            assertEquals(List.of("FLOW_CONTROL_EXECUTE_NOW_EXECUTE 0", "FLOW_CONTROL_EXECUTE_NOW_EXECUTE 2", "FLOW_CONTROL_EXECUTE_PARALLEL_EXECUTE 0",
                    "FLOW_CONTROL_EXECUTE_PARALLEL_EXECUTE 1", "FLOW_CONTROL_EXECUTE_PARALLEL_WAITING_TACTS 0",
                    "FLOW_CONTROL_EXECUTE_NOW_EXECUTE kid.k", "FLOW_CONTROL_EXECUTE_PARALLEL_EXECUTE kid.k",
                    "FLOW_CONTROL_EXECUTE_PARALLEL_EXECUTE kid.k2", "FLOW_CONTROL_EXECUTE_PARALLEL_WAITING_TACTS 0"),
                    messages(command, "FLOW"));
        }
    }

    /** M5: a module edits a managed configuration, its contexts, sources and filters; a nested list creates its multipart source inside. */
    @Test
    void managesOthers() {
        try (Fixture f = new Fixture()) {
            IModuleConfigurationBean tgt = f.cfg("tgt", (c, e) -> { });
            IModuleConfigurationBean boss = f.cfg("boss", (c, e) -> {
                IConfigurationManaged t = e.getConfigurationControlTool().getManagedConfiguration(0).get();
                // Buffer size 5 is stored for tgt, as the check after the run shows.
                t.setBufferSize(5);
                IExecutionContextManaged x = t.createExecutionContext("x", "T", -1);
                t.createExecutionContext("z", "T", -1);
                // Index 1 is z, created just before, while x stays at index 0.
                t.removeExecutionContext(1);
                // createSource(1) adds a static source holding 1, then updateSource(0, 2) replaces
                // that value with 2.
                x.createSource(1);
                ISourceManaged s = x.updateSource(0, 2);
                s.createFilterStrEq(null, true, "a");
                // Update by index 0 reaches the string-equals filter, and index 1 the
                // string-contain one, so the filters end as false b and false d.
                s.updateFilterStrEq(0, null, false, "b");
                s.createFilterStrContain(null, true, "c");
                s.updateFilterStrContain(1, null, false, "d");
                // A source without a value is MULTIPART. A source created inside its list is
                // MULTIPART too and is logged at index 0 of that inner list, as tgt.x.0.
                x.createSource();
                x.getSourceListManaged(1).get().createSource();
                // Renames x to y with a limit of 7; the log uses the new name.
                t.updateExecutionContext(0, "y", "T", 7);
                try {
                    // Zero is refused with arguments not set: bufferSize, and the earlier 5
                    // remains.
                    t.setBufferSize(0);
                } catch (RuntimeException ex) {
                    e.addMessage(ex.getMessage());
                }
            });
            ICommandBean command = f.run(boss, ec(f, boss, List.of(), List.of(tgt)), EXECUTE);
            assertEquals(List.of("arguments not set: bufferSize"), Fixture.data(command));
            // The log holds one entry per configuration, context and source change, and none for
            // filter changes.
            assertEquals(List.of("CONFIGURATION_CONTROL_CONFIGURATION_UPDATE tgt", "CONFIGURATION_CONTROL_EXECUTION_CONTEXT_CREATE tgt.x",
                    "CONFIGURATION_CONTROL_EXECUTION_CONTEXT_CREATE tgt.z", "CONFIGURATION_CONTROL_EXECUTION_CONTEXT_REMOVE tgt.z",
                    "CONFIGURATION_CONTROL_SOURCE_CONTEXT_CREATE tgt.x.0", "CONFIGURATION_CONTROL_SOURCE_CONTEXT_UPDATE tgt.x.0",
                    "CONFIGURATION_CONTROL_SOURCE_CONTEXT_CREATE tgt.x.1", "CONFIGURATION_CONTROL_SOURCE_CONTEXT_CREATE tgt.x.0",
                    "CONFIGURATION_CONTROL_EXECUTION_CONTEXT_UPDATE tgt.y"), messages(command, "CONFIGURATION_CONTROL"));
            assertEquals(5L, f.p.getModuleConfigurationService().findOne(tgt.getId()).get().getBufferSize());
            List<IExecutionContextBean> ecs = f.p.getExecutionContextService().find(tgt);
            assertEquals(List.of("y 7"), ecs.stream().map(c -> c.getName() + " " + c.getMaxWorkInterval()).collect(Collectors.toList()));
            List<IContextSourceBean> top = f.p.getContextSourceService().find(ecs.get(0));
            IContextSourceBean src = top.get(0);
            assertEquals(2, src.getValue());
            // The top level holds the static source and the multipart one; the nested source sits
            // under top.get(1).
            assertEquals(List.of(SourceType.STATIC_VALUE, SourceType.MULTIPART), top.stream().map(IContextSourceBean::getSourceType).toList());
            assertEquals(List.of(SourceType.MULTIPART), f.p.getContextSourceService().find(top.get(1)).stream()
                    .map(IContextSourceBean::getSourceType).toList());
            ISourceFilterStringEqualsBean eq = (ISourceFilterStringEqualsBean) f.p.getSourceFilterService().find(src).get(0);
            ISourceFilterStringContainBean in = (ISourceFilterStringContainBean) f.p.getSourceFilterService().find(src).get(1);
            assertEquals("false b false d", eq.getNeedEquals() + " " + eq.getValue() + " " + in.getNeedContain() + " " + in.getValue());
        }
    }

    /** Test module with every use* flag false. */
    public static class Plain extends Fixture.Scripted {
    }

    /** M6: a module reaches its container, the containers below it and its work directory; a foreign container is denied. */
    @Test
    void reachesContainerAndFiles() {
        try (Fixture f = new Fixture()) {
            // With these flags the box module below gets a container and an existing work
            // directory, while Plain keeps its own defaults.
            f.module(Fixture.Scripted.class).with(true, false, true, List.of());
            // other lives in a separate container and uses Plain, a distinct definition.
            IModuleConfigurationBean other = f.p.getModuleConfigurationService().create(
                    f.p.getContainerService().create(null, "other", true), null, f.module(Plain.class), "o", null,
                    0L, 10L, 10L, false, LoggerType.INFO, false, true, false);
            IModuleConfigurationBean cfg = f.cfg("box", (c, e) -> {
                IContainerManaged home = c.getContainer();
                home.createContainer("sub");
                home.createContainer("gone");
                home.getContainerManaged(0).get().createContainer("deep");
                // Index 1 is gone. sub and its child deep remain, so both counts read 1.
                home.removeContainer(1);
                List<Object> got = new ArrayList<>(List.of(home.countContainers(), home.getContainer(0).get().getName(),
                        home.getContainerManaged(0).get().countContainers()));
                got.add(new File(c.getWorkDirectory()).isDirectory());
                IConfigurationManaged o = e.getConfigurationControlTool().getManagedConfiguration(0).get();
                // String.valueOf makes a missing work directory read as null.
                got.add(String.valueOf(o.getWorkDirectory()));
                try {
                    // The managed configuration's container lies outside the module's own, so
                    // access fails with AccessDeniedException.
                    o.getContainer();
                } catch (RuntimeException x) {
                    got.add(x.getClass().getSimpleName());
                }
                e.addMessage(got);
            });
            ICommandBean command = f.run(cfg, ec(f, cfg, List.of(), List.of(other)), EXECUTE);
            assertEquals(List.of(1, "sub", 1, true, "null", "AccessDeniedException"), Fixture.data(command));
            assertEquals(List.of("CONFIGURATION_CONTROL_CONTAINER_CREATE sub", "CONFIGURATION_CONTROL_CONTAINER_CREATE gone",
                    "CONFIGURATION_CONTROL_CONTAINER_CREATE deep", "CONFIGURATION_CONTROL_CONTAINER_REMOVE gone"),
                    messages(command, "CONFIGURATION_CONTROL_CONTAINER"));
        }
    }
}
