/*
 * Pairs a process action bean with its own list of messages and exposes both through
 * IActionPrivate, with the action type read straight from the bean.
 */
package ru.garmebex.processor.service.process.tools;

import java.util.ArrayList;
import java.util.List;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.module.IActionPrivate;

public class Action implements IActionPrivate {

    private final IProcessActionBean processAction;

    private final List<IMessage> messages;

    public Action(IProcessActionBean processAction, List<IProcessActionMessageBean> messages) {
        this.processAction = processAction;
        // The incoming list is copied into a new ArrayList, so later changes to the caller's list
        // do not reach this action. getMessages returns this copy itself, so edits made through it
        // are kept here.
        this.messages = new ArrayList<>(messages);
    }

    public Action(IProcessActionBean processAction) {
        // Builds the messages from the action's own data list, so a null processAction fails here
        // with NullPointerException.
        this(processAction, new ArrayList<>(processAction.getDataList()));
    }

    @Override
    public IProcessActionBean getProcessAction() {
        return processAction;
    }

    @Override
    public List<IMessage> getMessages() {
        return messages;
    }

    public ActionType getType() {
        return processAction.getActionType();
    }

}
