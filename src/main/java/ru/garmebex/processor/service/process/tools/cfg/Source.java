/*
 * Wraps one context source bean so callers can read its type and its positional parameters, and
 * can list, create, change and remove the filters stored for it. The constructor fills in the
 * execution context and module configuration from the source's ids when they are not supplied.
 * Every filter operation addressed by index first calls sourceFilterService.find(contextSource)
 * and treats the index as a position in that fresh list. Creation and update run their service
 * calls inside executeInSystemEnvironment, and the beans that come back are wrapped in
 * SourceFilter.
 */
package ru.garmebex.processor.service.process.tools.cfg;

import java.util.List;
import java.util.Optional;

import ru.garmebex.api.dto.ISourceFilter;
import ru.garmebex.api.dto.ISourceManaged;
import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.api.enumeration.SourceType;
import ru.garmebex.processor.dto.cfg.IContextSourceBean;
import ru.garmebex.processor.dto.cfg.IExecutionContextBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;
import ru.garmebex.processor.ext.LanguageExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionExtTools;
import ru.garmebex.processor.ext.ModuleDefinitionTypeExtTools;
import ru.garmebex.processor.ext.ShapeExtTools;
import ru.garmebex.processor.other.exceptions.ArgumentException;
import ru.garmebex.processor.other.exceptions.NotFindException;
import ru.garmebex.processor.service.ContainerService;
import ru.garmebex.processor.service.cfg.ContextSourceService;
import ru.garmebex.processor.service.cfg.ExecutionContextService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationSettingService;
import ru.garmebex.processor.service.cfg.ModuleConfigurationVariableService;
import ru.garmebex.processor.service.cfg.SourceFilterService;
import ru.garmebex.processor.service.process.ProcessService;
import ru.garmebex.processor.service.process.tools.ExecutionContextToolService;

/** Сервис управления источником данных */
public class Source implements ISourceManaged {
  private final ModuleConfigurationVariableService moduleConfigurationVariableService;
  private final ModuleConfigurationSettingService moduleConfigurationSettingService;
  private final ModuleConfigurationService moduleConfigurationService;
  private final ExecutionContextService executionContextService;
  private final ContextSourceService contextSourceService;
  private final ContainerService containerService;
  private final ModuleDefinitionExtTools moduleDefinitionService;
  private final ModuleDefinitionTypeExtTools moduleDefinitionTypeService;
  private final ExecutionContextToolService executionContextToolService;
  private final SourceFilterService sourceFilterService;
  private final ProcessService processService;
  private final ShapeExtTools shapeService;
  private final LanguageExtTools languageService;

  private final IModuleConfigurationBean moduleConfiguration;
  private final IExecutionContextBean executionContext;
  private IContextSourceBean contextSource;
  /**
   * Null unless the source type is MULTIPART or OBJECT_ARRAY; the constructor decides this once.
   */
  private final SourceList sourceList;

  /** Конструктор - сервис */
  public Source(
    ModuleConfigurationVariableService moduleConfigurationVariableService,
    ModuleConfigurationSettingService moduleConfigurationSettingService,
    ModuleConfigurationService moduleConfigurationService,
    ExecutionContextService executionContextService,
    ContextSourceService contextSourceService,
    ContainerService containerService,
    ModuleDefinitionExtTools moduleDefinitionService,
    ModuleDefinitionTypeExtTools moduleDefinitionTypeService,
    ExecutionContextToolService executionContextToolService,
    SourceFilterService sourceFilterService,
    ProcessService processService,
    ShapeExtTools shapeService,
    IModuleConfigurationBean moduleConfiguration,
    IExecutionContextBean executionContext,
    IContextSourceBean contextSource,
    LanguageExtTools languageService
  ) {
    this.moduleConfigurationVariableService = moduleConfigurationVariableService;
    this.moduleConfigurationSettingService = moduleConfigurationSettingService;
    this.moduleConfigurationService = moduleConfigurationService;
    this.executionContextService = executionContextService;
    this.contextSourceService =  contextSourceService;
    this.containerService = containerService;
    this.moduleDefinitionService = moduleDefinitionService;
    this.moduleDefinitionTypeService = moduleDefinitionTypeService;
    this.executionContextToolService = executionContextToolService;
    this.sourceFilterService = sourceFilterService;
    this.processService = processService;
    this.shapeService = shapeService;

    this.contextSource = contextSource;
    // Falls back to loading by the context source's execution context id and throws
    // NotFindException if nothing is found, so contextSource must be non-null whenever
    // executionContext is null.
    this.executionContext = (executionContext != null
      ? executionContext
      : executionContextService
        .findOne(contextSource.getExecutionContextId())
        .orElseThrow(() -> new NotFindException("ExecutionContext"))
    );
    // Must come after the executionContext assignment, because the fallback reads the
    // configuration id from the already resolved this.executionContext.
    this.moduleConfiguration = (moduleConfiguration != null
      ? moduleConfiguration
      : moduleConfigurationService
        .findOne(this.executionContext.getConfigurationId())
        .orElseThrow(() -> new NotFindException("ModuleConfiguration"))
    );
    this.languageService = languageService;

    // The moduleConfiguration and executionContext passed on are the constructor arguments as
    // received, not the resolved fields. The other collaborators are handed over in the same order
    // they arrived.
    sourceList = (SourceType.MULTIPART.equals(contextSource.getSourceType())
      || SourceType.OBJECT_ARRAY.equals(contextSource.getSourceType())
      ? new SourceList(
        moduleConfigurationVariableService,
        moduleConfigurationSettingService,
        moduleConfigurationService,
        executionContextService,
        contextSourceService,
        containerService,
        moduleDefinitionService,
        moduleDefinitionTypeService,
        executionContextToolService,
        sourceFilterService,
        processService,
        shapeService,
        moduleConfiguration,
        executionContext,
        contextSource,
        languageService
      )
      : null
    );
  }

