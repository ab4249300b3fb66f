/*
 * Extends the source filter with a field name and a numeric min and max, all settable, plus a
 * getCopyForChange typed to this interface.
 */
package ru.garmebex.processor.dto.cfg.filter;

public interface ISourceFilterNumberBean extends ISourceFilterBean {
  String getFieldName();

  void setFieldName(String fieldName);

  Double getMin();

  void setMin(Double min);

  Double getMax();

  void setMax(Double max);

  ISourceFilterNumberBean getCopyForChange();
}
