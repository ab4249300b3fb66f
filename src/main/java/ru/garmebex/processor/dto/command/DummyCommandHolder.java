/*
 * Holds the input for dummy commands: a configuration, a parent command, an action type and raw
 * values. getCommands turns the raw values into commands with a caller-supplied converter on the
 * first call, then drops the raw values and keeps the result. The single-command constructor skips
 * that step by starting with a ready one-element list.
 */
package ru.garmebex.processor.dto.command;

import java.util.List;
import java.util.function.Function;

import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

public class DummyCommandHolder {
  private IModuleConfigurationBean moduleConfiguration;
  private ICommandBean commandParentForDummy;
  private ActionType actionType;
  private List<Object> rawValues;
  private List<ICommandBean> commands;

  public DummyCommandHolder(IModuleConfigurationBean moduleConfigurationForDummy, ICommandBean commandParentForDummy,
                            ActionType actionType, List<Object> rawValues) {
    this.moduleConfiguration = moduleConfigurationForDummy;
    this.commandParentForDummy = commandParentForDummy;
    // A missing action type defaults to EXECUTE.
    this.actionType = actionType != null ? actionType : ActionType.EXECUTE;
    this.rawValues = rawValues;
    this.commands = null;
  }

  public DummyCommandHolder(ICommandBean command) {
    this(command.getConfiguration(), command, null, null);
    // The list is immutable, and since rawValues is null the converter is never called for this
    // holder.
    this.commands = List.of(command);
  }

  public IModuleConfigurationBean getModuleConfiguration() {
    return moduleConfiguration;
  }

  public IExecutionContextBean getExecutionContext() {
    // The execution context always comes from the parent, and is null without one.
    return commandParentForDummy != null ? commandParentForDummy.getExecutionContext() : null;
  }

  public ICommandBean getCommandParentForDummy() {
    return commandParentForDummy;
  }

  public ActionType getActionType() {
    return actionType;
  }

  public List<Object> getRawValues() {
    return rawValues;
  }

  public List<ICommandBean> getCommands(Function<DummyCommandHolder, List<ICommandBean>> converter) {
    // Conversion runs at most once, because rawValues is cleared afterwards. If the converter
    // returns null, later calls also return null and do not retry.
    if (this.commands == null && rawValues != null) {
      this.commands = converter.apply(this);
      this.rawValues = null;
    }
    return commands;
  }
}
