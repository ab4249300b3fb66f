/*
 * Routes each published event object to the services that must react to it, then forwards every
 * event to EventExtTools. The instanceof chain runs only the first matching branch. Its handlers
 * run synchronously, in the listed order, before publishEvent returns. Container events go to
 * module configuration, execution context and context source services; module configuration events
 * go to execution contexts, settings, variables and commands; execution context events go to
 * context sources; and context source events go to source filters.
 */
package ru.garmebex.processor.service;

import ru.garmebex.processor.ext.EventExtTools;
import ru.garmebex.processor.other.events.ApplicationRemoveEvent;
import ru.garmebex.processor.other.events.ContainerCopyCompleteEvent;
import ru.garmebex.processor.other.events.ContainerCopyEvent;
import ru.garmebex.processor.other.events.ContainerRemoveEvent;
import ru.garmebex.processor.other.events.ContainerUpdateEvent;
import ru.garmebex.processor.other.events.ContextSourceCopyEvent;
import ru.garmebex.processor.other.events.ContextSourceCreateEvent;
import ru.garmebex.processor.other.events.ContextSourceRemoveEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyCompleteEvent;
import ru.garmebex.processor.other.events.ExecutionContextCopyEvent;
import ru.garmebex.processor.other.events.ExecutionContextCreateEvent;
import ru.garmebex.processor.other.events.ExecutionContextRemoveEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationChangeModuleEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCopyEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationCreateEvent;
import ru.garmebex.processor.other.events.ModuleConfigurationRemoveEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangeStartEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionChangedEvent;
import ru.garmebex.processor.other.events.ModuleDefinitionRemoveEvent;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.command.CommandService;
import ru.garmebex.processor.service.process.ProcessService;

public class EventServiceImpl implements EventService {

    private final LoggerObj logger = new LoggerObj(getClass());
    private final ModuleConfigurationService moduleConfigurationService;
    private final ModuleConfigurationVariableService moduleConfigurationVariableService;
    private final ModuleConfigurationSettingService moduleConfigurationSettingService;
    private final CommandService commandService;
    private final ContextSourceService contextSourceService;
    private final ProcessService processService;
    private final ExecutionContextService executionContextService;
    private final SourceFilterService sourceFilterService;
    private final EventExtTools eventExtTools;

    /**
     * All nine collaborators come in through the constructor. ContainerServiceImpl is not among
     * them; it receives this service through its own setServices instead.
     */
    public EventServiceImpl(ModuleConfigurationService moduleConfigurationService, ModuleConfigurationVariableService moduleConfigurationVariableService, ModuleConfigurationSettingService moduleConfigurationSettingService, CommandService commandService, ContextSourceService contextSourceService, ProcessService processService, ExecutionContextService executionContextService, SourceFilterService sourceFilterService, EventExtTools eventExtTools) {
        this.moduleConfigurationService = moduleConfigurationService;
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.commandService = commandService;
        this.contextSourceService = contextSourceService;
        this.processService = processService;
        this.executionContextService = executionContextService;
        this.sourceFilterService = sourceFilterService;
        this.eventExtTools = eventExtTools;
    }

