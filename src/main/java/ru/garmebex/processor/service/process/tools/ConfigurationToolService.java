/*
 * Contract for the configuration tool used while one command runs. init supplies the execution
 * context tool, process, command, work directory and module definition, and update and clean are
 * further lifecycle hooks.
 */
package ru.garmebex.processor.service.process.tools;

import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.executions.IProcessBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;

public interface ConfigurationToolService extends ConfigurationTool {

    void init(ExecutionContextToolService executionContextTool, IProcessBean process, ICommandBean command, String workDirectory, IModuleDefinitionBean moduleDefinition);

    void update();

    void clean();

}
