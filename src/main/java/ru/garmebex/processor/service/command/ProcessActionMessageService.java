/*
 * Declares how messages are appended to a process action. The four buildAndAdd overloads differ
 * only in whether the message type defaults to DATA and whether the value type is given or derived
 * from the value.
 */
package ru.garmebex.processor.service.command;

import java.util.Date;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.command.IProcessActionBean;
import ru.garmebex.processor.dto.command.IProcessActionMessageBean;

/**
 * Messages of a process action. Each buildAndAdd builds one message with the next position of the
 * action and adds it to the action's data list. A null date means now.
 */
public interface ProcessActionMessageService {

    /**
     * The fully explicit form: both the message type and the value type are stored exactly as
     * passed.
     */
    IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, MessageType messageType, ValueType valueType, Object value, Date date);

    /**
     * A DATA message.
     */
    IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, ValueType valueType, Object value, Date date);

    /**
     * The value type is taken from the value.
     */
    IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, MessageType messageType, Object value, Date date);

    /**
     * A DATA message; the value type is taken from the value.
     */
    IProcessActionMessageBean buildAndAdd(IModuleConfigurationBean configuration, IProcessActionBean processAction, Object value, Date date);
}
