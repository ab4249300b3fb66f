/*
 * Narrows IProcessActionMessage, restating its position and date accessors.
 */
package ru.garmebex.processor.dto.command;

import java.util.Date;

public interface IProcessActionMessageBean extends IProcessActionMessage {
  @Override
  Long getPosition();

  @Override
  Date getVersion();

  @Override
  Date getCreated();
}