  /**
   * Получить источник
   */
  public IContextSourceBean getContextSource() {
    return contextSource;
  }

  /**
   * Получить тип
   */
  @Override
  public SourceType getType() {
    return contextSource.getSourceType();
  }

  /**
   * Получить количество параметров
   */
  @Override
  public int countParams() {
    // Each count equals the number of ids getParam answers for that type; for example,
    // MODULE_CONFIGURATION gives 4, matching ids 0 to 3. Any type not listed falls through to 0.
    switch(contextSource.getSourceType()) {
      case MODULE_CONFIGURATION:
        return 4;

      case EXECUTION_CONTEXT:
        return 4;

      case STATIC_VALUE:
        return 1;

      case MULTIPART:
        return 0;

      case CALLER:
        return 0;

      case CALLER_RELATIVE_NAME:
        return 1;

      case OBJECT_ARRAY:
        return 2;
    }

    return 0;
  }

  /**
   * Получить параметр
   */
  @Override
  public Optional<Object> getParam(int id) {
    switch(contextSource.getSourceType()) {
      case MODULE_CONFIGURATION:
        switch(id) {
          case 0:
            // Loads the configuration named by getSourceId on every call and throws
            // NotFindException if it is missing, so two calls with id 0 build two separate
            // ConfigurationN objects.
            return Optional.of(new ConfigurationN(
              moduleConfigurationVariableService,
              moduleConfigurationSettingService,
              moduleConfigurationService,
              executionContextService,
              contextSourceService,
              containerService,
              moduleDefinitionService,
              moduleDefinitionTypeService,
              sourceFilterService,
              executionContextToolService,
              processService,
              shapeService,
              moduleConfigurationService
                .findOne(contextSource.getSourceId())
                .orElseThrow(() -> new NotFindException("ModuleConfiguration")),
              null,
              languageService
            ));

          case 1:
            // Optional.of throws NullPointerException if the getter returns null. The same holds
            // for ids 2 and 3 and for the execution-context branch.
            return Optional.of(contextSource.getGetType());

          case 2:
            return Optional.of(contextSource.getCountLast());

          case 3:
            return Optional.of(contextSource.getEventDriven());
        }
        // An id outside 0 to 3 leaves the inner switch and ends in the final Optional.empty().
        break;

      case EXECUTION_CONTEXT:
        switch(id) {
          case 0:
            // Mirrors the configuration branch: null goes in the configuration slot, and the
            // execution context is loaded by getSourceId on each call.
            return Optional.of(new ExecutionContextN(
              moduleConfigurationVariableService,
              moduleConfigurationSettingService,
              moduleConfigurationService,
              executionContextService,
              contextSourceService,
              containerService,
              moduleDefinitionService,
              moduleDefinitionTypeService,
              executionContextToolService,
              sourceFilterService,
              processService,
              shapeService,
              null,
              executionContextService
                .findOne(contextSource.getSourceId())
                .orElseThrow(() -> new NotFindException("ExecutionContext")),
              languageService
            ));

          case 1:
            return Optional.of(contextSource.getGetType());

          case 2:
            return Optional.of(contextSource.getCountLast());
          case 3:
            return Optional.of(contextSource.getEventDriven());
        }
        break;

      case STATIC_VALUE:
        // Id 0 returns the context source bean itself, not one of its fields; any other id gives
        // an empty Optional.
        return Optional.ofNullable(id == 0
          ? contextSource
          : null
        );

      // MULTIPART and CALLER expose no parameters, consistent with countParams returning 0 for
      // them.
      case MULTIPART:
        return Optional.empty();

      case CALLER:
        return Optional.empty();

      case CALLER_RELATIVE_NAME:
        // Because ofNullable is used, a null value gives an empty Optional instead of an
        // exception.
        return Optional.ofNullable(id == 0
          ? contextSource.getValue()
          : null
        );

      case OBJECT_ARRAY:
        switch(id) {
          case 0:
            // Unlike the CALLER_RELATIVE_NAME branch, this uses Optional.of, so a null value or
            // additional param throws NullPointerException.
            return Optional.of(contextSource.getValue());

          case 1:
            return Optional.of(contextSource.getAdditionalParam());
        }
        break;
    }

    return Optional.empty();
  }

