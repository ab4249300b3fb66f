/*
 * Defines the mutable command contract that CommandBean implements. It joins the public command
 * view, dates, reject data and the parent ids from ICommandPrivate with the process actions,
 * timing, thread binding, dummy holder, stop markers, saved flag and the lastNext link.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.dto.ICommand;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IReject;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.executions.IExecutionThreadBean;

public interface ICommandBean extends ICommand, IDateGet, IReject, ICommandPrivate {

  @Override
  IModuleConfigurationBean getConfiguration();

  IExecutionContextBean getExecutionContext();

  /**
   * setParent derives the parent ids from a command, and setParentValues copies the parent ids
   * another command already holds.
   */
  void setParent(ICommandBean parent);

  void setParentValues(ICommandPrivate commandPrivate);

  List<IProcessActionBean> getProcessActions();

  void setProcessActions(List<IProcessActionBean> processActions);

  @Override
  Date getReject();

  @Override
  void setReject(Date reject);

  @Override
  String getRejectText();

  @Override
  void setRejectText(String rejectText);

  Integer getMaxWorkInterval();

  void setMaxWorkInterval(Integer maxWorkInterval);

  @Override
  Date getVersion();

  @Override
  Date getCreated();

  Date getRealTimeCreated();

  /**
   * Takes no argument: in CommandBean it stamps the current time on the first call only.
   */
  void setStartProcessed();

  void setRealTimeCreated(Date realTimeCreated);

  Date getStartProcessed();

  IExecutionThreadBean getExecutionThread();

  void setExecutionThread(IExecutionThreadBean executionThread);

  Long getThreadId();

  DummyCommandHolder getDummyCommandHolder();

  /**
   * In CommandBean, empty values leave the command unchanged, and a missing parent is replaced by
   * a dummy copy of the command itself.
   */
  void setAsDummy(IModuleConfigurationBean moduleConfigurationForDummy, ICommandBean commandParentForDummy,
                  ActionType actionType, List<Object> values);

  void clearDummy();

  /**
   * When forceClean is true it also detaches the execution thread but keeps the thread id.
   */
  void stopCommand(boolean forceClean);

  Long getNeedStop();

  /**
   * Unlike getNeedStop, in CommandBean this also reports true when there is no execution thread or
   * the thread is stopping.
   */
  boolean isNeedStop();

  void setNeedStop(Long needStop);

  void needStop();

  Boolean getSaved();

  void setSaved(Boolean saved);

  ICommandBean getLastNext();

  /**
   * In CommandBean, replacing the link first clears the links along the old target's chain.
   */
  void setLastNext(ICommandBean lastNext);
}
