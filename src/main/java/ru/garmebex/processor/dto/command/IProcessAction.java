/*
 * Describes a process action through ICommandPrivate: its owning command, its position, its action
 * type and its messages, typed as IProcessActionMessage, with dates.
 */
package ru.garmebex.processor.dto.command;

import java.util.List;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.IDateGet;

public interface IProcessAction extends IAction, IDateGet {

  ICommandPrivate getCommand();

  Long getPosition();

  ActionType getActionType();

  List<IProcessActionMessage> getDataListI();
}
