/*
 * Write side of IRemoveGet: sets or clears the removal date.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IRemove extends IRemoveGet {
    void setRemove( Date remove );
}
