/*
 * Keeps the current server phase in a static field, starting at RELEASE; setServerPhase replaces
 * it process-wide.
 */
package com.linecorp.bravo.infra.model;

public class ServerPhaseHolder {
	
	/**
	 * Server phase (current use phase)
	 */
	private static ServerPhase serverPhase;
	
	static {
		// Until setServerPhase runs, callers get RELEASE.
		serverPhase = ServerPhase.RELEASE;
	}
	
	private ServerPhaseHolder() {}
	
	public static void setServerPhase(ServerPhase lineApiServerPhase) {
		serverPhase = lineApiServerPhase;
	}
	
    public static ServerPhase getServerPhase() {
    	return serverPhase;
    }

}
