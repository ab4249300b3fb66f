/*
 * Appends messages to a process action's data list, numbering each one after the current last
 * message, and can echo error messages to the log. The three shorter overloads all funnel into the
 * six-argument buildAndAdd. They fill in DATA as the message type, and they ask ValueUtils for the
 * value type when none is given. Numbering and logging therefore happen in one place.
 */
package ru.garmebex.processor.service.command;

import java.util.Date;
import java.util.List;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.ICommandBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;
import ru.garmebex.processor.dto.command.ProcessActionMessageBean;
import ru.garmebex.processor.other.exceptions.WorkException;
import ru.garmebex.processor.other.utils.LoggerUtils;
import ru.garmebex.processor.other.utils.ValueUtils;

/**
 * Builds process action messages. Positions start at 1 and follow the last message of the action.
 * With logErrorPrint set, ERROR and ACTION_ERROR messages are also written to the log.
 */
public class ProcessActionMessageServiceImpl implements ProcessActionMessageService {

    /**
     * A null value disables error logging just as false does, because only Boolean.TRUE passes the
     * check below.
     */
    private final Boolean logErrorPrint; //print errors to the log

    public ProcessActionMessageServiceImpl(Boolean logErrorPrint) {
        this.logErrorPrint = logErrorPrint;
    }

    @Override
    public IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, MessageType messageType, ValueType valueType, Object value, Date date) {
        List<IProcessActionMessageBean> dataList = processAction.getDataList();
        IProcessActionMessageBean result;
        // The action's list is a plain ArrayList and several threads may add to one action, so the
        // position is taken and the message is added under the list's own lock.
        synchronized (dataList) {
            // Numbering follows the last element's position, not the list size. An empty list
            // gives 1, and a list whose last message is at position 7 gives 8, even if earlier
            // positions have gaps.
            long position = dataList.isEmpty() ? 1L : dataList.get(dataList.size() - 1).getPosition() + 1;
            result = new ProcessActionMessageBean(processAction, position, messageType, valueType, value, date, null);
            dataList.add(result);
        }

        // Written at warn whatever the configured logger level; the text is the configuration id
        // followed by the message value.
        if ((MessageType.ERROR.equals(result.getMessageType()) || MessageType.ACTION_ERROR.equals(result.getMessageType()))
                && Boolean.TRUE.equals(logErrorPrint)) {
            // The command supplies its execution thread and execution context, which are handed to
            // the logger together with the configuration.
            ICommandBean command = processAction.getCommand();
            LoggerUtils.loggerWarnForce(command.getExecutionThread(), configuration, command.getExecutionContext(),
                    new WorkException(result).getMessage());
        }

        // The returned message is the same instance that was just added to the action's list.
        return result;
    }

    @Override
    public IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, ValueType valueType, Object value, Date date) {
        return buildAndAdd(configuration, processAction, MessageType.DATA, valueType, value, date);
    }

    @Override
    public IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, MessageType messageType, Object value, Date date) {
        // Only the value type is derived here; the message type is kept as the caller passed it.
        return buildAndAdd(configuration, processAction, messageType, ValueUtils.getValueType(value), value, date);
    }

    @Override
    public IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, Object value, Date date) {
        return buildAndAdd(configuration, processAction, MessageType.DATA, ValueUtils.getValueType(value), value, date);
    }
}
