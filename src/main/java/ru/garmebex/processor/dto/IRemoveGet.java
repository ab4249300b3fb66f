/*
 * Read access to the removal date used to mark records as removed.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IRemoveGet {
    Date getRemove();
}
