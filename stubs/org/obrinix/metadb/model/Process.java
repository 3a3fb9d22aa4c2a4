package org.obrinix.metadb.model;

/**
 * Stand-in for the platform's audit model: a process description
 */
public class Process {

	private Long idProcess;
	private String name;
}
