/*
 * Carries one session string, with a chaining setter.
 */
package com.huaban.bizhi.api.bean;

public class SessionResponse {
	private String session;

	public String getSession() { return session; }
	public SessionResponse setSession(String v) { session = v; return this; }
}
