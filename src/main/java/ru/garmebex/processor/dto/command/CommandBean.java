/*
 * Holds the mutable state of one command: its configuration and position, which alone decide
 * equality and hash, and its parent, stored as four ids rather than a reference. It also holds its
 * own list of process actions, reject data, timing dates, the execution thread and the stop
 * markers. Constructors fill defaults for missing type, dates, interval and saved flag. setAsDummy
 * attaches a DummyCommandHolder and, when no parent is given, makes a dummy copy of this command
 * its parent. stopCommand drops the holder, stamps realTimeCreated, optionally detaches the
 * thread, and records the first stop time. isNeedStop reads that time and the thread's own stop
 * state.
 */
package ru.garmebex.processor.dto.command;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.CommandType;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;
import ru.garmebex.processor.other.utils.CollectionUtils;

public class CommandBean implements ICommandBean {

  private IModuleConfigurationBean configuration;
  private Long position;
  private CommandType type;
  private IExecutionContextBean executionContext;
  /**
   * Parent identity is kept as plain ids. setParent derives them from a parent command, and
   * setParentValues copies them from another command.
   */
  private Long parentCfgId;
  private Long parentEcId;
  private Long parentPosition;
  private Long parentThreadId;
  private List<IProcessActionBean> processActions;
  private Date reject;
  private String rejectText;
  private Integer maxWorkInterval;
  private Date version;
  private Date created;
  private Date realTimeCreated;
  private Date startProcessed;
  private IExecutionThreadBean executionThread;
  private Long threadId;
  private DummyCommandHolder dummyCommandHolder;
  /**
   * Epoch milliseconds of the first stop request, or null while not stopped. The field is
   * volatile, so a stop set on one thread is visible to others.
   */
  private volatile Long needStop;
  private Boolean saved;
  /**
   * Link to another command, cleared along its chain whenever it is replaced; see setLastNext.
   */
  private volatile ICommandBean lastNext;

  public CommandBean(IModuleConfigurationBean configuration, Long position, CommandType type,
                     IExecutionContextBean executionContext, ICommandBean parent, List<IProcessActionBean> processActions,
                     Date reject, String rejectText, Integer maxWorkInterval, Date version, Date created,
                     Date realTimeCreated, IExecutionThreadBean executionThread, DummyCommandHolder dummyCommandHolder, Boolean saved) {
    this.configuration = configuration;
    this.position = position;
    // A missing type defaults to EXECUTE.
    this.type = type != null ? type : CommandType.EXECUTE;
    this.executionContext = executionContext;
    setParent(parent);
    // The actions are copied into a new list, so later changes to the caller's list do not reach
    // this command. The action objects themselves are shared.
    this.processActions = processActions != null ? new ArrayList<>(processActions) : new ArrayList<>();
    this.reject = reject;
    this.rejectText = rejectText;
    // With no interval given, the context's interval is used. With no context, or a context
    // without an interval, it is -1.
    this.maxWorkInterval = maxWorkInterval != null ? maxWorkInterval :
        executionContext != null && executionContext.getMaxWorkInterval() != null ? executionContext.getMaxWorkInterval() : -1;
    // Missing version and creation dates default to the time of construction.
    this.version = version != null ? version : new Date();
    this.created = created != null ? created : new Date();
    this.realTimeCreated = realTimeCreated;
    this.executionThread = executionThread;
    // The thread id is captured once here and survives a later setExecutionThread(null).
    this.threadId = executionThread != null ? executionThread.getId() : null;
    this.dummyCommandHolder = dummyCommandHolder;
    this.needStop = null;
    // A missing saved flag means false.
    this.saved = saved != null ? saved : false;
    this.startProcessed = null;
    this.lastNext = null;
  }

