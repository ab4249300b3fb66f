/* Stands in for the embedding application's storage: a stored source filter of any of the five kinds. */
package ru.garmebex.example.storage;

import java.util.ArrayList;
import java.util.List;

import ru.garmebex.api.enumeration.SourceFilterType;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterNumberBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterObjectPathsBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterPositionBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringContainBean;
import ru.garmebex.processor.dto.cfg.filter.ISourceFilterStringEqualsBean;

/** getType() tells which kind it is; only that kind's fields are set. */
public class FilterBean extends Bean implements ISourceFilterPositionBean, ISourceFilterNumberBean,
        ISourceFilterStringEqualsBean, ISourceFilterStringContainBean, ISourceFilterObjectPathsBean {
    /**
     * The source and the kind are fixed at construction, and the constructor is package-private,
     * so filters are created only in this package.
     */
    private final Long contextSourceId;
    private final SourceFilterType type;
    /**
     * No field here has a default; the fields of kinds other than getType() stay null unless set.
     */
    private Long mainOrder;
    private String fieldName, value;
    private Double min, max;
    /**
     * The three flags are boxed Booleans, so an unset flag is null, not false.
     */
    private Boolean needEquals, needContain, forObject;
    private List<String> paths;
    private List<Integer> ranges;
    /**
     * period, countPeriods and startOffset are boxed, so unset means null rather than 0.
     */
    private Integer period, countPeriods, startOffset;

    FilterBean(Long contextSourceId, SourceFilterType type) {
        this.contextSourceId = contextSourceId;
        this.type = type;
    }

    public Long getContextSourceId() { return contextSourceId; }
    public SourceFilterType getType() { return type; }
    public Long getMainOrder() { return mainOrder; }
    public void setMainOrder(Long mainOrder) { this.mainOrder = mainOrder; }
    public String getFieldName() { return fieldName; }
    public void setFieldName(String fieldName) { this.fieldName = fieldName; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
    public Double getMin() { return min; }
    public void setMin(Double min) { this.min = min; }
    public Double getMax() { return max; }
    public void setMax(Double max) { this.max = max; }
    public Boolean getNeedEquals() { return needEquals; }
    public void setNeedEquals(Boolean needEquals) { this.needEquals = needEquals; }
    public Boolean getNeedContain() { return needContain; }
    public void setNeedContain(Boolean needContain) { this.needContain = needContain; }
    public Boolean getForObject() { return forObject; }
    public void setForObject(Boolean forObject) { this.forObject = forObject; }
    public List<String> getPaths() { return paths; }
    /**
     * paths becomes an unmodifiable List.copyOf copy that rejects null elements, while ranges
     * becomes a modifiable ArrayList that accepts them; a null argument leaves either field null.
     */
    public void setPaths(List<String> paths) { this.paths = paths == null ? null : List.copyOf(paths); }
    public List<Integer> getRanges() { return ranges; }
    /**
     * Since getRanges returns the stored list, a caller can change the ranges in place, which
     * getPaths does not allow.
     */
    public void setRanges(List<Integer> ranges) { this.ranges = ranges == null ? null : new ArrayList<>(ranges); }
    public Integer getPeriod() { return period; }
    public void setPeriod(Integer period) { this.period = period; }
    public Integer getCountPeriods() { return countPeriods; }
    public void setCountPeriods(Integer countPeriods) { this.countPeriods = countPeriods; }
    public Integer getStartOffset() { return startOffset; }
    public void setStartOffset(Integer startOffset) { this.startOffset = startOffset; }
    /**
     * The cast needs the inherited copy() to return an object of this class, as ContextBean's copy
     * override also assumes.
     */
    public FilterBean getCopyForChange() { return (FilterBean) copy(); }
}
