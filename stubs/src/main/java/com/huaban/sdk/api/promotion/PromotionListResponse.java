// Stand-in for the promotion SDK's beans: the API server's promotion list.
package com.huaban.sdk.api.promotion;

import com.huaban.sdk.api.promotion.bean.Promotion;

public class PromotionListResponse {
	private Promotion[] promotions = new Promotion[0];

	public Promotion[] getPromotions() {
		return promotions;
	}

	public void setPromotions(final Promotion[] promotions) {
		this.promotions = promotions;
	}
}
