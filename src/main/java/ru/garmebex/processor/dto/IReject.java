/*
 * Write side of IRejectGet: sets the rejection date and its text separately.
 */
package ru.garmebex.processor.dto;

import java.util.Date;

public interface IReject extends IRejectGet {
    void setReject( Date reject );
    void setRejectText( String rejectText );
}
