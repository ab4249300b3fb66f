/*
 * Extends the source filter with a field name, a Boolean needEquals flag and a string value, all
 * settable, plus a self-typed getCopyForChange.
 */
package ru.garmebex.processor.dto.cfg.filter;

public interface ISourceFilterStringEqualsBean extends ISourceFilterBean {
  String getFieldName();

  void setFieldName(String fieldName);

  Boolean getNeedEquals();

  void setNeedEquals(Boolean needEquals);

  String getValue();

  void setValue(String value);

  ISourceFilterStringEqualsBean getCopyForChange();
}
