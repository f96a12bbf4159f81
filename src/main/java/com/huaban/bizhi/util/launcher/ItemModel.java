package com.huaban.bizhi.util.launcher;

/** One row of the launcher's favourites table. */
public class ItemModel {
	public long _id;
	public String title;
	/** Intent.toUri form. */
	public String intent;
	/** 1 = shortcut, 2 = folder, 4 = widget (launcher values). */
	public int itemType;
	public int cellX;
	public int cellY;
	public int spanX;
	public int spanY;
	public String iconPackage;
	/** Encoded bitmap, or null. */
	public byte[] icon;
}
