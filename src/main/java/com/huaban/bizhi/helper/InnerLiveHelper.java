/*
 * Reads the live wallpapers bundled in assets. getList parses the JSON list into Pin objects,
 * isInner tells a bundled pin by its id prefix, and genInnerDrawable loads that pin's PNG preview.
 */
package com.huaban.bizhi.helper;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.JSON;
import com.huaban.bizhi.api.bean.Pin;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The live wallpapers packaged with the app: assets/inner/list.json lists their pins (ids start
 * with "inner-"), and assets/inner/&lt;pinid&gt;.png is each one's preview.
 */
public class InnerLiveHelper {

	private static final Logger LOG = LoggerFactory.getLogger(InnerLiveHelper.class);
	private static final String DIR = "inner/";

	public static List<Pin> getList(final Context ctx) {
		// Try-with-resources closes the asset stream; any failure, from a missing file to bad
		// JSON, is logged and yields null rather than an empty list.
		try (InputStream is = ctx.getAssets().open(DIR + "list.json")) {
			return JSON.parseArray(new String(is.readAllBytes(), StandardCharsets.UTF_8), Pin.class);
		} catch (Exception e) {
			LOG.warn("no inner list: {}", e.toString());
			return null;
		}
	}

	public static boolean isInner(final Pin pin) {
		return pin != null && pin.getPinid() != null && pin.getPinid().startsWith("inner-");
	}

	public static Drawable genInnerDrawable(final Context ctx, final Pin pin) {
		// The asset name is built inside the resource clause, so a null pin or a missing PNG is
		// caught below and returns null.
		try (InputStream is = ctx.getAssets().open(DIR + pin.getPinid() + ".png")) {
			return new BitmapDrawable(ctx.getResources(), BitmapFactory.decodeStream(is));
		} catch (Exception e) {
			LOG.warn("no inner preview for {}: {}", pin, e.toString());
			return null;
		}
	}
}
