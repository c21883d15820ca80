package com.be2lab_file.abstracts;

import android.view.View;

/**
 * One list row: its layout, the views found in it, and the item shown.
 */
public abstract class AViewHolder<T> {
	public abstract int getLayout();

	public abstract void setView(View convertView);

	public abstract void setItem(T item);
}
