/*
 * Tracks OSGi services registered under the IProfileService interface name in the given bundle
 * context, with no customizer.
 */
package org.lanrovo.components.bpm.profile;

import org.eclipse.ebpm.workflow.api.IProfileService;
import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

@SuppressWarnings("rawtypes")
public class ProfileServiceTracker extends ServiceTracker {

	public ProfileServiceTracker(BundleContext context) {
		super(context, IProfileService.class.getName(), null);
	}

}