  /**
   * With isDummy true, the copy takes the source as its parent, so its parent ids point at the
   * source. It has an empty action list, no realTimeCreated, saved false and no stop mark. With
   * isDummy false, it is a full copy: the actions go into a new list, the stop mark is kept, and
   * the parent ids are copied from the source after the constructor cleared them through
   * setParent(null). In both cases the copy has no dummy holder and no lastNext.
   */
  public CommandBean(ICommandBean commandBean, boolean isDummy) {
    this(commandBean.getConfiguration(), commandBean.getPosition(), commandBean.getType(),
        commandBean.getExecutionContext(), isDummy ? commandBean : null, !isDummy ? commandBean.getProcessActions() : null,
        commandBean.getReject(), commandBean.getRejectText(), commandBean.getMaxWorkInterval(),
        commandBean.getVersion(), commandBean.getCreated(), !isDummy ? commandBean.getRealTimeCreated() : null,
        commandBean.getExecutionThread(), null, !isDummy ? commandBean.getSaved() : null);
    if (!isDummy) {
      this.needStop = commandBean.getNeedStop();
      setParentValues(commandBean);
    }
  }

  @Override
  public IModuleConfigurationBean getConfiguration() {
    return configuration;
  }

  @Override
  public Long getPosition() {
    return position;
  }

  @Override
  public CommandType getType() {
    return type;
  }

  @Override
  public IExecutionContextBean getExecutionContext() {
    return executionContext;
  }

  @Override
  public void setParent(ICommandBean parent) {
    // A null parent clears all four ids. A parent without a configuration or context leaves just
    // that id null.
    this.parentCfgId = parent != null && parent.getConfiguration() != null ? parent.getConfiguration().getId() : null;
    this.parentEcId = parent != null && parent.getExecutionContext() != null ? parent.getExecutionContext().getId() : null;
    this.parentPosition = parent != null ? parent.getPosition() : null;
    this.parentThreadId = parent != null ? parent.getThreadId() : null;
  }

  @Override
  public void setParentValues(ICommandPrivate commandPrivate) {
    this.parentCfgId = commandPrivate.getParentCfgId();
    this.parentEcId = commandPrivate.getParentEcId();
    this.parentPosition = commandPrivate.getParentPosition();
    this.parentThreadId = commandPrivate.getParentThreadId();
  }

  @Override
  public Long getParentCfgId() {
    return parentCfgId;
  }

  @Override
  public Long getParentEcId() {
    return parentEcId;
  }

  @Override
  public Long getParentPosition() {
    return parentPosition;
  }

  @Override
  public Long getParentThreadId() {
    return parentThreadId;
  }

  @Override
  public List<IProcessActionBean> getProcessActions() {
    return processActions;
  }

  @Override
  public void setProcessActions(List<IProcessActionBean> processActions) {
    // The given list is stored as is, unlike in the constructor, so the caller and this command
    // share it.
    this.processActions = processActions;
  }

  public List<IAction> getActions() {
    // Each call returns a new list holding the same action objects, so adding to it does not
    // change processActions.
    return new ArrayList<>(this.processActions);
  }

  @Override
  public Date getReject() {
    return reject;
  }

  @Override
  public void setReject(Date reject) {
    this.reject = reject;
  }

  @Override
  public String getRejectText() {
    return rejectText;
  }

  @Override
  public void setRejectText(String rejectMessage) {
    this.rejectText = rejectMessage;
  }

  @Override
  public Integer getMaxWorkInterval() {
    return maxWorkInterval;
  }

