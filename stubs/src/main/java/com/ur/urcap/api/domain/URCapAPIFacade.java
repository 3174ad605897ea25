/* Stand-in for PolyScope's URCap API, which is not to be had here: only what the plug-in and the PolyScope stand-in call. */
package com.ur.urcap.api.domain;

/** The host hands in its SystemAPI with setSystemAPI before it starts the plug-in. */
public final class URCapAPIFacade {
	private static volatile SystemAPI systemAPI;

	private URCapAPIFacade() {
	}

	public static void setSystemAPI(SystemAPI api) {
		systemAPI = api;
	}

	public static SystemAPI getSystemAPI() {
		return systemAPI;
	}
}