  /**
   * Получить количество фильтров
   */
  @Override
  public int countFilters() {
    // Queries the service on every call, so the count reflects filters added or removed since the
    // last call.
    return sourceFilterService.find(contextSource).size();
  }

  /**
   * Получить фильтр
   */
  @Override
  public Optional<ISourceFilter> getFilter(int id) {
    // An out-of-range id gives an empty Optional here, whereas the update and remove methods throw
    // ArgumentException for the same id.
    List<ISourceFilterBean> sourceFilterBeans = sourceFilterService.find(contextSource);

    return Optional.ofNullable(
      id >= 0 && id < sourceFilterBeans.size()
        ? new SourceFilter(
          sourceFilterService,
          sourceFilterBeans.get(id)
        )
        : null
    );
  }

  /**
   * Создать фильтр по позиции
   */
  @Override
  public ISourceFilter createFilter(boolean forObject, List<Integer> range, int period, int countPeriods, int startOffset) {
    // A one-slot array holds the result because a lambda cannot assign a local variable. The
    // method returns arr[0] only after executeInSystemEnvironment returns, so it gets a value only
    // if the lambda has run by then.
    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // The new position filter is created for this contextSource, and the bean the service
      // returns is wrapped.
      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.createPosition(
          contextSource,
          forObject,
          range,
          period,
          countPeriods,
          startOffset
        )
      );
    });

    return arr[0];
  }

  /**
   * Создать числовой фильтр
   */
  @Override
  public ISourceFilter createFilter(String fieldName, double min, double max) {
    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // Same pattern as the position filter, with the numeric field name and min/max bounds.
      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.createNumber(
          contextSource,
          fieldName,
          min,
          max
        )
      );
    });

    return arr[0];
  }

  /**
   * Создать строковый фильтр
   */
  @Override
  public ISourceFilter createFilterStrEq(String fieldName, boolean needEquals, String value) {
    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // Stores a string-equality filter; needEquals is passed unchanged to the service.
      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.createStringEquals(
          contextSource,
          fieldName,
          needEquals,
          value
        )
      );
    });

    return arr[0];
  }

  /**
   * Создать строковый фильтр
   */
  @Override
  public ISourceFilter createFilterStrContain(String fieldName, boolean needContain, String value) {
    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // Stores a string-containment filter; needContain is passed unchanged to the service.
      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.createStringContain(
          contextSource,
          fieldName,
          needContain,
          value
        )
      );
    });

    return arr[0];
  }

  /**
   * Создать фильтр по путям
   */
  @Override
  public ISourceFilter createFilterObjectPaths(List<String> paths) {
    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // Stores a filter over the given object paths for this context source.
      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.createObjectPaths(
          contextSource,
          paths
        )
      );
    });

    return arr[0];
  }

  /**
   * Обновить фильтр по позиции
   */
  @Override
  public ISourceFilter updateFilter(int id, boolean forObject, List<Integer> range, int period, int countPeriods, int startOffset) {
    // Valid ids are 0 to size-1 of this list; for example, with 3 filters, id 3 or -1 throws
    // ArgumentException("id"). The stored filter must also be of type POSITION, or
    // ArgumentException("type") is thrown. Both checks run before entering the system environment.
    List<ISourceFilterBean> filters = sourceFilterService.find(contextSource);

    if(id < 0 || filters.size() <= id)
      throw new ArgumentException("id");

    ISourceFilterBean filter = filters.get(id);

    if(filter.getType() != SourceFilterType.POSITION)
      throw new ArgumentException("type");

    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // Setters are applied to the bean returned by getCopyForChange, not to the listed bean. The
      // bean that update returns is what gets wrapped and returned.
      ISourceFilterPositionBean filterEdit = ((ISourceFilterPositionBean)filter).getCopyForChange();
      filterEdit.setForObject(forObject);
      filterEdit.setRanges(range);
      filterEdit.setPeriod(period);
      filterEdit.setCountPeriods(countPeriods);
      filterEdit.setStartOffset(startOffset);

      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.update(filterEdit)
      );
    });

    return arr[0];
  }

  /**
   * Обновить числовой фильтр
   */
  @Override
  public ISourceFilter updateFilter(int id, String fieldName, double min, double max) {
    // Same id bounds check as the position update, but the stored filter must be of type NUMBER.
    List<ISourceFilterBean> filters = sourceFilterService.find(contextSource);

    if(id < 0 || filters.size() <= id)
      throw new ArgumentException("id");

    ISourceFilterBean filter = filters.get(id);

    if(filter.getType() != SourceFilterType.NUMBER)
      throw new ArgumentException("type");

    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      // All three numeric fields are overwritten; to keep the current ones, a caller has to pass
      // them back in.
      ISourceFilterNumberBean filterEdit = ((ISourceFilterNumberBean)filter).getCopyForChange();
      filterEdit.setFieldName(fieldName);
      filterEdit.setMin(min);
      filterEdit.setMax(max);

      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.update(filterEdit)
      );
    });

    return arr[0];
  }

  /**
   * Обновить фильтр на строки
   */
  @Override
  public ISourceFilter updateFilterStrEq(int id, String fieldName, boolean needEquals, String value) {
    // Same bounds check; the filter must be STRING_EQUAL.
    List<ISourceFilterBean> filters = sourceFilterService.find(contextSource);

    if(id < 0 || filters.size() <= id)
      throw new ArgumentException("id");

    ISourceFilterBean filter = filters.get(id);

    if(filter.getType() != SourceFilterType.STRING_EQUAL)
      throw new ArgumentException("type");

    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      ISourceFilterStringEqualsBean filterEdit = ((ISourceFilterStringEqualsBean)filter).getCopyForChange();
      filterEdit.setFieldName(fieldName);
      filterEdit.setNeedEquals(needEquals);
      filterEdit.setValue(value);

      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.update(filterEdit)
      );
    });

    return arr[0];
  }

  /**
   * Обновить фильтр на строки
   */
  @Override
  public ISourceFilter updateFilterStrContain(int id, String fieldName, boolean needContain, String value) {
    // Same bounds check; the filter must be STRING_CONTAIN.
    List<ISourceFilterBean> filters = sourceFilterService.find(contextSource);

    if(id < 0 || filters.size() <= id)
      throw new ArgumentException("id");

    ISourceFilterBean filter = filters.get(id);

    if(filter.getType() != SourceFilterType.STRING_CONTAIN)
      throw new ArgumentException("type");

    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      ISourceFilterStringContainBean filterEdit = ((ISourceFilterStringContainBean)filter).getCopyForChange();
      filterEdit.setFieldName(fieldName);
      filterEdit.setNeedContain(needContain);
      filterEdit.setValue(value);

      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.update(filterEdit)
      );
    });

    return arr[0];
  }

  /**
   * Обновить фильтр по путям
   */
  @Override
  public ISourceFilter updateFilterObjectPaths(int id, List<String> paths) {
    // Same bounds check; the filter must be OBJECT_PATHS.
    List<ISourceFilterBean> filters = sourceFilterService.find(contextSource);

    if(id < 0 || filters.size() <= id)
      throw new ArgumentException("id");

    ISourceFilterBean filter = filters.get(id);

    if(filter.getType() != SourceFilterType.OBJECT_PATHS)
      throw new ArgumentException("type");

    SourceFilter[] arr = new SourceFilter[1];

    executionContextToolService.executeInSystemEnvironment(() -> {
      ISourceFilterObjectPathsBean filterEdit = ((ISourceFilterObjectPathsBean)filter).getCopyForChange();
      // Replaces the whole path list with the given one.
      filterEdit.setPaths(paths);

      arr[0] = new SourceFilter(
        sourceFilterService,
        sourceFilterService.update(filterEdit)
      );
    });

    return arr[0];
  }

  /**
   * Удалить фильтр
   */
  @Override
  public void removeFilter(int id) {
    // Same id bounds check as the updates. Unlike create and update, removal is not wrapped in
    // executeInSystemEnvironment.
    List<ISourceFilterBean> sourceFilterBeans = sourceFilterService.find(contextSource);

    if(id < 0 || sourceFilterBeans.size() <= id)
      throw new ArgumentException("id");

    // Ids are positions in the list returned by find, so an id is meaningful only while that list
    // is unchanged.
    sourceFilterService.remove(sourceFilterBeans.get(id));
  }
}
