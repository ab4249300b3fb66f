/*
 * Runs an end-to-end demo: registers SumModule as the definition "sum" and starts the processor.
 * It then builds the containers demo/box, one configuration and an on-demand execution context fed
 * by two static INTEGER sources. It executes that context and prints the last command's process
 * actions. Finally it creates a second "box" under demo and prints any ArgumentException that
 * results. Try-with-resources closes ExampleProcessor, stopping the processor and the pools,
 * before the last line prints.
 */
package ru.garmebex.example;

import java.util.List;
import java.util.stream.Collectors;

import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.example.storage.DefinitionBean;
import ru.garmebex.example.storage.LoggerTools;
import ru.garmebex.processor.Processor;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;
import ru.garmebex.processor.other.exceptions.ArgumentException;

/** Runs the sample module "sum" once on the inputs 2 and 3 and prints what it computed. */
public class Main {

    public static void main(String[] args) {
        try (ExampleProcessor example = new ExampleProcessor(LoggerTools.Level.WARN, 100, 100, 1000)) {
            // Added before p.start(). Its home folder is WORK_ROOT/sum, and findOne("sum") below
            // finds it by this name.
            example.definitions.add(new DefinitionBean("sum", SumModule.class, ExampleProcessor.WORK_ROOT.resolve("sum").toFile()));
            Processor p = example.processor;
            p.start();
            System.out.println("processor started");

            IContainerBean root = p.getContainerService().create(null, "demo", true);
            IContainerBean box = p.getContainerService().create(root, "box", true);
            // No application is given, and 0L, 10L and 10L are the same values ConfigurationTools
            // uses as defaults.
            IModuleConfigurationBean cfg = p.getModuleConfigurationService().create(box, null,
                    example.definitions.findOne("sum").orElseThrow(), "adder", "adds its inputs",
                    0L, 10L, 10L, false, LoggerType.INFO, true, true, false);
            IExecutionContextBean ec = p.getExecutionContextService().create(cfg, "run", null, List.of(), List.of(),
                    List.of(), -1, TriggerType.ON_DEMAND, 0, LoggerType.INHERITED, true);
            // Each number becomes a separate STATIC_VALUE source, which SumModule reads by source
            // index.
            for (int value : new int[]{2, 3}) {
                p.getContextSourceService().create(ec, SourceType.STATIC_VALUE, null, null, null, false,
                        ValueType.INTEGER, value, null, null, null);
            }
            System.out.println("created " + p.getExecutionContextService().genPath(ec, null, false) + " with sources 2 and 3");

            // A single EXECUTE command, built for cfg and ec, is handed to executeSync.
            p.getExecutionThreadService().executeSync(List.of(p.getCommandService().build(cfg, CommandType.EXECUTE, ec)),
                    null, null, null);
            // Asks for the one most recent command of the configuration; a rejected command is
            // printed with its reject text rather than skipped.
            for (ICommandBean command : p.getCommandService().findLast(cfg, 1)) {
                System.out.println("command " + command.getPosition() + " " + command.getType()
                        + (command.getReject() != null ? " rejected: " + command.getRejectText() : ""));
                for (IProcessActionBean action : command.getProcessActions()) {
                    // Each action's messages are joined as "TYPE value"; for the inputs 2 and 3,
                    // SumModule emits 5.
                    System.out.println("  " + action.getActionType() + ": " + action.getDataList().stream()
                            .map(m -> m.getMessageType() + " " + m.getValue()).collect(Collectors.joining(", ")));
                }
            }

            // This uses the same name under the same parent as box above. Only an
            // ArgumentException is caught; any other exception leaves main.
            try {
                p.getContainerService().create(root, "box", true);
            } catch (ArgumentException e) {
                System.out.println("second container \"box\" in demo: " + e.getClass().getSimpleName() + ": " + e.getMessage());
            }
        }
        // Runs after close(), so the processor is stopped and both pools have been told to shut
        // down.
        System.out.println("processor stopped");
    }
}
