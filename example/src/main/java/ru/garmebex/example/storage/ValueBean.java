/* Stands in for the embedding application's storage: a stored named value (setting or variable). */
package ru.garmebex.example.storage;

import java.util.List;

import ru.garmebex.api.enumeration.ValueType;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.enumeration.ModuleValueType;

/**
 * A named typed value owned by a configuration (a setting, or a variable) or by a module
 * definition (a default setting: then cfgId is null and the definition fields are set).
 */
public class ValueBean extends Bean implements IModuleConfigurationSettingBean, IModuleConfigurationVariableBean,
        IModuleDefinitionSettingBean {
    /**
     * cfgId is null only for a definition default; defaultSettingId alone tells a configuration
     * setting from a variable.
     */
    private Long cfgId, defaultSettingId;
    private String moduleDefinitionName, name;
    private ValueType type;
    private Object value;
    /**
     * Both lists start empty and immutable, and no member here replaces them, so every ValueBean
     * reports none.
     */
    private List<String> validValues = List.of();
    private List<Long> description = List.of();
    /**
     * Set only by the definition constructor, so it is null for configuration values.
     */
    private ModuleValueType subType;

    /** A configuration's setting (defaultSettingId set) or variable (defaultSettingId null). */
    ValueBean(Long cfgId, Long defaultSettingId, String name, ValueType type, Object value) {
        this.cfgId = cfgId;
        this.defaultSettingId = defaultSettingId;
        this.name = name;
        this.type = type;
        this.value = value;
    }

    /** A default setting of a module definition. */
    public ValueBean(String moduleDefinitionName, String name, ValueType type, Object value, ModuleValueType subType) {
        // Chains with a null cfgId and defaultSettingId, then adds the two fields that only a
        // definition default has.
        this(null, null, name, type, value);
        this.moduleDefinitionName = moduleDefinitionName;
        this.subType = subType;
    }

    public Long getCfgId() { return cfgId; }
    public Long getDefaultSettingId() { return defaultSettingId; }
    public String getModuleDefinitionName() { return moduleDefinitionName; }
    public String getName() { return name; }
    public ValueType getType() { return type; }
    /**
     * setType is public while setValue is package-private, so code outside this package can change
     * the type but not the value.
     */
    public void setType(ValueType type) { this.type = type; }
    public Object getValue() { return value; }
    void setValue(Object value) { this.value = value; }
    public List<String> getValidValues() { return validValues; }
    public List<Long> getDescription() { return description; }
    public ModuleValueType getSubType() { return subType; }
    /**
     * Returns copy() cast back; VariableTools changes the value and type on this copy and then
     * saves it.
     */
    public ValueBean getCopyForChange() { return (ValueBean) copy(); }
}
