package org.obrinix.metadb.model;

/**
 * Stand-in for the platform's audit model: a step of a process description, named as its jBPM
 * node
 */
public class Step {

	private Long idStep;
	private Process process;
	private String name;

	public Long getIdStep() {
		return idStep;
	}
}
