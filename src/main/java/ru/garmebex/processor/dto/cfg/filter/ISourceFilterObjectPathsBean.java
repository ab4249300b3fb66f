/*
 * Extends the source filter with a settable list of string paths and a self-typed
 * getCopyForChange.
 */
package ru.garmebex.processor.dto.cfg.filter;

import java.util.List;

public interface ISourceFilterObjectPathsBean extends ISourceFilterBean {
  List<String> getPaths();

  void setPaths(List<String> paths);

  public ISourceFilterObjectPathsBean getCopyForChange();
}
