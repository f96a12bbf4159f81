/*
 * Starts ContainerActivity with the class name of the fragment to host in the "_fragment_" extra
 * and its arguments Bundle in "_arguments_". showPreview and showWaterfull fill the Bundle,
 * start() packs it into an Intent, and startFragmentByIntent launches it with optional transition
 * animations. releaseAllImages walks a view tree to clear image drawables.
 */
package com.huaban.bizhi.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.huaban.bizhi.activity.ContainerActivity;
import com.huaban.bizhi.fragment.PreviewFragment;
import com.huaban.bizhi.fragment.WaterfallFragment;

import org.jocean.android.view.SmartImageView;

/** Opens fragments in ContainerActivity and frees the images of a view tree. */
public class FragmentHelper {

	public static void startFragment(final Context ctx, final String fragment) {
		final Intent intent = new Intent(ctx, ContainerActivity.class);
		intent.putExtra("_fragment_", fragment);
		// Starting an activity from a non-Activity context, such as the application, needs a new
		// task or Android refuses the start.
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		ctx.startActivity(intent);
	}

	public static void startFragmentByIntent(final Activity activity, final Intent intent) {
		intent.setClass(activity, ContainerActivity.class);
		activity.startActivity(intent);
		// The animations come from the optional "_anim_enter_" and "_anim_exit_" extras, where 0
		// means none; the override is skipped only when both are 0.
		final int enter = intent.getIntExtra("_anim_enter_", 0);
		final int exit = intent.getIntExtra("_anim_exit_", 0);
		if (enter != 0 || exit != 0) {
			// This must follow startActivity for the transition to apply to that start.
			activity.overridePendingTransition(enter, exit);
		}
	}

	public static void showPreview(final Activity activity, final String sectionTag, final String listId,
			final int index) {
		final Bundle args = new Bundle();
		args.putString("section_tag", sectionTag);
		args.putString("list_id", listId);
		args.putInt("index", index);
		start(activity, PreviewFragment.class, args);
	}

	public static void showWaterfull(final Activity activity, final String category, final String title,
			final String subListId) {
		final Bundle args = new Bundle();
		args.putString("section_tag", category);
		args.putString("ext_title", title);
		args.putString("list_id", subListId);
		// Only the "home-body" category gets a header; a null category compares false.
		args.putBoolean(WaterfallFragment.KEY_HASHEAD, "home-body".equals(category));
		start(activity, WaterfallFragment.class, args);
	}

	private static void start(final Activity activity, final Class<?> fragment, final Bundle args) {
		final Intent intent = new Intent();
		// ContainerActivity receives the full class name, e.g.
		// com.huaban.bizhi.fragment.PreviewFragment.
		intent.putExtra("_fragment_", fragment.getCanonicalName());
		intent.putExtra("_arguments_", args);
		startFragmentByIntent(activity, intent);
	}

	/** Drops the drawable of every SmartImageView under the view (null-safe). */
	public static void releaseAllImages(final View view) {
		// Depth-first: a SmartImageView ends the descent, and a null view or any other leaf fails
		// both checks and does nothing.
		if (view instanceof SmartImageView) {
			((SmartImageView) view).replaceDrawable(null);
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				releaseAllImages(group.getChildAt(i));
			}
		}
	}

	public static void releaseImageViewableBitmaps(final View view) {
		releaseAllImages(view);
	}
}
