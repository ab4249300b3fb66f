/*
 * Declares what every source filter exposes: an id, the owning context source id, a settable main
 * order, the filter type, version and creation dates, and a settable removal date.
 */
package ru.garmebex.processor.dto.cfg.filter;

import java.util.Date;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.processor.dto.IDateGet;
import ru.garmebex.processor.dto.IIdGet;
import ru.garmebex.processor.dto.IRemove;

public interface ISourceFilterBean extends IIdGet, IDateGet, IRemove {
  @Override
  Long getId();

  Long getContextSourceId();

  Long getMainOrder();

  void setMainOrder(Long mainOrder);

  SourceFilterType getType();

  @Override
  Date getVersion();

  @Override
  Date getCreated();

  @Override
  Date getRemove();

  @Override
  void setRemove(Date remove);
}
