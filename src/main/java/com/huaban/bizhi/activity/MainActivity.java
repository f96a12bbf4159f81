/*
 * Entry activity that does its work in onCreate and then finishes itself at once. On the first
 * creation in the process it initializes the application's business objects. It then either takes
 * the shell path (ShellFragment, adding a shortcut only if none is on the launcher) or the normal
 * path (LogoFragment, adding a shortcut once). The static started flag is shared by every instance
 * in the process. Shortcuts it creates carry a "_from_"="shortcut" extra, so launches from them
 * skip the shell check.
 */
package com.huaban.bizhi.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.huaban.bizhi.R;
import com.huaban.bizhi.RoseApplication;
import com.huaban.bizhi.fragment.LogoFragment;
import com.huaban.bizhi.fragment.ShellFragment;
import com.huaban.bizhi.helper.FragmentHelper;
import com.huaban.bizhi.helper.PreferenceHelper;
import com.huaban.bizhi.helper.ShellHelper;
import com.huaban.bizhi.util.launcher.ItemModel;
import com.huaban.bizhi.util.launcher.LauncherHolder;
import com.huaban.bizhi.util.launcher.LauncherPage;
import com.huaban.bizhi.util.launcher.LauncherScreen;

import java.util.List;

public class MainActivity extends Activity {
	
	/**
	 * Static, so it outlives each finished instance and resets only when the process restarts; it
	 * limits business-object setup and shortcut creation to the first launch per process.
	 */
	private static boolean started = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (!started) {
			((RoseApplication) this.getApplication()).initBusinessObjs();
		}
		
		//	check If Need Create ShortCut From Shell
		boolean needCheck = !isFromShortCut(this.getIntent());
		// A launch from the shortcut always takes the logo path, even in a shell build.
		if (needCheck && ShellHelper.isShell(getBaseContext())) {
			shellShortcut();
			FragmentHelper.startFragment(this, ShellFragment.class.getCanonicalName());
		} else {
			createShortcut();
			FragmentHelper.startFragment(this, LogoFragment.class.getCanonicalName());
		}
		// Set before finish so any later onCreate in this process skips setup; the activity never
		// stays on screen.
		started = true;
		finish();
	}
	
	private static boolean isFromShortCut(final Intent intent) {
		return (null != intent && "shortcut".equals(intent.getStringExtra("_from_")));
	}
	
	private void shellShortcut() {
		// Reads the launcher's own layout so a shortcut already on the home screen is not
		// requested again.
		if (!isShortCutExist()) {
			createShortcut();
		}
	}
	
	//	创建桌面ShortCut
	private void createShortcut(){
		// Both guards must pass: first launch in this process and no stored record of an earlier
		// shortcut, after which the preference blocks all later attempts.
		if (!started && !PreferenceHelper.isShortCutCreated()) {
			createShortcut(getApplicationContext(), MainActivity.class, R.drawable.ic_shortcut, getString(R.string.shortcut_name));
			PreferenceHelper.setShortCutCreated();
		}
	}
	
	private static void createShortcut(Context context,
			Class<?> _class, int iconId, String appName){
		
		// Sent as a broadcast for the launcher to handle; nothing here confirms the shortcut was
		// actually added.
		Intent addIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		
		Parcelable icon = Intent.ShortcutIconResource.fromContext(context, iconId);
		
		Intent myIntent = new Intent(context, _class);
		myIntent.setAction(Intent.ACTION_MAIN);
		myIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		myIntent.putExtra("_from_", "shortcut");
		
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
		// Asks the launcher not to add a second copy if one with this name already exists.
		addIntent.putExtra("duplicate", false);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myIntent);
		
		context.sendBroadcast(addIntent);
	}

	private boolean isShortCutExist(){
		// Returns false whenever the launcher data cannot be read (null screen, no pages), so the
		// caller will then request a shortcut.
		LauncherScreen screen = LauncherHolder.getSet(this);
		if (screen == null) return false; 
		List<LauncherPage> page = screen.getScrollPages();
		if (page == null || page.size() == 0){
			return false;
		}
		
		for(LauncherPage mPage : page){
			List<ItemModel> items = mPage.getItems();
			if (items != null && items.size() > 0){
				for (ItemModel info : items) {
					// Matches on the visible title only, so any item titled with the shortcut name
					// counts as present.
					if (getString(R.string.shortcut_name).equals(info.title))
						return true;
				}
			}
		}
		return false;
	}
}
