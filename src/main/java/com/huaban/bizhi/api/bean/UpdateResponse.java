/*
 * Holds the newer flag together with a version, description and URL. The flag is false and the
 * strings null until set, and the setters return this for chaining.
 */
package com.huaban.bizhi.api.bean;

public class UpdateResponse {
	private boolean newer;
	private String version;
	private String desc;
	private String url;

	public boolean isNewer() { return newer; }
	public UpdateResponse setNewer(boolean v) { newer = v; return this; }
	public String getVersion() { return version; }
	public UpdateResponse setVersion(String v) { version = v; return this; }
	public String getDesc() { return desc; }
	public UpdateResponse setDesc(String v) { desc = v; return this; }
	public String getUrl() { return url; }
	public UpdateResponse setUrl(String v) { url = v; return this; }
}
