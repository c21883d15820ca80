package com.be2lab_file.abstracts;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Activity whose screens are fragments placed in the container that getMainContainer names.
 */
public abstract class AFragmentActivity extends FragmentActivity {
	protected final String tag = getClass().getSimpleName();

	public abstract int getMainContainer();

	public void addView(Fragment fragment, String tag) {
		getSupportFragmentManager().beginTransaction().add(getMainContainer(), fragment, tag).commit();
	}

	public Fragment findFragmentByTag(String tag) {
		return getSupportFragmentManager().findFragmentByTag(tag);
	}
}
