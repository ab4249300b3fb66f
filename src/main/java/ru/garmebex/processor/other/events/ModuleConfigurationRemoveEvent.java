/*
 * Immutable holder for a single IModuleConfigurationBean, which is set by the constructor and
 * returned unchanged by getModuleConfigurationBean.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

public class ModuleConfigurationRemoveEvent {
	
	private final IModuleConfigurationBean moduleConfigurationBean;
	
	public ModuleConfigurationRemoveEvent(IModuleConfigurationBean pModuleConfigurationBean)
	{
		moduleConfigurationBean=pModuleConfigurationBean;
	}

	public IModuleConfigurationBean getModuleConfigurationBean()
	{
		return moduleConfigurationBean;
    }

}
