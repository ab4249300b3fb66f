package ru.garmebex.processor.ext;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;
import ru.garmebex.processor.dto.cfg.IModuleConfigurationSettingBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionBean;
import ru.garmebex.processor.dto.module.IModuleDefinitionSettingBean;

/**
 * Interface for <b>ModuleConfigurationSettingService</b> that contains section for access module configuration settings.
 *
 */
public interface ModuleConfigurationSettingExtTools {

    /**
     * Values arrive in an untyped map keyed by String, so the signature does not check each
     * value's type.
     */
    boolean changeValues(IModuleConfigurationBean moduleConfigurationBean, Map<String, Object> values, boolean needUpdate);

    /**
     * Brings the configuration's settings in line with its module definition, starting from the
     * given setting list.
     */
    void syncSettings(IModuleConfigurationBean moduleConfigurationBean, IModuleDefinitionBean moduleDefinitionBean, List<IModuleConfigurationSettingBean> moduleConfigurationSettingList, boolean forceUpdate);

    List<IModuleConfigurationSettingBean> getAll();

    IModuleConfigurationSettingBean create(IModuleConfigurationBean moduleCfg, IModuleDefinitionSettingBean moduleDefSetting);

    List<IModuleConfigurationSettingBean> find(IModuleConfigurationBean moduleCfg);

    Optional<IModuleConfigurationSettingBean> findOne(Long moduleCfgSettingId);
}
