/*
 * Fetches the promotion list without a cache and normalises the reply before passing it on.
 */
package com.huaban.bizhi.loader;

import com.huaban.bizhi.RoseApplication;
import com.huaban.sdk.api.promotion.PromotionListRequest;
import com.huaban.sdk.api.promotion.PromotionListResponse;
import com.huaban.sdk.api.promotion.bean.Promotion;

/** Loads the promoted apps; a failed load hands an empty list, never null. */
public class PromotionLoader {

	public interface PromotionListener {
		void onLoaded(PromotionListResponse resp, boolean isFromMem);
	}

	private final RoseApplication _app;

	public PromotionLoader(final RoseApplication app) {
		_app = app;
	}

	public void load(final PromotionListener listener) {
		CachableLoader.send(_app, new PromotionListRequest(), PromotionListResponse.class,
				new CachableLoader.OnLoadedListener<PromotionListResponse>() {
			@Override
			public void onLoaded(PromotionListResponse resp, final boolean fromCache) {
				// A failed request arrives as null and is replaced by an empty response, whose
				// missing array then becomes an empty one.
				if (resp == null) {
					resp = new PromotionListResponse();
				}
				if (resp.getPromotions() == null) {
					resp.setPromotions(new Promotion[0]);
				}
				// isFromMem is always false, since CachableLoader.send never reads a cache.
				listener.onLoaded(resp, false);
			}
		});
	}
}
