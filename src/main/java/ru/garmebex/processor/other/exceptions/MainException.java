/*
 * Base runtime exception holding a replaceable text that getMessage returns; subclasses overwrite
 * or reformat it.
 */
package ru.garmebex.processor.other.exceptions;

public class MainException extends RuntimeException {
    protected String strMessage;

    public MainException(String strMessage) {
        this(strMessage, null);
    }

    public MainException(String strMessage, Throwable e) {
        // Only the cause goes to super; the message text lives in strMessage.
        super(e);
        this.strMessage = strMessage;
    }

    @Override
    public String getMessage() {
        return this.strMessage;
    }
}
