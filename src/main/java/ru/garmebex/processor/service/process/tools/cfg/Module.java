/*
 * Wraps one module definition bean and answers queries about it: its name, its info from
 * moduleDefinitionService, and per-type limits on sources, execution contexts and managed
 * configurations. The type beans are fetched from moduleDefinitionTypeService on first use and
 * reused by every later call on the same object.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.util.List;

import ru.garmebex.api.dto.IModule;
import ru.garmebex.api.dto.ObjectElement;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionTypeBean;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;

public class Module implements IModule {

    private final ModuleDefinitionExtTools moduleDefinitionService;
    private final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
    private final IModuleDefinitionBean moduleDefinition;
    /**
     * null until getTypes first runs, then holds the fetched list
     */
    private List<IModuleDefinitionTypeBean> moduleDefinitionTypeBeans;

    public Module(ModuleDefinitionExtTools moduleDefinitionService,
                  ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
                  IModuleDefinitionBean moduleDefinition) {
        this.moduleDefinitionService = moduleDefinitionService;
        this.moduleDefinitionTypeService = moduleDefinitionTypeService;
        this.moduleDefinition = moduleDefinition;
        moduleDefinitionTypeBeans = null;
    }

    /**
     * fetches the type list once and caches it; every index-based getter goes through here, so
     * index i must be from 0 to countTypes()-1 or the list access throws
     */
    private List<IModuleDefinitionTypeBean> getTypes() {
        if (moduleDefinitionTypeBeans == null)
            moduleDefinitionTypeBeans = moduleDefinitionTypeService.find(moduleDefinition);
        return moduleDefinitionTypeBeans;
    }

    public IModuleDefinitionBean getModuleDefinition() {
        return moduleDefinition;
    }

    @Override
    public String getName() {
        return moduleDefinition.getName();
    }

    @Override
    public int countTypes() {
        return getTypes().size();
    }

    @Override
    public String getTypeName(int i) {
        return getTypes().get(i).getType();
    }

    @Override
    public int getMinCountSources(int i) {
        return getTypes().get(i).getMinCountSources();
    }

    @Override
    public int getMaxCountSources(int i) {
        return getTypes().get(i).getMaxCountSources();
    }

    @Override
    public int getMinCountExecutionContexts(int i) {
        // the interface's execution context limits are read from the type bean's managed execution
        // context fields
        return getTypes().get(i).getMinCountManagedExecutionContexts();
    }

    @Override
    public int getMaxCountExecutionContexts(int i) {
        return getTypes().get(i).getMaxCountManagedExecutionContexts();
    }

    @Override
    public int getMinCountManagedConfigurations(int i) {
        return getTypes().get(i).getMinCountManagedConfigurations();
    }

    @Override
    public int getMaxCountManagedConfigurations(int i) {
        return getTypes().get(i).getMaxCountManagedConfigurations();
    }

    @Override
    public ObjectElement getInfo() {
        // info is built by moduleDefinitionService from the held definition on each call, not
        // cached like the types
        return moduleDefinitionService.getInfo(moduleDefinition);
    }
}
