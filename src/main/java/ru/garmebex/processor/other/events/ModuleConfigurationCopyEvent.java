/*
 * Immutable holder that pairs an IModuleConfigurationBean with a second one stored as its parent,
 * both fixed by the constructor.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IModuleConfigurationBean;

public class ModuleConfigurationCopyEvent {

	private final IModuleConfigurationBean moduleConfigurationBean;
	private final IModuleConfigurationBean moduleConfigurationBeanParent;
	
	/**
	 * Both parameters are IModuleConfigurationBean, so argument order alone decides which bean is
	 * treated as the parent.
	 */
	public ModuleConfigurationCopyEvent(IModuleConfigurationBean pModuleConfigurationBean,IModuleConfigurationBean pModuleConfigurationBeanParent)
	{
		moduleConfigurationBean=pModuleConfigurationBean;
		moduleConfigurationBeanParent=pModuleConfigurationBeanParent;
	}

	public IModuleConfigurationBean getModuleConfigurationBean()
	{
		return moduleConfigurationBean;
	}

	public IModuleConfigurationBean getModuleConfigurationBeanParent()
	{
		return moduleConfigurationBeanParent;
    }

}
