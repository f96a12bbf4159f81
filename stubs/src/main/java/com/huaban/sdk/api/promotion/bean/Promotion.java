// Stand-in for the promotion SDK's beans: one promoted app.
package com.huaban.sdk.api.promotion.bean;

public class Promotion {
	private String promotionUrl;
	private String appName;
	private String pictureUrl;

	public String getPromotionUrl() {
		return promotionUrl;
	}

	public void setPromotionUrl(final String promotionUrl) {
		this.promotionUrl = promotionUrl;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(final String appName) {
		this.appName = appName;
	}

	public String getPictureUrl() {
		return pictureUrl;
	}

	public void setPictureUrl(final String pictureUrl) {
		this.pictureUrl = pictureUrl;
	}
}
