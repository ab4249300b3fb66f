/*
 * Exception reporting missing arguments, optionally naming them in its message.
 */
package ru.garmebex.processor.other.exceptions;

import ru.garmebex.processor.other.utils.ArrayUtils;
import ru.garmebex.processor.other.utils.StringUtils;

public class ArgumentException extends MainException {
    public ArgumentException() {
        super("argument not set");
    }

    public ArgumentException(String... args) {
        // Null or empty args keep the singular "argument not set" text set here.
        this();
        if (ArrayUtils.isNotEmpty(args)) {
            this.strMessage = String.format("arguments not set: %s", StringUtils.join(args, ","));
        }
    }
}
