/*
 * Read access to a record's version and creation timestamps, shared by most beans here.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IDateGet {
    Date getVersion();
    Date getCreated();
}
