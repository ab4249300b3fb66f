/*
 * Immutable holder that carries an IModuleConfigurationBean together with a boolean flag, both set
 * once in the constructor.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

public class ModuleConfigurationCreateEvent {
	
	private final IModuleConfigurationBean moduleConfigurationBean;
	/**
	 * This class never acts on the flag and only returns it through getNeedCreateDefault.
	 */
	private final boolean needCreateDefault;
	
	public ModuleConfigurationCreateEvent(IModuleConfigurationBean pModuleConfigurationBean,boolean pNeedCreateDefault)
	{
		moduleConfigurationBean=pModuleConfigurationBean;
		needCreateDefault=pNeedCreateDefault;
	}

	public IModuleConfigurationBean getModuleConfigurationBean()
	{
		return moduleConfigurationBean;
    }

	public boolean getNeedCreateDefault()
	{
		return needCreateDefault;
    }

}
