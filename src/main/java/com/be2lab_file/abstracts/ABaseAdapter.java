/*
 * Adapts an ArrayList to an AdapterView: subclasses supply a holder for each new row, and getView
 * inflates that holder's layout once, stores the holder in the row's tag and binds the current
 * item on every call.
 */
package com.be2lab_file.abstracts;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * List adapter that inflates each row from its holder's layout and binds the item through it.
 */
public abstract class ABaseAdapter<T> extends BaseAdapter {
	protected Activity activity;
	protected ArrayList<T> list;

	public ABaseAdapter(Activity activity, ArrayList<T> list) {
		this.activity = activity;
		this.list = list;
	}

	public abstract AViewHolder<T> getViewHolder();

	public void setList(ArrayList<T> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public T getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		AViewHolder<T> holder;
		// Only a new row gets a holder and an inflation; a recycled row takes its holder back from
		// the tag.
		if (convertView == null) {
			holder = getViewHolder();
			convertView = activity.getLayoutInflater().inflate(holder.getLayout(), parent, false);
			holder.setView(convertView);
			convertView.setTag(holder);
		} else {
			holder = (AViewHolder<T>) convertView.getTag();
		}
		// Runs for new and recycled rows alike, so setItem has to reset every view the earlier
		// item may have set.
		holder.setItem(list.get(position));
		return convertView;
	}
}
