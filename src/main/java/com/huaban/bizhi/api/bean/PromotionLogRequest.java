/*
 * Carries one promotion URL, with a chaining setter.
 */
package com.huaban.bizhi.api.bean;

public class PromotionLogRequest {
	private String promotionUrl;

	public String getPromotionUrl() { return promotionUrl; }
	public PromotionLogRequest setPromotionUrl(String v) { promotionUrl = v; return this; }
}
