/*
 * Immutable holder that pairs an IContextSourceBean with a second one stored as its parent, both
 * set once in the constructor.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IContextSourceBean;

public class ContextSourceCopyEvent {

	private final IContextSourceBean contextSourceBean;
	private final IContextSourceBean contextSourceBeanParent;
	
	/**
	 * Both arguments share a type, so passing them in the wrong order compiles silently and swaps
	 * child and parent.
	 */
	public ContextSourceCopyEvent(IContextSourceBean pContextSourceBean,IContextSourceBean pContextSourceBeanParent)
	{
		contextSourceBean=pContextSourceBean;
		contextSourceBeanParent=pContextSourceBeanParent;
	}

	public IContextSourceBean getContextSourceBean()
	{
		return contextSourceBean;
	}

	public IContextSourceBean getContextSourceBeanParent()
	{
		return contextSourceBeanParent;
	}

}
