/*
 * Carries one version string, with a chaining setter.
 */
package com.huaban.bizhi.api.bean;

public class UpdateRequest {
	private String version;

	public String getVersion() { return version; }
	public UpdateRequest setVersion(String v) { version = v; return this; }
}
