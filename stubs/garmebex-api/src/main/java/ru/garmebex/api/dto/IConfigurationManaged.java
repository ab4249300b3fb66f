/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;
import java.util.Optional;

/**
 * Editable view of a module configuration. Execution contexts are addressed by position.
 */
public interface IConfigurationManaged extends IConfiguration {

    void setName(String name);

    Map<String, IValue> getAllSettings();

    Optional<IValue> getSetting(String key);

    /**
     * One overload for each value class.
     */
    void setSetting(String key, String value);

    void setSetting(String key, Byte value);

    void setSetting(String key, Short value);

    void setSetting(String key, Integer value);

    void setSetting(String key, Long value);

    void setSetting(String key, Float value);

    void setSetting(String key, Double value);

    void setSetting(String key, BigInteger value);

    void setSetting(String key, BigDecimal value);

    void setSetting(String key, byte[] value);

    void setSetting(String key, Boolean value);

    void setSetting(String key, ObjectArray value);

    /**
     * Empty when the module does not use variables.
     */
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
     * A missing key is a no-op.
     */
    void removeVariable(String key);

    /**
     * At least 1.
     */
    void setBufferSize(long bufferSize);

    /**
     * At least 1.
     */
    void setThreadBufferSize(long threadBufferSize);

    void setEnable(boolean enable);

    int countExecutionContexts();

    /**
     * Context at a position, or empty when out of range.
     */
    Optional<IExecutionContextManaged> getExecutionContext(int id);

    IExecutionContextManaged createExecutionContext(String name, String type, int maxWorkInterval);

    IExecutionContextManaged updateExecutionContext(int id, String name, String type, int maxWorkInterval);

    void removeExecutionContext(int id);

    /**
     * Owning container, after an access check.
     */
    IContainerManaged getContainer();

    /**
     * Work directory, or null when the module has no storage.
     */
    String getWorkDirectory();
}
