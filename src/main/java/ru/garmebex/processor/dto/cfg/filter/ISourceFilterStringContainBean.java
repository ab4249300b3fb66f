/*
 * Extends the source filter with a field name, a Boolean needContain flag and a string value, all
 * settable, plus a self-typed getCopyForChange.
 */
package ru.garmebex.processor.dto.cfg.filter;

public interface ISourceFilterStringContainBean extends ISourceFilterBean {
  String getFieldName();

  void setFieldName(String fieldName);

  Boolean getNeedContain();

  void setNeedContain(Boolean needContain);

  String getValue();

  void setValue(String value);

  ISourceFilterStringContainBean getCopyForChange();
}
