package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.enumeration.LoggerType;
import ru.garmebex.processor.enumeration.TriggerType;

/**
 * Interface for <b>ExecutionContextService</b> that contains section for access execution contexts.
 *
 */
public interface ExecutionContextExtTools {

    /**
     * Three membership lists link the new context to other execution contexts, managed
     * configurations and next execution contexts. systemTriggerInterval and the other boxed arguments may be
     * null.
     */
    IExecutionContextBean create(IModuleConfigurationBean moduleCfg,
                                 String name,
                                 String type,
                                 List<IExecutionContextBean> memberOfExecutionContextList,
                                 List<IModuleConfigurationBean> memberOfManagedConfigurationList,
                                 List<IExecutionContextBean> memberOfNextExecutionContextList,
                                 Integer maxWorkInterval,
                                 TriggerType triggerType,
                                 Integer systemTriggerInterval,
                                 LoggerType loggerType,
                                 Boolean enable);

    /**
     * checkLists is a required primitive flag that comes with every update.
     */
    IExecutionContextBean update(IExecutionContextBean executionContext, boolean checkLists);

    IExecutionContextBean remove(IExecutionContextBean executionContext);

    List<IExecutionContextBean> getAll();

    Optional<IExecutionContextBean> findOne(Long id);

    List<IExecutionContextBean> find(IModuleConfigurationBean moduleConfigurationBean);

    List<IExecutionContextBean> findAllSystem();

    /**
     * Each *Simple lookup returns the contexts whose matching membership list holds the argument.
     */
    List<IExecutionContextBean> findByMemberOfManagedConfigurationListSimple(IModuleConfigurationBean moduleCfg);

    List<IExecutionContextBean> findByMemberOfExecutionContextListSimple(IExecutionContextBean executionContextBean);

    List<IExecutionContextBean> findByMemberOfNextExecutionContextListSimple(IExecutionContextBean executionContext);

    List<IExecutionContextBean> getCallers(IExecutionContextBean executionContextBean);
}
