/*
 * Represents one process action of a command: its position, action type, message list and dates.
 * The main constructor can append the new action to its command's action list. The copy
 * constructor and buildCopy do not, so they never change the command. Converting from an
 * IProcessAction rebuilds each message as a ProcessActionMessageBean that points back at the new
 * action. Equality uses the command together with the action's position.
 */
package ru.garmebex.processor.dto.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ActionType;

public class ProcessActionBean implements IProcessActionBean {
  private ICommandBean command;
  private Long position;
  private ActionType actionType;
  private List<IProcessActionMessageBean> dataList;
  private Date version;
  private Date created;

  public ProcessActionBean(ICommandBean command, Long position, ActionType actionType,
                           List<IProcessActionMessageBean> dataList, Date version,
                           Date created, boolean addToCommand) {
    this.command = command;
    if (addToCommand) {
      // The action is added before its other fields are set. The command must be non-null and its
      // list must accept add; CommandBean's constructor gives an ArrayList, but setProcessActions
      // can store any list.
      this.command.getProcessActions().add(this);
    }
    this.position = position;
    this.actionType = actionType != null ? actionType : ActionType.EXECUTE;
    // The message list is copied, so the caller's list stays independent, but the message objects
    // are shared.
    this.dataList = dataList != null ? new ArrayList<>(dataList) : new ArrayList<>();
    this.version = version != null ? version : new Date();
    this.created = created != null ? created : new Date();
  }

  public ProcessActionBean(ICommandBean command, Long position, ActionType actionType,
                           List<IProcessActionMessageBean> dataList, Date version, Date created) {
    // This form always appends the action to its command.
    this(command, position, actionType, dataList, version, created, true);
  }

  /**
   * The copy shares the command and the message objects, keeps its own list, and is not added to
   * the command.
   */
  public ProcessActionBean(IProcessActionBean processActionBean) {
    this(processActionBean.getCommand(), processActionBean.getPosition(), processActionBean.getActionType(),
        processActionBean.getDataList(), processActionBean.getVersion(), processActionBean.getCreated(),
        false);
  }

  public ProcessActionBean(ICommandBean command, IProcessAction processActionBean) {
    // The action is added to the given command with an empty list first. The list is then replaced
    // by wrappers of the source's messages, each built with this new action.
    this(command, processActionBean.getPosition(), processActionBean.getActionType(),
        null, processActionBean.getVersion(), processActionBean.getCreated());
    this.dataList = processActionBean.getDataListI().stream().map(m -> new ProcessActionMessageBean(this, m)).collect(Collectors.toList());
  }

  /**
   * Not added to the command. The given list is stored without copying, so it may be shared or
   * null.
   */
  public ProcessActionBean buildCopy(List<IProcessActionMessageBean> dataList) {
    ProcessActionBean processActionBean = new ProcessActionBean(getCommand(), getPosition(), getActionType(),
        null, getVersion(), getCreated(), false);
    processActionBean.dataList = dataList;
    return processActionBean;
  }

  @Override
  public ICommandBean getCommand() {
    return command;
  }

  @Override
  public Long getPosition() {
    return position;
  }

  @Override
  public ActionType getActionType() {
    return actionType;
  }

  public ActionType getType() {
    return actionType;
  }

  @Override
  public List<IProcessActionMessage> getDataListI() {
    // Returns the same list instance as getDataList through a raw cast, with no copy. getMessages
    // does the same.
    return (List) dataList;
  }

  @Override
  public List<IProcessActionMessageBean> getDataList() {
    return dataList;
  }

  @Override
  public List<IMessage> getMessages() {
    return (List) dataList;
  }

  @Override
  public Date getVersion() {
    return version;
  }

  @Override
  public Date getCreated() {
    return created;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ProcessActionBean that = (ProcessActionBean) o;
    // Equality depends on the command's own equals. With CommandBean, that means configuration id,
    // command position and action position.
    return Objects.equals(getCommand(), that.getCommand()) &&
        Objects.equals(getPosition(), that.getPosition());
  }

  @Override
  public int hashCode() {
    // Hashes the command and the position, matching equals.
    return Objects.hash(getCommand(), getPosition());
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("ProcessAction{");
    // The configuration, context and command parts are written only when the command and its
    // configuration exist, and the context part also needs a context.
    if (command != null) {
      if (command.getConfiguration() != null) {
        sb.append("cfg=").append(command.getConfiguration().getId());
        if (command.getExecutionContext() != null) {
          sb.append(", ec=").append(command.getExecutionContext().getId());
        }
        sb.append(", command=").append(command.getPosition());
      }
    }
    sb.append(", action=").append(position);
    sb.append(", actionType=").append(actionType);
    sb.append(", version=").append(version);
    sb.append(", created=").append(created);
    sb.append('}');
    return sb.toString();
  }
}
