/*
 * Immutable holder for one IContextSourceBean, which is set by the constructor and returned by its
 * getter.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IContextSourceBean;

public class ContextSourceCreateEvent {
	
	private final IContextSourceBean contextSourceBean;
	
	/**
	 * No null check is made here, so a null argument is stored and later returned as null.
	 */
	public ContextSourceCreateEvent(IContextSourceBean pContextSourceBean)
	{
		contextSourceBean=pContextSourceBean;
	}

	public IContextSourceBean getContextSourceBean()
	{
		return contextSourceBean;
	}

}
