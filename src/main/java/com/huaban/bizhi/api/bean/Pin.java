/*
 * Holds everything about one pin, from its image URLs and thumb size to counts, promotion fields
 * and the optional live part, with chaining setters. Equality, hashing and the text form use pinid
 * alone.
 */
package com.huaban.bizhi.api.bean;

/** A wallpaper; equal by pinid. It is live when live.resouce is set. */
public class Pin {
	/**
	 * The nested holder for a live pin's resource string.
	 */
	public static class Live {
		private String resouce;

		public String getResouce() { return resouce; }
		public Live setResouce(String v) { resouce = v; return this; }
	}

	private String pinid;
	private String thumbUrl;
	private String previewUrl;
	private String pictureUrl;
	private String promotionUrl;
	/**
	 * A Boolean rather than a boolean, so it can also be null, meaning unset.
	 */
	private Boolean promotionDownload;
	private boolean showDetail;
	/**
	 * Thumb sizes default to 0 when not set.
	 */
	private int thumbWidth;
	private int thumbHeight;
	private String description;
	private int likeCount;
	private int downCount;
	private Live live;

	public String getPinid() { return pinid; }
	public Pin setPinid(String v) { pinid = v; return this; }
	public String getThumbUrl() { return thumbUrl; }
	public Pin setThumbUrl(String v) { thumbUrl = v; return this; }
	public String getPreviewUrl() { return previewUrl; }
	public Pin setPreviewUrl(String v) { previewUrl = v; return this; }
	public String getPictureUrl() { return pictureUrl; }
	public Pin setPictureUrl(String v) { pictureUrl = v; return this; }
	public String getPromotionUrl() { return promotionUrl; }
	public Pin setPromotionUrl(String v) { promotionUrl = v; return this; }
	public Boolean getPromotionDownload() { return promotionDownload; }
	public Pin setPromotionDownload(Boolean v) { promotionDownload = v; return this; }
	public boolean isShowDetail() { return showDetail; }
	public Pin setShowDetail(boolean v) { showDetail = v; return this; }
	public int getThumbWidth() { return thumbWidth; }
	public Pin setThumbWidth(int v) { thumbWidth = v; return this; }
	public int getThumbHeight() { return thumbHeight; }
	public Pin setThumbHeight(int v) { thumbHeight = v; return this; }
	public String getDescription() { return description; }
	public Pin setDescription(String v) { description = v; return this; }
	public int getLikeCount() { return likeCount; }
	public Pin setLikeCount(int v) { likeCount = v; return this; }
	public int getDownCount() { return downCount; }
	public Pin setDownCount(int v) { downCount = v; return this; }
	public Live getLive() { return live; }
	public Pin setLive(Live v) { live = v; return this; }

	@Override
	public boolean equals(Object o) {
		// Two pins with null ids are equal, and every other field may differ between equal pins.
		return o instanceof Pin && (pinid == null ? ((Pin) o).pinid == null : pinid.equals(((Pin) o).pinid));
	}

	@Override
	public int hashCode() {
		// Matches equals: the hash of the id, or 0 for a null id.
		return pinid == null ? 0 : pinid.hashCode();
	}

	@Override
	public String toString() {
		// Prints only the id, e.g. Pin(null) for a pin without one.
		return "Pin(" + pinid + ")";
	}
}
