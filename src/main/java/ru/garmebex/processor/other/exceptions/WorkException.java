/*
 * Runtime exception for processing failures, optionally tagged with a configuration id that
 * getMessage prefixes, followed by a space. The IMessage constructor renders the message value as
 * text according to its type and reads the id through the process action's command configuration.
 */
package ru.garmebex.processor.other.exceptions;

import java.util.Arrays;

import ru.garmebex.api.dto.IMessage;
import ru.garmebex.processor.dto.command.IProcessActionMessage;

public class WorkException extends MainException {
    /**
     * Null from the text-only constructors, which leaves the message unprefixed.
     */
    protected Long cfgId;

    public WorkException(String strMessage) {
        super(strMessage);
    }

    public WorkException(String strMessage, Throwable e) {
        super(strMessage, e);
    }

    public WorkException(Long cfgId, String strMessage) {
        this(cfgId, strMessage, null);
    }

    public WorkException(Long cfgId, String strMessage, Throwable e) {
        super(strMessage, e);
        this.cfgId = cfgId;
    }

    public WorkException(IMessage data) {
        super(null);
        String str = null;
        try {
            switch (data.getType()) {
                case STRING:
                    str = (String)data.getValue();
                    break;
                case BYTES:
                    // Byte arrays render element by element, e.g. [1, 2].
                    str = Arrays.toString((byte[])data.getValue());
                    break;
                case BYTE:
                case SHORT:
                case INTEGER:
                case LONG:
                case FLOAT:
                case DOUBLE:
                case BIG_DECIMAL:
                case BIG_INTEGER:
                    str = data.getValue().toString();
                    break;
                case OBJECT_ARRAY:
                    str = data.getValue().toString();
                    break;
                case BOOLEAN:
                    str = data.getValue().toString();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }
        // Reached for unhandled types, null values or any exception swallowed above; the message's
        // own toString is then used.
        if (str == null) {
            str = data.toString();
        }
        this.strMessage = str;
        // Requires data to also be an IProcessActionMessage whose action, command and
        // configuration are all present.
        this.cfgId = ((IProcessActionMessage)data).getProcessAction().getCommand().getConfiguration().getId();
    }

    @Override
    public String getMessage() {
        return (cfgId != null ? cfgId + " " : "") + strMessage;
    }
}
