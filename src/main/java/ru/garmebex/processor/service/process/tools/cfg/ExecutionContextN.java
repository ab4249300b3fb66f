/*
 * Serves a read-only view of one execution context bean together with the services it needs and
 * its owning module configuration. Name, type, interval and enable flag come straight from the
 * bean, and activity comes from processService. When no module configuration is passed in, the
 * constructor loads it by the bean's configuration id. Sources are served by a SourceList built
 * once in the constructor from the same services and bean. getConfiguration wraps the module
 * configuration in a new ConfigurationN on each call.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.util.Optional;

import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.ISource;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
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

public class ExecutionContextN implements IExecutionContext {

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
     * always non-null after construction, either as passed in or as loaded from the bean's
     * configuration id
     */
    protected final IModuleConfigurationBean moduleConfiguration;
    protected final SourceList sourceList;
    /**
     * not final because ExecutionContextManaged replaces it with the bean returned by each save
     */
    protected IExecutionContextBean executionContext;

    public ExecutionContextN(ModuleConfigurationVariableService moduleConfigurationVariableService,
                             ModuleConfigurationSettingService moduleConfigurationSettingService,
                             ModuleConfigurationService moduleConfigurationService,
                             ExecutionContextService executionContextService,
                             ContextSourceService contextSourceService,
                             ContainerService containerService,
                             ModuleDefinitionExtTools moduleDefinitionService,
                             ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
                             ExecutionContextToolService executionContextToolService,
                             SourceFilterService sourceFilterService,
                             ProcessService processService,
                             ShapeExtTools shapeService,
                             IModuleConfigurationBean moduleConfiguration,
                             IExecutionContextBean executionContext,
                             LanguageExtTools languageService) {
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
        this.executionContext = executionContext;
        // a passed configuration is used as is; with null, the configuration is loaded by the
        // bean's configuration id and NotFindException is thrown when none exists, e.g. each child
        // built by ExecutionContextManaged.getExecutionContext takes this path
        this.moduleConfiguration = moduleConfiguration != null
                ? moduleConfiguration
                : moduleConfigurationService.findOne(executionContext.getConfigurationId()).orElseThrow(() -> new NotFindException("ModuleConfiguration"));
        this.languageService = languageService;
        // countSource, getSource and all source calls of the managed subclass go through this one
        // list
        this.sourceList = new SourceList(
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
                moduleConfiguration,
                executionContext,
                null,
                languageService
        );
    }

    public IModuleConfigurationBean getModuleConfiguration() {
        return moduleConfiguration;
    }

    /**
     * ExecutionContextManaged reads the stored id of a child through this when inserting or
     * replacing it in a parent's list
     */
    public IExecutionContextBean getExecutionContext() {
        return executionContext;
    }

    @Override
    public IConfiguration getConfiguration() {
        // a new ConfigurationN over the held module configuration on each call, with null in the
        // execution-context slot
        return new ConfigurationN(
                moduleConfigurationVariableService,
                moduleConfigurationSettingService,
                moduleConfigurationService,
                executionContextService,
                contextSourceService,
                containerService,
                moduleDefinitionService,
                moduleDefinitionTypeService,
                sourceFilterService,
                executionContextToolService,
                processService,
                shapeService,
                moduleConfiguration,
                null,
                languageService);
    }

    @Override
    public String getName() {
        return executionContext.getName();
    }

    @Override
    public String getType() {
        return executionContext.getType();
    }

    @Override
    public int getMaxWorkInterval() {
        return executionContext.getMaxWorkInterval();
    }

    @Override
    public boolean isEnable() {
        return executionContext.getEnable();
    }

    @Override
    public int countSource() {
        return sourceList.countSource();
    }

    @Override
    public Optional<ISource> getSource(int id) {
        return sourceList.getSource(id);
    }

    @Override
    public boolean isActive() {
        // active means processService reports the held bean as busy, so it can change without any
        // change to this object
        return processService.isBusy(executionContext);
    }
}
