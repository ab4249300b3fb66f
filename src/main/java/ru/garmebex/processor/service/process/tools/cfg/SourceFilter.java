/*
 * Read-only view of one stored source filter bean, exposing its type and its parameters by index.
 * It reads the type from the bean, casts the bean to the matching filter interface, and maps each
 * id to one getter. The service reference is kept alongside the bean.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.util.Optional;

import ru.garmebex.api.dto.ISourceFilter;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;
import ru.garmebex.processor.service.cfg.SourceFilterService;

/** Сервис представления фильтра источника данных */
public class SourceFilter implements ISourceFilter {
  private final SourceFilterService sourceFilterService;
  private final ISourceFilterBean sourceFilterBean;

  /**
   * Конструктор - сервис
   */
  public SourceFilter(
    SourceFilterService sourceFilterService,
    ISourceFilterBean sourceFilterBean
  ) {
    this.sourceFilterService = sourceFilterService;
    this.sourceFilterBean = sourceFilterBean;
  }

  @Override
  public SourceFilterType getType() {
    return sourceFilterBean.getType();
  }

  @Override
  public int countParams() {
    // Each count matches the ids getParam answers; for example, POSITION gives 5, for ids 0 to 4.
    // An unlisted type gives 0.
    switch(sourceFilterBean.getType()) {
      case POSITION:
        return 5;

      case NUMBER:
        return 3;

      case STRING_EQUAL:
        return 3;

      case STRING_CONTAIN:
        return 3;

      case OBJECT_PATHS:
        return 1;
    }

    return 0;
  }

  @Override
  public Optional<Object> getParam(int id) {
    switch(sourceFilterBean.getType()) {
      case POSITION: {
        // The cast relies on the bean's reported type matching the interface it implements; a
        // mismatch throws ClassCastException.
        ISourceFilterPositionBean sourceFilterBeanCurrent = (ISourceFilterPositionBean)sourceFilterBean;

        switch (id) {
          case 0:
            return Optional.of(sourceFilterBeanCurrent.getForObject());

          case 1:
            return Optional.of(sourceFilterBeanCurrent.getRanges());

          case 2:
            return Optional.of(sourceFilterBeanCurrent.getPeriod());

          case 3:
            return Optional.of(sourceFilterBeanCurrent.getCountPeriods());

          case 4:
            return Optional.of(sourceFilterBeanCurrent.getStartOffset());
        }
        // Ids outside the listed cases break out and end in the final empty Optional.
        break;
      }

      case NUMBER: {
        ISourceFilterNumberBean sourceFilterBeanCurrent = (ISourceFilterNumberBean)sourceFilterBean;

        switch (id) {
          case 0:
            return Optional.of(sourceFilterBeanCurrent.getFieldName());

          case 1:
            return Optional.of(sourceFilterBeanCurrent.getMin());

          case 2:
            return Optional.of(sourceFilterBeanCurrent.getMax());
        }
        break;
      }

      case STRING_EQUAL: {
        ISourceFilterStringEqualsBean sourceFilterBeanCurrent = (ISourceFilterStringEqualsBean)sourceFilterBean;

        switch (id) {
          case 0:
            return Optional.of(sourceFilterBeanCurrent.getFieldName());

          case 1:
            return Optional.of(sourceFilterBeanCurrent.getNeedEquals());

          case 2:
            return Optional.of(sourceFilterBeanCurrent.getValue());
        }
        break;
      }

      case STRING_CONTAIN: {
        ISourceFilterStringContainBean sourceFilterBeanCurrent = (ISourceFilterStringContainBean)sourceFilterBean;

        switch (id) {
          case 0:
            return Optional.of(sourceFilterBeanCurrent.getFieldName());

          case 1:
            return Optional.of(sourceFilterBeanCurrent.getNeedContain());

          case 2:
            return Optional.of(sourceFilterBeanCurrent.getValue());
        }
        break;
      }

      case OBJECT_PATHS: {
        ISourceFilterObjectPathsBean sourceFilterBeanCurrent = (ISourceFilterObjectPathsBean)sourceFilterBean;

        // Only id 0 is answered; any other id gives an empty Optional.
        return (id == 0
          ? Optional.of(sourceFilterBeanCurrent.getPaths())
          : Optional.empty()
        );
      }
    }

    // Reached by an out-of-range id in any typed branch, or by a type not listed above.
    return Optional.empty();
  }
}
