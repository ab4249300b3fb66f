/* Stand-in for the maker's module ru.garmebex.api, written from this project's callers. */
package ru.garmebex.api.dto;

import java.util.List;

import ru.garmebex.api.enumeration.CommandType;

/**
 * Command sent to a module configuration.
 */
public interface ICommand {

    CommandType getType();

    /** Actions of the command, as a module reads them from getCommands */
    List<IAction> getActions();
}
