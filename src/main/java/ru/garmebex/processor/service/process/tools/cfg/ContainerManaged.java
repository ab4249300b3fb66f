/*
 * Gives positional access to the child configurations and child containers of one container. It
 * also creates and removes child containers, and reads or rewrites the container's text form
 * through the language service. Every count and lookup queries the services again with the wrapped
 * container bean, so an index means a position in the list returned at that moment. An index that
 * is out of range gives an empty Optional. The plain getters wrap a bean without checks, while the
 * managed getters call checkAccess on the bean before wrapping it. Creation and removal run inside
 * executeInSystemEnvironment and record a control message with the container's name.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IConfigurationManaged;
import ru.garmebex.api.dto.IContainer;
import ru.garmebex.api.dto.IContainerManaged;
import ru.garmebex.api.dto.ObjectArray;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.exceptions.ModuleException;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.utils.ValueUtils;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;

public class ContainerManaged extends ContainerN implements IContainerManaged {
    public ContainerManaged(ModuleConfigurationVariableService moduleConfigurationVariableService, ModuleConfigurationSettingService moduleConfigurationSettingService, ModuleConfigurationService moduleConfigurationService, ExecutionContextService executionContextService, ContextSourceService contextSourceService, ContainerService containerService, ModuleDefinitionExtTools moduleDefinitionService, ModuleDefinitionTypeExtTools moduleDefinitionTypeService, ExecutionContextToolService executionContextToolService, SourceFilterService sourceFilterService, ProcessService processService, ShapeExtTools shapeService, IContainerBean containerBean, LanguageExtTools languageService) {
        super(moduleConfigurationVariableService, moduleConfigurationSettingService, moduleConfigurationService, executionContextService, contextSourceService, containerService, moduleDefinitionService, moduleDefinitionTypeService, executionContextToolService, sourceFilterService, processService, shapeService, containerBean, languageService);
    }

    @Override
    public int countConfigurations() {
        // The count comes from the same find call that getConfiguration(int) uses, so valid
        // indexes run from zero to this value minus one.
        return moduleConfigurationService.find(containerBean).size();
    }

    @Override
    public Optional<IConfiguration> getConfiguration(int id) {
        List<IModuleConfigurationBean> moduleConfigurationBeans = moduleConfigurationService.find(containerBean);
        // Rejects negative ids and any id at or past the size. With three configurations the valid
        // ids are 0, 1 and 2, and id 3 yields an empty Optional rather than an exception.
        if (id < 0 || moduleConfigurationBeans.size() <= id) {
            return Optional.empty();
        }
        return getConfiguration(moduleConfigurationBeans.get(id));
    }

    /**
     * Wraps the bean in a ConfigurationN with no access check, unlike
     * getConfigurationManaged(int). ConfigurationN takes sourceFilterService before
     * executionContextToolService, the reverse of the ContainerN constructor, so the argument
     * order here must be kept.
     */
    private Optional<IConfiguration> getConfiguration(IModuleConfigurationBean moduleConfigurationBean)
    {
        return Optional.of(new ConfigurationN(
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
                moduleConfigurationBean,
                null,
                languageService
        ));
    }

    private Optional<IConfigurationManaged> getConfigurationManaged(IModuleConfigurationBean moduleConfigurationBean)
    {
        return Optional.of(new ConfigurationManaged(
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
                moduleConfigurationBean,
                null,
                languageService
        ));
    }

    /**
     * Keeps the configurations of this container whose id appears in the execution context's
     * managed list, in the order find returns them, not the order of the managed list. For
     * example, configurations with ids 5, 7 and 9 and a managed list of 9 and 5 give [5, 9].
     */
    private List<IModuleConfigurationBean> getManagedConfigurationBeans(){
        List<Long> managedConfigurationList = executionContextToolService.getExecutionContext().getExecutionContext().getManagedConfigurationList();
        return moduleConfigurationService.find(containerBean).stream()
                .filter(c -> managedConfigurationList.contains(c.getId()))
                .collect(Collectors.toList());
    }

    @Override
    public int countManagedConfigurations() {
        return getManagedConfigurationBeans().size();
    }

    @Override
    public Optional<IConfigurationManaged> getManagedConfiguration(int id) {
        // The id is a position in the filtered list, so in the example above
        // getManagedConfiguration(1) returns id 9 while getConfiguration(1) returns id 7. No
        // checkAccess call is made on this path.
        List<IModuleConfigurationBean> moduleConfigurationBeans = getManagedConfigurationBeans();
        if (id < 0 || moduleConfigurationBeans.size() <= id) {
            return Optional.empty();
        }
        IModuleConfigurationBean moduleConfigurationBean = moduleConfigurationBeans.get(id);
        return getConfigurationManaged(moduleConfigurationBean);
    }

    @Override
    public int countContainers() {
        return containerService.find(containerBean).size();
    }

    @Override
    public Optional<IContainer> getContainer(int id) {
        List<IContainerBean> containerBeans = containerService.find(containerBean);
        if (id < 0 || containerBeans.size() <= id) {
            return Optional.empty();
        }
        return getContainer(containerBeans.get(id));
    }

    /**
     * Wraps the child in a plain ContainerN with no access check; getContainerManaged(int) is the
     * checked path.
     */
    private Optional<IContainer> getContainer(IContainerBean containerBean) {
        return Optional.of(new ContainerN(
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
        ));
    }

    private Optional<IContainerManaged> getContainerManaged(IContainerBean containerBean) {
        return Optional.of(new ContainerManaged(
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
        ));
    }

    @Override
    public IContainerManaged createContainer(String name){
        // A lambda cannot assign a local variable, so the created wrapper is passed out through a
        // one-element array.
        ContainerManaged[] containerHolder = new ContainerManaged[1];
        executionContextToolService.executeInSystemEnvironment(()-> {
            // Inside the lambda the local containerBean shadows the field, so this.containerBean
            // names the parent under which the new child is created.
            IContainerBean containerBean = containerService.create(this.containerBean, name, true);
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_CONTAINER_CREATE, containerBean.getName());
            // The cast holds because getContainerManaged(IContainerBean) always builds a
            // ContainerManaged.
            containerHolder[0] = (ContainerManaged)getContainerManaged(containerBean).get();
        });
        return containerHolder[0];
    }

    @Override
    public void removeContainer(int id){
        // Goes through getContainerManaged(int), which already checks access to the child. An
        // out-of-range id becomes an ArgumentException instead of an empty result.
        Optional<IContainerManaged> optionalIContainer = getContainerManaged(id);
        if(optionalIContainer.isEmpty()){
            throw new ArgumentException("id");
        }
        ContainerManaged containerManaged = (ContainerManaged) optionalIContainer.get();

        // Only an empty child may be removed. Both counts query the child's own direct
        // configurations and containers, so nothing is removed while either count is above zero.
        if (containerManaged.countConfigurations() > 0) {
            throw new ModuleException("container has child configurations");
        }

        if (containerManaged.countContainers() > 0) {
            throw new ModuleException("container has child containers");
        }

        executionContextToolService.checkAccess(containerManaged.getContainer());
        IContainerBean containerBean = containerManaged.getContainer();
        // The removal and its control message happen in the system environment, and only after
        // every check above has passed.
        executionContextToolService.executeInSystemEnvironment(()->{
            containerService.remove(containerBean);
            executionContextToolService.add(MessageType.CONFIGURATION_CONTROL_CONTAINER_REMOVE, containerBean.getName());
        });
    }

    @Override
    public Optional<IConfigurationManaged> getConfigurationManaged(int id){
        // Same index rules as getConfiguration(int), but access to the chosen bean is checked
        // before it is wrapped in a ConfigurationManaged.
        List<IModuleConfigurationBean> moduleConfigurationBeans = moduleConfigurationService.find(containerBean);
        if (id < 0 || moduleConfigurationBeans.size() <= id) {
            return Optional.empty();
        }
        IModuleConfigurationBean moduleConfigurationBean = moduleConfigurationBeans.get(id);
        executionContextToolService.checkAccess(moduleConfigurationBean);
        return getConfigurationManaged(moduleConfigurationBean);
    }

    @Override
    public Optional<IContainerManaged> getContainerManaged(int id){
        // this.containerBean is the parent being listed; the local declared below shadows the
        // field from then on.
        List<IContainerBean> containerBeans = containerService.find(this.containerBean);
        if (id < 0 || containerBeans.size() <= id) {
            return Optional.empty();
        }
        IContainerBean containerBean = containerBeans.get(id);
        executionContextToolService.checkAccess(containerBean);
        return getContainerManaged(containerBean);
    }

    @Override
    public ObjectArray getShapes() {
        return shapeService.getAllShapes(containerBean);
    }

    @Override
    public ObjectArray getDecorationShapes() {
        return shapeService.getAllDecorationShapes(containerBean);
    }

    @Override
    public String getSmcl(){
        return languageService.printCommands(containerBean, false);
    }

    @Override
    public boolean saveSmcl(String text){
        // Any exception from executing the text is logged with its stack trace and turned into
        // false. True means executeCommands returned without throwing.
        try {
            languageService.executeCommands(text, containerBean);
        }
        catch (Exception e){
            logger.error(ValueUtils.getStackTraceAsString(e));
            return false;
        }
        return true;
    }
}
