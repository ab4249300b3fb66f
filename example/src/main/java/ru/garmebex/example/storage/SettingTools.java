/* Stands in for the embedding application's storage: configuration settings kept in memory. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;
import ru.garmebex.processor.ext.ModuleConfigurationSettingExtTools;
import ru.garmebex.processor.other.utils.ValueUtils;

/** One setting per default setting of the configuration's module definition. */
public class SettingTools implements ModuleConfigurationSettingExtTools {
    /**
     * Settings of all configurations share one store and are found by cfgId.
     */
    final Store<IModuleConfigurationSettingBean> store = new Store<>();
    private final DefinitionSettingTools definitionSettings;

    public SettingTools(DefinitionSettingTools definitionSettings) {
        this.definitionSettings = definitionSettings;
    }

    /** Sets the named settings that exist; true if a value changed. Unknown names are ignored. */
    public boolean changeValues(IModuleConfigurationBean configuration, Map<String, Object> values, boolean sendUpdate) {
        // changed stays false when values is empty or names no setting of the configuration.
        boolean changed = false;
        for (IModuleConfigurationSettingBean s : find(configuration)) {
            // Objects.deepEquals lets equal arrays count as unchanged; a name mapped to null
            // changes a setting that has a value. sendUpdate is not read.
            if (values.containsKey(s.getName()) && !Objects.deepEquals(s.getValue(), values.get(s.getName()))) {
                set(s, values.get(s.getName()));
                changed = true;
            }
        }
        return changed;
    }

    private void set(IModuleConfigurationSettingBean setting, Object value) {
        // The cast requires stored settings to be ValueBeans, which holds for those made by
        // create.
        ValueBean copy = (ValueBean) setting.getCopyForChange();
        copy.setValue(value);
        // The type follows the new value through ValueUtils; a null value keeps the old type.
        if (value != null) {
            copy.setType(ValueUtils.getValueType(value));
        }
        store.save(copy);
    }

    /**
     * Brings the settings in line with the definition: missing ones are created, those the
     * definition no longer has are removed, and with reset (the module changed) the rest go back
     * to their default values.
     */
    public void syncSettings(IModuleConfigurationBean configuration, IModuleDefinitionBean definition,
                             List<IModuleConfigurationSettingBean> settings, boolean reset) {
        // Defaults are read once, before any setting is removed or created.
        List<IModuleDefinitionSettingBean> defaults = definitionSettings.find(definition);
        for (IModuleConfigurationSettingBean s : find(configuration)) {
            // Matching is by name, so a setting whose name the definition no longer has is
            // removed.
            Optional<IModuleDefinitionSettingBean> d = defaults.stream().filter(x -> x.getName().equals(s.getName())).findAny();
            if (d.isEmpty()) {
                store.remove(s);
            } else if (reset) {
                set(s, d.get().getValue());
            }
        }
        // The settings argument is not read. find runs again for each default, and since the
        // stream handles one default at a time, a setting created for an earlier default is
        // already seen, so two defaults with one name give one setting.
        defaults.stream().filter(d -> find(configuration).stream().noneMatch(s -> s.getName().equals(d.getName())))
                .forEach(d -> create(configuration, d));
    }

    public List<IModuleConfigurationSettingBean> getAll() { return store.find(s -> true); }

    public IModuleConfigurationSettingBean create(IModuleConfigurationBean configuration, IModuleDefinitionSettingBean setting) {
        // The new setting copies name, type and value from the default and keeps both the
        // configuration id and the default's id.
        return store.add(new ValueBean(configuration.getId(), setting.getId(), setting.getName(), setting.getType(), setting.getValue()));
    }

    public List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean configuration) {
        return store.find(s -> Objects.equals(s.getCfgId(), configuration.getId()));
    }

    public Optional<IModuleConfigurationSettingBean> findOne(Long id) { return store.one(id); }
}
