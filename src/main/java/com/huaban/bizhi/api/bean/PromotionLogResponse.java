/*
 * Carries one ok flag, false unless set.
 */
package com.huaban.bizhi.api.bean;

public class PromotionLogResponse {
	private boolean ok;

	public boolean isOk() { return ok; }
	public PromotionLogResponse setOk(boolean v) { ok = v; return this; }
}
