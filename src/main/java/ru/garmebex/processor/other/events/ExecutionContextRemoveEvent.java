/*
 * Immutable holder for a single IExecutionContextBean, which is fixed at construction and returned
 * unchanged by getExecutionContextBean.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;

public class ExecutionContextRemoveEvent {
	
	private final IExecutionContextBean executionContextBean;
	
	public ExecutionContextRemoveEvent(IExecutionContextBean pExecutionContextBean)
	{
		executionContextBean=pExecutionContextBean;
	}

	public IExecutionContextBean getExecutionContextBean()
	{
		return executionContextBean;
    } 

}
