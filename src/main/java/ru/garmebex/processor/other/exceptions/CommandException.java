/*
 * Command-level exception whose message always carries a "command: " prefix.
 */
package ru.garmebex.processor.other.exceptions;

/**
 * Исключение на уровне команды.
 */
public class CommandException extends MainException {
    public CommandException(String strMessage) {
        super(strMessage);
    }

    public CommandException(String strMessage, Throwable e) {
        super(strMessage, e);
    }

    @Override
    public String getMessage() {
        // A null stored text yields just "command: " rather than "command: null".
        return String.format("command: %s", this.strMessage != null ? this.strMessage : "");
    }
}
