/*
 * Exposes a command's configuration and position, plus the configuration, execution-context,
 * position and thread ids recorded for its parent.
 */
package ru.garmebex.processor.dto.command;

import ru.garmebex.api.dto.ICommand;
import ru.garmebex.processor.dto.cfg.IModuleConfiguration;

public interface ICommandPrivate extends ICommand {

  IModuleConfiguration getConfiguration();

  Long getPosition();

  Long getParentCfgId();

  Long getParentEcId();

  Long getParentPosition();

  Long getParentThreadId();
}
