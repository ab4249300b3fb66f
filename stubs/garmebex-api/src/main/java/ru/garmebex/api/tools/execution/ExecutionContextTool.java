/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.tools.execution;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.dto.ICommand;
import ru.garmebex.api.dto.IConfiguration;
import ru.garmebex.api.dto.IExecutionContextManaged;
import ru.garmebex.api.dto.ISource;
import ru.garmebex.api.dto.ObjectArray;

/**
 * Tool of the running execution context: its description, the messages the module writes, the
 * input sources it reads, and access to the control tools.
 */
public interface ExecutionContextTool {

    IConfiguration getConfiguration();

    String getName();

    String getType();

    int getMaxWorkInterval();

    boolean isEnable();

    boolean isActive();

    /**
     * Adds a DATA message of the matching ValueType; one overload for each value class.
     */
    void addMessage(String value);

    void addMessage(Byte value);

    void addMessage(Short value);

    void addMessage(Integer value);

    void addMessage(Long value);

    void addMessage(Float value);

    void addMessage(Double value);

    void addMessage(BigInteger value);

    void addMessage(BigDecimal value);

    void addMessage(byte[] value);

    void addMessage(Boolean value);

    void addMessage(ObjectArray value);

    /**
     * One DATA message for each value, all with one date.
     */
    void addMessage(List<Object> values);

    /**
     * Adds an ERROR message of the matching ValueType; one overload for each value class.
     */
    void addError(String value);

    void addError(Byte value);

    void addError(Short value);

    void addError(Integer value);

    void addError(Long value);

    void addError(Float value);

    void addError(Double value);

    void addError(BigInteger value);

    void addError(BigDecimal value);

    void addError(byte[] value);

    void addError(Boolean value);

    void addError(ObjectArray value);

    void addError(List<Object> values);

    /**
     * Adds a LOG message.
     */
    void addLog(String value);

    /**
     * Number of input sources.
     */
    int countSource();

    Optional<ISource> getSource(int id);

    /**
     * Number of commands of the source at position sourceId.
     */
    int countCommands(int sourceId);

    int countCommands(IExecutionContextManaged executionContext);

    /**
     * EXECUTE actions of the error-free commands of a source, holding the DATA messages that pass
     * its filters.
     */
    List<IAction> getMessages(int sourceId);

    List<IAction> getMessages(int sourceId, int fromIndex, int toIndex);

    /**
     * Commands of a source, their DATA messages filtered by the source's filters.
     */
    List<ICommand> getCommands(int sourceId);

    List<ICommand> getCommands(int sourceId, int fromIndex, int toIndex);

    List<ICommand> getCommands(IExecutionContextManaged executionContext, int fromIndex, int toIndex);

    boolean isError(IAction action);

    /**
     * True when a stop of the running command was requested.
     */
    boolean isNeedStop();

    Long getThreadId();

    String getNickName();

    /**
     * Editable view of the running execution context.
     */
    IExecutionContextManaged getExecutionContext();

    ConfigurationControlTool getConfigurationControlTool();

    FlowControlTool getFlowControlTool();
}
