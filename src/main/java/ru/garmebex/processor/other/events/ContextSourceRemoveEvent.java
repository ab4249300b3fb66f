/*
 * Immutable holder for one IContextSourceBean, which is set by the constructor and returned
 * unchanged by getContextSourceBean.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IContextSourceBean;

public class ContextSourceRemoveEvent {
	
	private final IContextSourceBean contextSourceBean;
	
	public ContextSourceRemoveEvent(IContextSourceBean pContextSourceBean)
	{
		contextSourceBean=pContextSourceBean;
	}

	public IContextSourceBean getContextSourceBean()
	{
		return contextSourceBean;
	}

}