    @Override
    public void publishEvent(Object event) {

        // Because only the first matching branch runs, an event that is an instance of two listed
        // types would reach only the earlier branch's handlers.
        if (event instanceof ContainerUpdateEvent) {
            moduleConfigurationService.handleContainerUpdate((ContainerUpdateEvent) event);
        } else if (event instanceof ContainerRemoveEvent) {
            // A container removal is handled first by module configurations, then by execution
            // contexts, then by context sources. A handler that throws stops the remaining
            // handlers and the external publish.
            moduleConfigurationService.handleContainerRemove((ContainerRemoveEvent) event);
            executionContextService.handleContainerRemove((ContainerRemoveEvent) event);
            contextSourceService.handleContainerRemove((ContainerRemoveEvent) event);
        } else if (event instanceof ModuleDefinitionRemoveEvent) {
            processService.handleModuleDefinitionRemove((ModuleDefinitionRemoveEvent) event);
        } else if (event instanceof ModuleDefinitionChangeStartEvent) {
            processService.handleModuleDefinitionChangeStart((ModuleDefinitionChangeStartEvent) event);
        } else if (event instanceof ModuleConfigurationRemoveEvent) {
            executionContextService.handleModuleConfigurationRemove((ModuleConfigurationRemoveEvent) event);
            contextSourceService.handleModuleConfigurationRemove((ModuleConfigurationRemoveEvent) event);
            commandService.handleModuleConfigurationRemove((ModuleConfigurationRemoveEvent) event);
        } else if (event instanceof ContainerCopyEvent) {
            // ContainerServiceImpl publishes this once per copied container, before copying that
            // container's children, so module configurations are copied during the container walk.
            moduleConfigurationService.handleContainerCopy((ContainerCopyEvent) event);
        } else if (event instanceof ApplicationRemoveEvent) {
            moduleConfigurationService.handleApplicationRemove((ApplicationRemoveEvent) event);
        } else if (event instanceof ModuleConfigurationCreateEvent) {
            // A new module configuration is handed to execution contexts, then settings, then
            // variables.
            executionContextService.handleModuleConfigurationCreate((ModuleConfigurationCreateEvent) event);
            moduleConfigurationSettingService.handleModuleConfigurationCreate((ModuleConfigurationCreateEvent) event);
            moduleConfigurationVariableService.handleModuleConfigurationCreate((ModuleConfigurationCreateEvent) event);
        } else if (event instanceof ModuleConfigurationCopyEvent) {
            // Copies follow the same order as creation: execution contexts, settings, variables.
            executionContextService.handleModuleConfigurationCopy((ModuleConfigurationCopyEvent) event);
            moduleConfigurationSettingService.handleModuleConfigurationCopy((ModuleConfigurationCopyEvent) event);
            moduleConfigurationVariableService.handleModuleConfigurationCopy((ModuleConfigurationCopyEvent) event);
        } else if (event instanceof ContainerCopyCompleteEvent) {
            // Sent once, after the whole container subtree is copied, so this handler runs after
            // every per-container copy event of that copy has been handled.
            executionContextService.handleContainerCompleteCopy((ContainerCopyCompleteEvent) event);
        } else if (event instanceof ExecutionContextRemoveEvent) {
            // Every execution context event goes only to the context source service.
            contextSourceService.handleExecutionContextRemove((ExecutionContextRemoveEvent) event);
        } else if (event instanceof ExecutionContextCreateEvent) {
            contextSourceService.handleExecutionContextCreate((ExecutionContextCreateEvent) event);
        } else if (event instanceof ExecutionContextCopyEvent) {
            contextSourceService.handleExecutionContextCopy((ExecutionContextCopyEvent) event);
        } else if (event instanceof ExecutionContextCopyCompleteEvent) {
            contextSourceService.handleExecutionContextCopyComplete((ExecutionContextCopyCompleteEvent) event);
        } else if (event instanceof ContextSourceCopyEvent) {
            // Every context source event goes only to the source filter service.
            sourceFilterService.handleContextSourceCopy((ContextSourceCopyEvent) event);
        } else if (event instanceof ContextSourceCreateEvent) {
            sourceFilterService.handleContextSourceCreate((ContextSourceCreateEvent) event);
        } else if (event instanceof ContextSourceRemoveEvent) {
            sourceFilterService.handleContextSourceRemove((ContextSourceRemoveEvent) event);
        } else if (event instanceof ModuleConfigurationChangeModuleEvent) {
            // A module change on a configuration updates its settings before its variables.
            moduleConfigurationSettingService.handleModuleConfigurationChangeModule((ModuleConfigurationChangeModuleEvent) event);
            moduleConfigurationVariableService.handleModuleConfigurationChangeModule((ModuleConfigurationChangeModuleEvent) event);
        } else if (event instanceof ModuleDefinitionChangedEvent) {
            moduleConfigurationSettingService.handleModuleDefinitionChanged((ModuleDefinitionChangedEvent) event);
        }

        // Runs for every event, including those that match no branch above, but only after the
        // in-process handlers return without throwing.
        eventExtTools.publishEvent(event);
    }

}
