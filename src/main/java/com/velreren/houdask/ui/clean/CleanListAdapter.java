package com.velreren.houdask.ui.clean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.Lesson;

import java.util.List;

/**
 * Shows lessons on the clean screen. Each row has the lesson name, a tick that mirrors the
 * lesson's check field, and an audio or video icon. Views found on first inflate are cached in a
 * holder stored as the row's tag, so recycled rows skip the lookups.
 */
public class CleanListAdapter extends BaseAdapter {
	private final LayoutInflater mInflater;
	private final List<Lesson> list;

	public CleanListAdapter(Context context, List<Lesson> list) {
		mInflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Lesson getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.clean_item, null);
			holder = new ViewHolder();
			holder.tv = (TextView) convertView.findViewById(R.id.item_id);
			holder.cb = (CheckedTextView) convertView.findViewById(R.id.clean_check);
			holder.iv = (ImageView) convertView.findViewById(R.id.imageView1);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Lesson l = getItem(position);
		holder.tv.setText(l.getName());
		// The tick is re-read from the lesson on every bind, so changing check and refreshing the
		// list is what changes it; the row holds no state of its own.
		holder.cb.setChecked(l.check);
		// 3 表示音频课程
		holder.iv.setImageResource(l.getType() != null && l.getType() == 3 ? R.drawable.audio_img : R.drawable.video_img);
		return convertView;
	}
}
