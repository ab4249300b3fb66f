/*
 * Immutable holder for one IApplicationBean, which is set once by the constructor and returned
 * unchanged by its only getter.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.IApplicationBean;

public class ApplicationRemoveEvent {
	
	private final IApplicationBean applicationBean;

	public ApplicationRemoveEvent(IApplicationBean pApplicationBean)
	{
		applicationBean=pApplicationBean;
	}

	public IApplicationBean getApplicationBean()
	{
		return applicationBean;
	}
}
