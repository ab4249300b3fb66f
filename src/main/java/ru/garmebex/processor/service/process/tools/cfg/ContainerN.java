/*
 * Holds the services and the container bean that the container wrappers share, and answers basic
 * read questions about that container straight from the bean. The constructor only stores its
 * arguments, and subclasses such as ContainerManaged reach the collaborators through the protected
 * fields. getName and isEnable read the bean on each call rather than caching a value. As a result
 * they reflect whatever state the bean holds at that moment.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import ru.garmebex.api.dto.IContainer;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.utils.LoggerObj;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;

public class ContainerN implements IContainer {
    /**
     * getClass() is resolved at runtime, so a ContainerManaged instance logs under its own class
     * name, not under ContainerN.
     */
    protected final LoggerObj logger = new LoggerObj(this.getClass());

    protected final ModuleConfigurationVariableService moduleConfigurationVariableService;
    protected final ModuleConfigurationSettingService moduleConfigurationSettingService;
    protected final ModuleConfigurationService moduleConfigurationService;
    protected final ExecutionContextService executionContextService;
    protected final ContextSourceService contextSourceService;
    protected final ContainerService containerService;
    protected final ModuleDefinitionExtTools moduleDefinitionService;
    protected final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
    protected final ExecutionContextToolService executionContextToolService;
    protected final SourceFilterService sourceFilterService;
    protected final ProcessService processService;
    protected final ShapeExtTools shapeService;
    protected final LanguageExtTools languageService;
    /**
     * The only instance field left non-final. Every read method goes through it, and being
     * protected it can be reassigned by subclasses.
     */
    protected IContainerBean containerBean;

    /**
     * Stores each argument as given with no null checks. In the parameter list the container bean
     * comes just before languageService, which differs from the field order.
     */
    public ContainerN(ModuleConfigurationVariableService moduleConfigurationVariableService, ModuleConfigurationSettingService moduleConfigurationSettingService, ModuleConfigurationService moduleConfigurationService, ExecutionContextService executionContextService, ContextSourceService contextSourceService, ContainerService containerService, ModuleDefinitionExtTools moduleDefinitionService, ModuleDefinitionTypeExtTools moduleDefinitionTypeService, ExecutionContextToolService executionContextToolService, SourceFilterService sourceFilterService, ProcessService processService, ShapeExtTools shapeService, IContainerBean containerBean, LanguageExtTools languageService) {
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.containerService = containerService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.executionContextToolService = executionContextToolService;
        this.sourceFilterService = sourceFilterService;
        this.processService = processService;
        this.shapeService = shapeService;
        this.languageService = languageService;

        this.containerBean = containerBean;
    }

    /**
     * Exposes the underlying bean. ContainerManaged.removeContainer uses it for the access check
     * and for the removal call.
     */
    public IContainerBean getContainer() {
        return containerBean;
    }

    @Override
    public String getName() {
        return containerBean.getName();
    }

    @Override
    public boolean isEnable() {
        // Reads the flag from the bean each time, so a change made to the bean shows on the next
        // call.
        return containerBean.getEnable();
    }


}
