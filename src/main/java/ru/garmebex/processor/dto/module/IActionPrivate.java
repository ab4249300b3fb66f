/*
 * Extends the API action type with access to a processor-side IProcessAction.
 */
package ru.garmebex.processor.dto.module;

import ru.garmebex.api.dto.IAction;
import ru.garmebex.processor.dto.command.IProcessAction;

public interface IActionPrivate extends IAction{
    IProcessAction getProcessAction();
}
