/*
 * Classifies a command and its message lists: a command counts as working when it is not rejected
 * and some EXECUTE action has data messages with no error among them.
 */
package ru.garmebex.processor.other.utils;

import java.util.List;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.api.enumeration.ActionType;
import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.processor.dto.command.ICommandBean;

public class CommandUtils {
    public static boolean isWork(ICommandBean commandBean) {
        return commandBean != null && commandBean.getReject() == null &&
                commandBean.getProcessActions()
                        .stream()
                        .filter(a -> a.getActionType() == ActionType.EXECUTE)
                        .anyMatch(a -> isHasData(a.getMessages()));
    }

    public static boolean isError(List<IMessage> messages) {
        return messages.stream()
                .anyMatch(m -> MessageType.ACTION_ERROR.equals(m.getMessageType()) ||
                        MessageType.ERROR.equals(m.getMessageType()));

    }

    public static boolean isHasData(List<IMessage> messages) {
        // A single error message disqualifies the whole list even when DATA messages are present;
        // null or empty lists give false.
        return CollectionUtils.isNotEmpty(messages) && !isError(messages) &&
                messages.stream()
                        .anyMatch(m -> MessageType.DATA.equals(m.getMessageType()));
    }
}
