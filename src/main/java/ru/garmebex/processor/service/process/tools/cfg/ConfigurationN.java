/*
 * Provides a read-only view of one module configuration, built from a shared set of services and
 * the configuration bean. Simple getters read the held moduleConfiguration bean, while the module,
 * container and shape are built or looked up anew on every call. The module definition is taken
 * from the constructor argument or, when that is null, looked up by the configuration's module
 * name. The protected services and fields are shared with subclasses, which pass them on to the
 * wrappers they create.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IContainer;
import ru.garmebex.api.dto.IModule;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;

/**
 * Holds every service that the derived wrappers need, so each Module or ContainerN it creates gets
 * the same service set.
 */
public class ConfigurationN implements IConfiguration {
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
    protected final IModuleDefinitionBean moduleDefinition;

    /**
     * This field is not final because ConfigurationManaged replaces it after each saved change,
     * and every getter here reads whatever bean it currently holds.
     */
    protected IModuleConfigurationBean moduleConfiguration;

    public ConfigurationN(
            ModuleConfigurationVariableService moduleConfigurationVariableService,
            ModuleConfigurationSettingService moduleConfigurationSettingService,
            ModuleConfigurationService moduleConfigurationService,
            ExecutionContextService executionContextService,
            ContextSourceService contextSourceService,
            ContainerService containerService,
            ModuleDefinitionExtTools moduleDefinitionService,
            ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
            SourceFilterService sourceFilterService,
            ExecutionContextToolService executionContextToolService,
            ProcessService processService,
            ShapeExtTools shapeService,
            IModuleConfigurationBean moduleConfiguration,
            IModuleDefinitionBean moduleDefinition,
            LanguageExtTools languageService) {
        this.moduleConfigurationVariableService = moduleConfigurationVariableService;
        this.moduleConfigurationSettingService = moduleConfigurationSettingService;
        this.moduleConfigurationService = moduleConfigurationService;
        this.executionContextService = executionContextService;
        this.contextSourceService = contextSourceService;
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.containerService = containerService;
        this.sourceFilterService = sourceFilterService;
        this.executionContextToolService = executionContextToolService;
        this.processService = processService;
        this.shapeService = shapeService;
        this.moduleConfiguration = moduleConfiguration;
        // When no definition is passed in, it is resolved from the configuration's module name. If
        // that lookup fails, construction throws NotFindException("moduleDefinition"), so an
        // instance never holds a null definition.
        this.moduleDefinition = moduleDefinition != null ? moduleDefinition : moduleDefinitionService.findOne(moduleConfiguration.getModuleName()).orElseThrow(() -> new NotFindException("moduleDefinition"));
        this.languageService = languageService;
    }

    /**
     * Returns the live bean rather than a copy of it, and ConfigurationManaged passes it into the
     * execution context wrappers it builds.
     */
    public IModuleConfigurationBean getModuleConfiguration() {
        return moduleConfiguration;
    }

    @Override
    public String getName() {
        return moduleConfiguration.getName();
    }

    @Override
    public String getDescription() {
        return moduleConfiguration.getDescription();
    }

    @Override
    public IModule getModule() {
        // Each call wraps the same definition in a new Module instance.
        return new Module(moduleDefinitionService, moduleDefinitionTypeService, moduleDefinition);
    }

    @Override
    public long getBufferSize() {
        return moduleConfiguration.getBufferSize();
    }

    @Override
    public long getThreadBufferSize() {
        return moduleConfiguration.getThreadBufferSize();
    }

    @Override
    public boolean isEnable() {
        // This is the stored flag; whether work is running comes from isActive, so an enabled
        // configuration can be inactive.
        return moduleConfiguration.getEnable();
    }

    @Override
    public boolean isActive() {
        // Asks processService whether this configuration is busy, rather than reading anything
        // from the bean.
        return processService.isBusy(moduleConfiguration);
    }

    @Override
    public IContainer getContainerSimple() {
        // A missing container throws NotFindException. No access check is made here, and the
        // result is a plain ContainerN.
        IContainerBean containerBean = containerService.findOne(moduleConfiguration.getContainerId()).orElseThrow(() -> new NotFindException("Container"));
        return new ContainerN(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                executionContextToolService,
                sourceFilterService,
                processService,
                shapeService,
                containerBean,
                languageService
        );
    }

    @Override
    public ObjectElement getShape() {
        // When no shape is stored, a new empty ObjectElement is returned instead of null.
        return shapeService.find(moduleConfiguration).orElseGet(ObjectElement::new);
    }
}
