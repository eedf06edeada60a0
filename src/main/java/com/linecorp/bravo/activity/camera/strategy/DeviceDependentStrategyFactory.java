/*
 * Picks a camera strategy from an exact match on the Build.MODEL string, returning a new instance
 * on every call.
 */
package com.linecorp.bravo.activity.camera.strategy;

import android.os.Build;

public class DeviceDependentStrategyFactory {
	static final String GALAXY_NEXUS_MODEL = "Galaxy Nexus";

	public static DeviceDependentStrategy getStrategy() {
		if (android.os.Build.MODEL.equals(GALAXY_NEXUS_MODEL)) {
			return new GalaxyNexusDependentStrategyImpl();
		}
		return new DefaultDeviceDependentStrategyImpl();
	}
}
