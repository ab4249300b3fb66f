/*
 * A message inside a process action, with its owning action, its position, message and value
 * views, and dates.
 */
package ru.garmebex.processor.dto.command;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.dto.IValue;
import ru.garmebex.processor.dto.IDateGet;

public interface IProcessActionMessage extends IMessage, IDateGet, IValue {
  IProcessAction getProcessAction();

  Long getPosition();
}
