/*
 * Registers this bundle's installation node service and program node service with the OSGi
 * framework when the bundle starts; stopping the bundle does nothing.
 */
package com.belmedex.millipede.cnc.impl;

import com.ur.urcap.api.contribution.InstallationNodeService;
import com.ur.urcap.api.contribution.ProgramNodeService;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

public class Activator implements BundleActivator {

   public Activator() {
	  super();
  }
	@Override
	public void start(BundleContext context) throws Exception {
	// Each service is registered with null properties, so it carries no extra service properties.
	context.registerService(InstallationNodeService.class, new Robot2CNCInstallationNodeService(), null);
	context.registerService(ProgramNodeService.class, new R2CProgramNodeService(), null);
		  }

	@Override
	public void stop(BundleContext bundleContext) throws Exception {
	
	}
}
