/*
 * Narrows IProcessAction so the command is an ICommandBean, and adds getDataList typed with
 * IProcessActionMessageBean.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.ActionType;

public interface IProcessActionBean extends IProcessAction {
  @Override
  ICommandBean getCommand();

  @Override
  ActionType getActionType();

  List<IProcessActionMessageBean> getDataList();

  @Override
  Date getVersion();

  @Override
  Date getCreated();
}
