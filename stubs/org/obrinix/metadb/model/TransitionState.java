package org.obrinix.metadb.model;

/**
 * Stand-in for the platform's audit model: a transition state reference row (21 active, 22 done,
 * 23 error)
 */
public class TransitionState {

	private Integer idState;

	public Integer getIdState() {
		return idState;
	}
}
