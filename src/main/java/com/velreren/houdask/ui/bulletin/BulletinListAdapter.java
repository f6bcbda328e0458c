package com.velreren.houdask.ui.bulletin;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.Bulletin;
import com.velreren.houdask.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * Feeds bulletin entries to a list view, one row per element of the given list, which it holds by
 * reference, so changes to that list show after the data is refreshed. Each row is filled with the
 * title and with the date formatted by DateUtil.toString with a null second argument. Item ids are
 * simply the positions.
 */
public class BulletinListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<Bulletin> list;

	public BulletinListAdapter(Context context, List<Bulletin> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Bulletin getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated only when the list offers no recycled view. Otherwise the old view
		// is refilled.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.bulletin_item, null);
		}
		Bulletin b = getItem(position);
		((TextView) convertView.findViewById(R.id.bulletin_item_id)).setText(b.getTitle());
		((TextView) convertView.findViewById(R.id.bulletin_item_time_id)).setText(DateUtil.toString(new Date(b.getDate()), null));
		return convertView;
	}
}
