/*
 * Gives jBPM a new MonitorJBPMLanrovo on each openService call; close does nothing.
 */
package org.lanrovo.components.bpm.monitoring;

import org.jbpm.svc.Service;
import org.jbpm.svc.ServiceFactory;

public class Obrinix3MonitoringServiceFactory implements ServiceFactory {

	@Override
	public void close() {

	}

	@Override
	public Service openService() {
		return new MonitorJBPMLanrovo();
	}

}
