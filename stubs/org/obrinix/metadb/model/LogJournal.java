package org.obrinix.metadb.model;

import java.util.Date;

/**
 * Stand-in for the platform's audit model: a journal entry of a transition instance (type 1
 * error, 2 traced variable)
 */
public class LogJournal {

	private Long idLogJournal;
	private String name;
	private TransitionInstance transitionInstance;
	private TransitionState transitionState;
	private Date datelog;
	private String log;
	private Long idLogJournalType;

	public void setName(String name) {
		this.name = name;
	}

	public void setTransitionInstance(TransitionInstance transitionInstance) {
		this.transitionInstance = transitionInstance;
	}

	public void setTransitionState(TransitionState transitionState) {
		this.transitionState = transitionState;
	}

	public void setDatelog(Date datelog) {
		this.datelog = datelog;
	}

	public void setLog(String log) {
		this.log = log;
	}

	public void setIdLogJournalType(Long idLogJournalType) {
		this.idLogJournalType = idLogJournalType;
	}
}