  @Override
  public void setMaxWorkInterval(Integer maxWorkInterval) {
    this.maxWorkInterval = maxWorkInterval;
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
  public Date getRealTimeCreated() {
    return realTimeCreated;
  }

  @Override
  public Date getStartProcessed() {
    return startProcessed;
  }

  @Override
  public void setStartProcessed() {
    // Only the first call records a time; later calls keep it.
    if (startProcessed == null) {
      startProcessed = new Date();
    }
  }

  @Override
  public void setRealTimeCreated(Date realTimeCreated) {
    this.realTimeCreated = realTimeCreated;
  }

  @Override
  public IExecutionThreadBean getExecutionThread() {
    return executionThread;
  }

  @Override
  public void setExecutionThread(IExecutionThreadBean executionThread) {
    this.executionThread = executionThread;
    // The thread id is set only while it is still null. For example, a command created with thread
    // 5 keeps threadId 5 after setExecutionThread(thread 7) or after setExecutionThread(null).
    if (threadId == null && executionThread != null) {
      threadId = executionThread.getId();
    }
  }

  @Override
  public Long getThreadId() {
    return threadId;
  }

  @Override
  public DummyCommandHolder getDummyCommandHolder() {
    return dummyCommandHolder;
  }

  @Override
  public void setAsDummy(IModuleConfigurationBean moduleConfigurationForDummy, ICommandBean commandParentForDummy, ActionType actionType, List<Object> values) {
    // When values is empty nothing changes, and an existing holder stays in place.
    if (CollectionUtils.isEmpty(values)) {
      return;
    }
    if (moduleConfigurationForDummy == null) {
      // The configuration falls back to the parent's, then to this command's own. It is resolved
      // before a parent is created below, so with no parent given this command's configuration is
      // used.
      moduleConfigurationForDummy = commandParentForDummy != null ? commandParentForDummy.getConfiguration() : getConfiguration();
    }
    if (commandParentForDummy == null) {
      // The dummy copy carries this command's configuration, context, position and thread id.
      // Re-parenting to it therefore sets this command's parent ids to its own ids: configuration
      // id 10, position 3 and thread 5 become parentCfgId 10, parentPosition 3 and parentThreadId
      // 5.
      commandParentForDummy = new CommandBean(this, true);
      setParent(commandParentForDummy);
    }
    this.dummyCommandHolder = new DummyCommandHolder(moduleConfigurationForDummy, commandParentForDummy, actionType, values);
  }

  @Override
  public void clearDummy() {
    this.dummyCommandHolder = null;
  }

  @Override
  public void stopCommand(boolean forceClean) {
    // The steps run in this order: drop the dummy holder, make sure realTimeCreated is set,
    // optionally detach, then mark the stop.
    clearDummy();
    if (getRealTimeCreated() == null) {
      setRealTimeCreated(new Date());
    }
    if (forceClean) {
      // Objects.equals treats two null ids as equal, so a command with neither a thread id nor a
      // parent thread id also drops lastNext.
      if (Objects.equals(this.parentThreadId, this.threadId)) {
        this.lastNext = null;
      }
      // Detaching makes isNeedStop true even before needStop is set, while threadId keeps its
      // value.
      setExecutionThread(null);
    }
    needStop();
  }

  @Override
  public Long getNeedStop() {
    return needStop;
  }

  @Override
  public boolean isNeedStop() {
    // The command counts as stopped if it has its own stop mark, has no thread at all, or its
    // thread has a stop mark.
    return needStop != null || executionThread == null || executionThread.getNeedStop() != null;
  }

  @Override
  public void setNeedStop(Long needStop) {
    this.needStop = needStop;
  }

  @Override
  public void needStop() {
    // The first stop time is kept; only setNeedStop can overwrite or clear it.
    if (needStop == null) {
      setNeedStop(System.currentTimeMillis());
    }
  }

  @Override
  public Boolean getSaved() {
    return saved;
  }

  @Override
  public void setSaved(Boolean saved) {
    this.saved = saved;
  }

  @Override
  public ICommandBean getLastNext() {
    return lastNext;
  }

  @Override
  public void setLastNext(ICommandBean lastNext) {
    // Before the link is replaced, the old target's own link is cleared. That call repeats on the
    // next target in turn, so a chain A to B to C is cut at every step when A is relinked.
    if (this.lastNext != null) {
      this.lastNext.setLastNext(null);
    }
    this.lastNext = lastNext;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    CommandBean command = (CommandBean) o;
    // Only the configuration id and the position are compared, and both commands must have a
    // non-null configuration or a NullPointerException follows. Two commands with configuration 10
    // and position 3 are equal whatever their state.
    return
        Objects.equals(getConfiguration().getId(), command.getConfiguration().getId()) &&
            Objects.equals(getPosition(), command.getPosition());
  }

  @Override
  public int hashCode() {
    // Hashes the same two values as equals, so equal commands land in the same bucket.
    return Objects.hash(getConfiguration().getId(), getPosition());
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder("Command{");
    // Needs a non-null configuration, since its name is read directly.
    sb.append(", configuration=").append(getConfiguration().getName());
    sb.append(", position=").append(position);
    sb.append(", type=").append(type);
    sb.append(", reject=").append(reject);
    sb.append(", rejectText='").append(rejectText).append('\'');
    sb.append(", version=").append(version);
    sb.append(", created=").append(created);
    sb.append('}');
    return sb.toString();
  }
}
