/*
 * Builds an in-memory host around ProcessorImpl: every storage tool is a public field, and the
 * constructor passes them to the processor together with the two cached pools, this class's loader
 * and the JSON converters. Field initializers run before the constructor body, so each tool
 * already exists when ProcessorImpl receives it. The logger is the one tool built in the
 * constructor, because it needs the log level. Callers add definitions through the fields, call
 * start() on processor, and let try-with-resources call close().
 */
package ru.garmebex.example;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import ru.garmebex.example.storage.ApplicationTools;
import ru.garmebex.example.storage.CommandTools;
import ru.garmebex.example.storage.ConfigurationTools;
import ru.garmebex.example.storage.ContainerTools;
import ru.garmebex.example.storage.ContextSourceTools;
import ru.garmebex.example.storage.DefinitionSettingTools;
import ru.garmebex.example.storage.DefinitionTools;
import ru.garmebex.example.storage.DefinitionTypeTools;
import ru.garmebex.example.storage.EventTools;
import ru.garmebex.example.storage.ExecutionContextTools;
import ru.garmebex.example.storage.LanguageTools;
import ru.garmebex.example.storage.LoggerTools;
import ru.garmebex.example.storage.SettingTools;
import ru.garmebex.example.storage.ShapeTools;
import ru.garmebex.example.storage.SourceFilterTools;
import ru.garmebex.example.storage.VariableTools;
import ru.garmebex.processor.ProcessorImpl;

/**
 * Plays the embedding application: builds the sixteen in-memory ext tools, two executors and a
 * ProcessorImpl over them. The tools stay reachable, e.g. to install a module definition before
 * start() or to read the recorded events. close() stops the processor and the executors.
 */
public class ExampleProcessor implements AutoCloseable {
    /** Folder for the modules' home and work directories. */
    public static final Path WORK_ROOT = Path.of(System.getProperty("java.io.tmpdir"), "garmebex-example");

    public final ApplicationTools applications = new ApplicationTools();
    public final CommandTools commands = new CommandTools();
    public final ContextSourceTools sources = new ContextSourceTools();
    public final ContainerTools containers = new ContainerTools();
    public final ExecutionContextTools contexts = new ExecutionContextTools();
    public final LoggerTools logger;
    /**
     * Every configuration's work directory lands under WORK_ROOT, e.g. cfg-1 for the configuration
     * with id 1.
     */
    public final ConfigurationTools configurations = new ConfigurationTools(WORK_ROOT);
    public final DefinitionSettingTools definitionSettings = new DefinitionSettingTools();
    /**
     * Field initializers run in textual order, so definitionSettings is already built on the line
     * above when SettingTools receives it; moving this line up would pass null.
     */
    public final SettingTools settings = new SettingTools(definitionSettings);
    public final VariableTools variables = new VariableTools();
    public final DefinitionTools definitions = new DefinitionTools();
    public final DefinitionTypeTools definitionTypes = new DefinitionTypeTools();
    /**
     * Same ordering rule: shapes gets the configurations instance created above.
     */
    public final ShapeTools shapes = new ShapeTools(configurations);
    public final SourceFilterTools filters = new SourceFilterTools();
    public final EventTools events = new EventTools();
    public final LanguageTools languages = new LanguageTools();
    /**
     * The cast relies on Executors.newCachedThreadPool returning a ThreadPoolExecutor, which the
     * JDK does.
     */
    public final ThreadPoolExecutor threadExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    public final ThreadPoolExecutor mainExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    public final ProcessorImpl processor;

    /** Periods in ms; stored data is loaded and saved through CommandTools (dataSavePeriod != 0). */
    public ExampleProcessor(LoggerTools.Level logLevel, int threadPeriod, int threadUpdatePeriod, int appUpdatePeriod) {
        logger = new LoggerTools(logLevel);
        // The three period arguments are forwarded unchanged; every other literal argument is the
        // same for each instance, and their meaning is fixed by ProcessorImpl's parameter order.
        processor = new ProcessorImpl(applications, commands, sources, containers, contexts, logger, configurations,
                settings, variables, definitions, definitionTypes, definitionSettings, shapes, filters, events, languages,
                true, threadPeriod, true, true, 100, threadExecutor, ExampleProcessor.class.getClassLoader(),
                threadUpdatePeriod, mainExecutor, appUpdatePeriod, JsonConverters.FROM_JSON, JsonConverters.TO_JSON);
    }

    @Override
    public void close() {
        // The processor stops before the pools, since an executor rejects new tasks after
        // shutdown(); shutdown() neither waits nor interrupts, so tasks already running still
        // finish.
        processor.stop();
        threadExecutor.shutdown();
        mainExecutor.shutdown();
    }
}
