/*
 * Starts an OSGi framework, opens a ProfileServiceTracker on its bundle context, and checks that
 * getService follows an IProfileService as it is registered under that interface's name and then
 * unregistered.
 */
package org.lanrovo.components.bpm.profile;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.eclipse.ebpm.workflow.api.IProfileService;
import org.junit.Test;
import org.lanrovo.example.Hosts;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

public class ProfileServiceTrackerTest {

	@Test
	public void tracksTheRegisteredProfileService() throws Exception {
		Framework framework = Hosts.startFramework();
		try {
			BundleContext context = framework.getBundleContext();
			ProfileServiceTracker tracker = new ProfileServiceTracker(context);
			tracker.open();
			// The tracker is opened before anything is registered, so it is expected to start
			// empty.
			assertNull(tracker.getService());
			IProfileService profileService = new IProfileService() {
			};
			ServiceRegistration<?> registration = context.registerService(IProfileService.class.getName(), profileService, null);
			assertSame(profileService, tracker.getService());
			registration.unregister();
			assertNull(tracker.getService());
		} finally {
			// Stopping in finally means a failed assertion cannot leave the framework running.
			framework.stop();
		}
	}
}
