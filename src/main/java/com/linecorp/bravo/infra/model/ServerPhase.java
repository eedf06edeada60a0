/*
 * Gives each server phase its API, OBS and CDN base domains, which stay fixed per constant and are
 * exposed only through getters.
 */
package com.linecorp.bravo.infra.model;

public enum ServerPhase {
	
	/**
	 * ALPHA and BETA share the same domains. Only STAGE and RELEASE use https, and only for their
	 * API domain.
	 */
	ALPHA("http://api.beta.example", "http://obs.beta.example", "http://cdn.beta.example"),
	BETA("http://api.beta.example", "http://obs.beta.example", "http://cdn.beta.example"),
	STAGE("https://api.rc.example", "http://obs.rc.example", "http://cdn.example"),
	RELEASE("https://api.example", "http://obs.example", "http://cdn.example"); 
	
	private String apiServerDomain;
	
	private String obsServerDomain;
	
	private String cdnServerDomain;
	
	private ServerPhase(String apiServer, String obsServer, String cdnServer) {
		this.apiServerDomain = apiServer;
		this.obsServerDomain = obsServer;
		this.cdnServerDomain = cdnServer;
	}
	
	public String getApiServerDomain() {
		return apiServerDomain;
	}


	public String getObsServerDomain() {
		return obsServerDomain;
	}

	public String getCdnServerDomain() {
		return cdnServerDomain;
	}


}
