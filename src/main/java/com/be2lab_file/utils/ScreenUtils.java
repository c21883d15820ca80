/*
 * Fills a new DisplayMetrics from the activity window's default display, giving its pixel size and
 * density.
 */
package com.be2lab_file.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScreenUtils {
	public static DisplayMetrics getScreenSize(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
