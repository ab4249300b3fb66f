/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.module;

import ru.garmebex.api.tools.ConfigurationTool;
import ru.garmebex.api.tools.execution.ExecutionContextTool;

/**
 * Entry point of a module. The processor calls start once, then process for each EXECUTE and
 * update for each UPDATE, and stop at the end. A failure is thrown as an unchecked exception.
 */
public interface Module {

    void start(ConfigurationTool configurationTool);

    void process(ConfigurationTool configurationTool, ExecutionContextTool executionContextTool);

    void update(ConfigurationTool configurationTool);

    void stop(ConfigurationTool configurationTool);
}
