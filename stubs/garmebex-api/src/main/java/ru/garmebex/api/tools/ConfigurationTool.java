/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.tools;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IContainerManaged;
import ru.garmebex.api.dto.IExecutionContext;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.api.dto.ObjectArray;

/**
 * Tool through which a module reads its own configuration, keeps its variables and writes to the
 * processor log.
 */
public interface ConfigurationTool extends IConfiguration {

    Map<String, IValue> getAllSettings();

    Optional<IValue> getSetting(String key);

    Map<String, IValue> getAllVariables();

    Optional<IValue> getVariable(String key);

    /**
     * Creates or overwrites a variable; one overload for each value class.
     */
    void setVariable(String key, String value);

    void setVariable(String key, Byte value);

    void setVariable(String key, Short value);

    void setVariable(String key, Integer value);

    void setVariable(String key, Long value);

    void setVariable(String key, Float value);

    void setVariable(String key, Double value);

    void setVariable(String key, BigInteger value);

    void setVariable(String key, BigDecimal value);

    void setVariable(String key, byte[] value);

    void setVariable(String key, Boolean value);

    void setVariable(String key, ObjectArray value);

    /**
     * True once for each change of the variable since this module last read or wrote it.
     */
    boolean isVariableChanged(String key);

    void removeVariable(String key);

    /**
     * Home folder of the module definition.
     */
    FileTool getHomeFolder();

    /**
     * Work directory, created on demand, or null when the module has no storage.
     */
    String getWorkDirectory();

    int countExecutionContexts();

    /**
     * Execution context of this configuration at a position, or empty.
     */
    Optional<IExecutionContext> getExecutionContext(int id);

    /**
     * Owning container, after an access check.
     */
    IContainerManaged getContainer();

    void loggerTrace(String text);

    void loggerDebug(String text);

    void loggerInfo(String text);

    void loggerWarn(String text);

    void loggerError(String text);

    /**
     * Runtime information by key, such as "app", "shape", "decorationShapes", "threadId" or
     * "nickName"; empty for an unknown key.
     */
    Optional<IValue> getInfo(String key);
}
