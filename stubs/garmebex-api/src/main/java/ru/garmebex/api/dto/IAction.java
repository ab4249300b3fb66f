/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.List;

import ru.garmebex.api.enumeration.ActionType;

/**
 * One process action (START, EXECUTE, UPDATE or STOP step) with its messages.
 */
public interface IAction {

    ActionType getType();

    /**
     * Messages of the action in position order.
     */
    List<IMessage> getMessages();
}
