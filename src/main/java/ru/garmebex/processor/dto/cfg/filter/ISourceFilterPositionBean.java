/*
 * Extends the source filter with settable position settings: an object flag, a list of integer
 * ranges, a period, a count of periods and a start offset. It also has a getCopyForChange typed to
 * this interface.
 */
package ru.garmebex.processor.dto.cfg.filter;

import java.util.List;

public interface ISourceFilterPositionBean extends ISourceFilterBean {

  Boolean getForObject();

  void setForObject(Boolean forObject);

  List<Integer> getRanges();

  void setRanges(List<Integer> ranges);

  Integer getPeriod();

  void setPeriod(Integer period);

  Integer getCountPeriods();

  void setCountPeriods(Integer countPeriods);

  Integer getStartOffset();

  void setStartOffset(Integer startOffset);

  public ISourceFilterPositionBean getCopyForChange();
}
