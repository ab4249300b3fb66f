package ru.garmebex.processor.dto.cfg.filter;

public interface ISourceFilterStringEqualsBean extends ISourceFilterBean {
  String getFieldName();

  void setFieldName(String fieldName);

  Boolean getNeedEquals();

  /**
   * The parameter is named like the getter, but it sets the needEquals flag.
   */
  void setNeedEquals(Boolean getNeedEquals);

  String getValue();

  void setValue(String value);

  ISourceFilterStringEqualsBean getCopyForChange();
}
