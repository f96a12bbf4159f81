// Stand-in for the promotion SDK's beans: asks the API server for the promotion list (no fields).
package com.huaban.sdk.api.promotion;

public class PromotionListRequest {
}
