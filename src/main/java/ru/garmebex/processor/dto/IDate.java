/*
 * Write side of IDateGet: lets the version and creation dates be set.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IDate extends IDateGet{
    void setVersion( Date version );
    void setCreated( Date created );
}
