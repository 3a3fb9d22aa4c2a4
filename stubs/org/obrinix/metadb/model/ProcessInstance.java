package org.obrinix.metadb.model;

import java.util.Date;

/**
 * Stand-in for the platform's audit model: a process instance (state 1 finished, 2 error)
 */
public class ProcessInstance {

	private Long idProcessInstance;
	private String idCorrelation;
	private Process process;
	private int state;
	private Date startdate;
	private Date enddate;
	private Long executionTime;

	public Long getIdProcessInstance() {
		return idProcessInstance;
	}

	public Process getProcess() {
		return process;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public Date getStartdate() {
		return startdate;
	}

	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}

	public void setExecutionTime(Long executionTime) {
		this.executionTime = executionTime;
	}
}
