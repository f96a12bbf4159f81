package com.huaban.bizhi.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/** Hosts one fragment named by the "_fragment_" extra, with "_arguments_" as its arguments. */
public class ContainerActivity extends FragmentActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A recreated activity gets its fragment back from the saved state.
		if (savedInstanceState == null) {
			final Intent intent = getIntent();
			final Fragment fragment = Fragment.instantiate(this, intent.getStringExtra("_fragment_"),
					intent.getBundleExtra("_arguments_"));
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}

	@Override
	public void onBackPressed() {
		final Fragment fragment = getSupportFragmentManager().findFragmentById(android.R.id.content);
		if (fragment instanceof OnBackListener && ((OnBackListener) fragment).onBack()) {
			return;
		}
		super.onBackPressed();
	}
}
