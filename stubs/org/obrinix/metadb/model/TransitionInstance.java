package org.obrinix.metadb.model;

import java.util.Date;

/**
 * Stand-in for the platform's audit model: a transition of a process instance into its target
 * step
 */
public class TransitionInstance {

	private Long idTransitionInstance;
	private ProcessInstance processInstance;
	private Step targetStep;
	private TransitionState transitionState;
	private Date transitionStart;
	private Date transitionEnd;
	private Long transitionExecutionTime;

	public void setProcessInstance(ProcessInstance processInstance) {
		this.processInstance = processInstance;
	}

	public void setTargetStep(Step targetStep) {
		this.targetStep = targetStep;
	}

	public TransitionState getTransitionState() {
		return transitionState;
	}

	public void setTransitionState(TransitionState transitionState) {
		this.transitionState = transitionState;
	}

	public Date getTransitionStart() {
		return transitionStart;
	}

	public void setTransitionStart(Date transitionStart) {
		this.transitionStart = transitionStart;
	}

	public Date getTransitionEnd() {
		return transitionEnd;
	}

	public void setTransitionEnd(Date transitionEnd) {
		this.transitionEnd = transitionEnd;
	}

	public void setTransitionExecutionTime(Long transitionExecutionTime) {
		this.transitionExecutionTime = transitionExecutionTime;
	}
}
