/*
 * Creates the process actions of a command, numbering each one after the command's current last
 * action. It answers whether an action is in error by handing the action's messages to
 * CommandUtils.
 */
package ru.garmebex.processor.service.command;

import java.util.List;

import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.ProcessActionBean;
import ru.garmebex.processor.other.utils.CommandUtils;
import ru.garmebex.processor.other.utils.LoggerObj;

/**
 * Builds process actions. Positions start at 1 and follow the last action of the command.
 */
public class ProcessActionServiceImpl implements ProcessActionService {
    private final LoggerObj logger = new LoggerObj(this.getClass()); //logger

    private final ProcessActionMessageService processActionMessageService; //process action message service

    public ProcessActionServiceImpl(ProcessActionMessageService processActionMessageService) {
        this.processActionMessageService = processActionMessageService;
    }

    @Override
    public IProcessActionBean buildAndAdd(ICommandBean command, ActionType actionType) {
        logger.debug("start buildAndAdd");

        // The lock is taken on this exact list object, so every builder working on the same
        // command serializes on it.
        List<IProcessActionBean> processActions = command.getProcessActions();
        IProcessActionBean result;
        // The command's list is a plain ArrayList, so the position is taken and the action is added
        // under the list's own lock; actions built at the same time get different positions. The
        // action's constructor adds it to the list.
        synchronized (processActions) {
            // An empty list gives position 1. Otherwise the new position is the last action's
            // position plus one; for example, a last action at 3 gives 4.
            long position = processActions.isEmpty() ? 1L : processActions.get(processActions.size() - 1).getPosition() + 1;
            result = new ProcessActionBean(command, position, actionType, null, null, null);
        }

        logger.debug("stop buildAndAdd");

        // The action is already in the command's list when it is returned, so a caller adding it
        // again would create a duplicate entry.
        return result;
    }

    @Override
    public boolean isError(IModuleConfigurationBean configuration, IProcessActionBean processAction) {
        // The error check rests entirely on the action's messages.
        return CommandUtils.isError(processAction.getMessages());
    }
}
