/*
 * Immutable holder that pairs an IExecutionContextBean with another one kept as its parent, both
 * set once at construction.
 */
package ru.garmebex.processor.other.events;

import ru.garmebex.processor.dto.cfg.IExecutionContextBean;

public class ExecutionContextCopyEvent {
	
	private final IExecutionContextBean executionContextBean;
	private final IExecutionContextBean executionContextBeanParent;
	
	/**
	 * The two parameters have the same type, so reversing them compiles but makes
	 * getExecutionContextBean and getExecutionContextBeanParent return each other's bean.
	 */
	public ExecutionContextCopyEvent(IExecutionContextBean pExecutionContextBean,IExecutionContextBean pExecutionContextBeanParent)
	{
		executionContextBean=pExecutionContextBean;
		executionContextBeanParent=pExecutionContextBeanParent;
	}

	public IExecutionContextBean getExecutionContextBean()
	{
		return executionContextBean;
	}

	public IExecutionContextBean getExecutionContextBeanParent()
	{
		return executionContextBeanParent;
    }

}
