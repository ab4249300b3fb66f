/*
 * Lookup-failure exception whose message is prefixed with "not find: ".
 */
package ru.garmebex.processor.other.exceptions;

public class NotFindException extends MainException {
    public NotFindException(String strMessage) {
        super(strMessage);
    }

    public NotFindException(String strMessage, Throwable e) {
        super(strMessage, e);
    }

    @Override
    public String getMessage() {
        // A null text gives "not find: " with nothing after it.
        return String.format("not find: %s", this.strMessage != null ? this.strMessage : "");
    }
}
