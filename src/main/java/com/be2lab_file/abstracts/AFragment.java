package com.be2lab_file.abstracts;

import android.support.v4.app.Fragment;

/**
 * Fragment of an AFragmentActivity that places its own panels through the child fragment manager.
 */
public abstract class AFragment extends Fragment {
	protected final String tag = getClass().getSimpleName();

	public AFragmentActivity getAFragmentActivity() {
		return (AFragmentActivity) getActivity();
	}

	public Fragment findChildFragmentByTag(String tag) {
		return getChildFragmentManager().findFragmentByTag(tag);
	}

	public void addChildView(Fragment fragment, int containerId, String tag) {
		getChildFragmentManager().beginTransaction().add(containerId, fragment, tag).commit();
	}
}
