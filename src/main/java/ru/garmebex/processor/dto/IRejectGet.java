/*
 * Read access to a rejection date and its explanatory text.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IRejectGet {
    Date getReject( );
    String getRejectText( );
}
