/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.Date;

import ru.garmebex.api.enumeration.MessageType;
import ru.garmebex.api.enumeration.ValueType;

/**
 * One message of a process action: its kind, a typed value and a date.
 */
public interface IMessage {

    MessageType getMessageType();

    ValueType getType();

    Object getValue();

    Date getDate();
}
