/*
 * Get and set pair for a stop date, with no mixin parents.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IStop {
    Date getStop();
    void setStop(Date stop);
}
