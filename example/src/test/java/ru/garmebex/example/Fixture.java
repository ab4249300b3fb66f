/*
 * Gives every test the same starting state and shared shortcuts. The constructor clears the static
 * SCRIPTS and CALLS, starts the processor and creates root, so a Fixture must exist before
 * configurations are made and must be closed afterwards. Because SCRIPTS and CALLS are static,
 * Fixtures alive at the same time would share them. Configurations go into root and run through
 * Scripted, whose process looks up its behaviour by configuration name at call time.
 */
package ru.garmebex.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.module.Module;
import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;
import ru.garmebex.example.storage.DefinitionBean;
import ru.garmebex.example.storage.LoggerTools;
import ru.garmebex.processor.ProcessorImpl;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.utils.ValueUtils;

/**
 * Shared set-up of the tests: a started processor over the example's in-memory caller, a root
 * container, and short ways to build and run configurations. Test modules are Scripted: what
 * process does is looked up by the configuration's name in SCRIPTS, and every lifecycle call is
 * recorded in CALLS as "start:name", "process:name", "update:name" or "stop:name".
 */
class Fixture implements AutoCloseable {
    /**
     * Keyed by configuration name: two configurations with one name run the same script, and a
     * later put replaces it for all later runs.
     */
    static final Map<String, BiConsumer<ConfigurationTool, ExecutionContextTool>> SCRIPTS = new ConcurrentHashMap<>();
    /**
     * CopyOnWriteArrayList lets threads started by the processor add calls while a test reads the
     * list.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    final ExampleProcessor example = new ExampleProcessor(LoggerTools.Level.ERROR, 50, 50, 1000);
    final ProcessorImpl p = example.processor;
    final IContainerBean root;

    Fixture() {
        // Cleared before start so a previous test's scripts and calls cannot leak in.
        SCRIPTS.clear();
        CALLS.clear();
        p.start();
        root = p.getContainerService().create(null, "root", true);
    }

    /** The definition of a module class, named by its simple name; installed on first use. */
    DefinitionBean module(Class<? extends Module> type) {
        // Looks the definition up by simple name first, so repeated calls, and flags set through
        // with, reach one bean. Only the first call adds it, with a work directory under
        // WORK_ROOT.
        return (DefinitionBean) example.definitions.findOne(type.getSimpleName()).orElseGet(() -> example.definitions.add(
                new DefinitionBean(type.getSimpleName(), type, ExampleProcessor.WORK_ROOT.resolve(type.getSimpleName()).toFile())));
    }

    /** A configuration in root that saves nothing (dataSavePeriod 0) and keeps 10 commands. */
    IModuleConfigurationBean cfg(String name, Class<? extends Module> type) {
        return p.getModuleConfigurationService().create(root, null, module(type), name, null,
                0L, 10L, 10L, false, LoggerType.INFO, false, true, false);
    }

    /** A configuration of Scripted whose process runs the script. */
    IModuleConfigurationBean cfg(String name, BiConsumer<ConfigurationTool, ExecutionContextTool> script) {
        // Registering by name means the script is found whenever process runs, however the
        // configuration is started.
        SCRIPTS.put(name, script);
        return cfg(name, Scripted.class);
    }

    /** An enabled ON_DEMAND context without time limit. */
    IExecutionContextBean ec(IModuleConfigurationBean cfg, String name) {
        // -1 means no work-interval limit; CallerRunTest.limited passes a positive limit instead.
        return p.getExecutionContextService().create(cfg, name, null, List.of(), List.of(), List.of(), -1,
                TriggerType.ON_DEMAND, 0, LoggerType.INHERITED, true);
    }

    /** A STATIC_VALUE source holding the value. */
    IContextSourceBean source(IExecutionContextBean ec, Object value) {
        // The value type is derived from the Java value by ValueUtils, so callers pass only the
        // value.
        return p.getContextSourceService().create(ec, SourceType.STATIC_VALUE, null, null, null, false,
                ValueUtils.getValueType(value), value, null, null, null);
    }

    /** Runs one command of the type synchronously and returns the configuration's last command. */
    ICommandBean run(IModuleConfigurationBean cfg, IExecutionContextBean ec, CommandType type) {
        // executeSync blocks until the command has run, so findLast sees it afterwards. A rejected
        // command is still returned, with its reject set.
        p.getExecutionThreadService().executeSync(List.of(p.getCommandService().build(cfg, type, ec)), null, null, null);
        return p.getCommandService().findLast(cfg, 1).get(0);
    }

    /** The values of the DATA messages of the command's EXECUTE actions. */
    static List<Object> data(ICommandBean command) {
        List<Object> result = new ArrayList<>();
        // Only EXECUTE actions count, so the START action added before a first run contributes
        // nothing.
        command.getProcessActions().stream().filter(a -> a.getActionType() == ActionType.EXECUTE)
                .forEach(a -> a.getDataList().stream().filter(m -> m.getMessageType() == MessageType.DATA)
                        .forEach(m -> result.add(m.getValue())));
        return result;
    }

    /** The message types of every action of the command, e.g. "START[ACTION_START]". */
    static List<String> actions(ICommandBean command) {
        return command.getProcessActions().stream().map(a -> a.getActionType() + a.getDataList().stream()
                .map(m -> m.getMessageType().name()).collect(Collectors.toList()).toString()).collect(Collectors.toList());
    }

    /** Waits up to 5 s for the condition. */
    static void await(BooleanSupplier done) {
        // The deadline is fixed once. Each failed check before it parks for 10 ms, and after it
        // the assertion fails with timeout.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timeout");
            LockSupport.parkNanos(10_000_000);
        }
    }

    @Override
    public void close() {
        // All shutdown is delegated to the example processor.
        example.close();
    }

    /** Test module: records its calls and runs the script of its configuration in process. */
    public static class Scripted implements Module {
        @Override
        public void start(ConfigurationTool configurationTool) {
            CALLS.add("start:" + configurationTool.getName());
        }

        @Override
        public void process(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool) {
            CALLS.add("process:" + configurationTool.getName());
            // An unregistered name falls back to a no-op, so a configuration without a script
            // still records its process call.
            SCRIPTS.getOrDefault(configurationTool.getName(), (c, e) -> { }).accept(configurationTool, executionContextTool);
        }

        @Override
        public void update(ConfigurationTool configurationTool) {
            CALLS.add("update:" + configurationTool.getName());
        }

        @Override
        public void stop(ConfigurationTool configurationTool) {
            CALLS.add("stop:" + configurationTool.getName());
        }
    }
}
