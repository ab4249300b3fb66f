/*
 * Contract for the execution context tool handed to running code, joining the public execution
 * context, configuration control and flow control tools with processor-side hooks. init binds it
 * to a process and command, update takes a process action, and clean is a lifecycle hook. It also
 * adds typed messages from text, long or int values, exposes the managed context and its bean,
 * runs code in the system environment, and checks access to containers and module configurations.
 */
package ru.garmebex.processor.service.process.tools;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.tools.execution.ConfigurationControlTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;
import ru.garmebex.api.tools.execution.FlowControlTool;
import ru.garmebex.processor.dto.IContainerBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.service.process.tools.cfg.ExecutionContextManaged;

public interface ExecutionContextToolService extends ExecutionContextTool, ConfigurationControlTool, FlowControlTool {
    void init(IProcessBean process, ICommandBean command);

    void update(IProcessActionBean processAction);

    void clean();

    void add(MessageType messageType, String text);

    void add(MessageType messageType, long value);

    void add(MessageType messageType, int value);

    ExecutionContextManaged getExecutionContext();

    void executeInSystemEnvironment(Runnable runnable);

    IExecutionContextBean getExecutionContextBean();

    void checkAccess(IContainerBean container);

    void checkAccess(IModuleConfigurationBean moduleConfiguration);
}
