/*
 * Exception reporting refused access, optionally listing what was refused in its message.
 */
package ru.garmebex.processor.other.exceptions;

import ru.garmebex.processor.other.utils.ArrayUtils;
import ru.garmebex.processor.other.utils.StringUtils;

public class AccessDeniedException extends MainException {
    public AccessDeniedException() {
        super("access denied");
    }

    public AccessDeniedException(String... args) {
        // Null or empty args keep the plain "access denied" text set here.
        this();
        if (ArrayUtils.isNotEmpty(args)) {
            this.strMessage = String.format("access denied: %s", StringUtils.join(args, ","));
        }
    }
}
