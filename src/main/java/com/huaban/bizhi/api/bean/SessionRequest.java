/*
 * Carries one device id, with a chaining setter.
 */
package com.huaban.bizhi.api.bean;

public class SessionRequest {
	private String deviceId;

	public String getDeviceId() { return deviceId; }
	public SessionRequest setDeviceId(String v) { deviceId = v; return this; }
}
