/* Stands in for the embedding application's storage: configuration variables kept in memory. */
package ru.garmebex.example.storage;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationVariableBean;
import ru.garmebex.processor.ext.ModuleConfigurationVariableExtTools;
import ru.garmebex.processor.other.utils.ValueUtils;

public class VariableTools implements ModuleConfigurationVariableExtTools {
    final Store<IModuleConfigurationVariableBean> store = new Store<>();

    /** Each name gets its value: an existing variable is changed, a new one created; the type follows the value. */
    public void createOrChange(IModuleConfigurationBean configuration, Map<String, Object> values) {
        // Entries are handled one at a time in the map's iteration order, and find runs again for
        // each name, so each lookup scans the configuration's live variables.
        values.forEach((name, value) -> {
            // Only live variables match, so a name removed earlier gets a new record with a new id
            // rather than its old one back.
            Optional<IModuleConfigurationVariableBean> old = find(configuration).stream().filter(v -> v.getName().equals(name)).findAny();
            if (old.isPresent()) {
                // Changes go onto a copy; store.save then stores a further copy under the same id.
                ValueBean copy = (ValueBean) old.get().getCopyForChange();
                copy.setValue(value);
                copy.setType(ValueUtils.getValueType(value));
                store.save(copy);
            } else {
                store.add(new ValueBean(configuration.getId(), null, name, ValueUtils.getValueType(value), value));
            }
        });
    }

    public void remove(IModuleConfigurationBean configuration, List<String> names) {
        // Names with no live variable are skipped, and an empty names list removes nothing here.
        find(configuration).stream().filter(v -> names.contains(v.getName())).forEach(store::remove);
    }

    public List<IModuleConfigurationVariableBean> getAll() { return store.find(v -> true); }

    public List<IModuleConfigurationVariableBean> find(IModuleConfigurationBean configuration) {
        // Objects.equals lets a variable with a null cfgId simply not match.
        return store.find(v -> Objects.equals(v.getCfgId(), configuration.getId()));
    }

    public Optional<IModuleConfigurationVariableBean> findOne(Long id) { return store.one(id); }
}
