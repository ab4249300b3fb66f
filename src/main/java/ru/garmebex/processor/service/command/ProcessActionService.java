package ru.garmebex.processor.service.command;

import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;

/**
 * Process actions of a command: one action per step of a module run.
 */
public interface ProcessActionService {

    /**
     * Builds a new action of the given type and adds it to the command's action list with the next
     * position of that command. The action starts without messages.
     */
    IProcessActionBean buildAndAdd(ICommandBean command, ActionType actionType);

    /**
     * True when the action carries an ERROR or ACTION_ERROR message.
     */
    boolean isError(IModuleConfigurationBean configuration, IProcessActionBean processAction);
}
