package org.eclipse.ebpm.workflow.api;

/**
 * Stand-in for the workflow API's profile service interface, which no registry serves. The
 * tracker uses only its name.
 */
public interface IProfileService {
}
