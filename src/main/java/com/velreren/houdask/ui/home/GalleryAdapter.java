/*
 * Supplies the views for a header carousel that looks endless: it reports 1000 items but cycles
 * through three pictures by position modulo the array length. Each view is sized to the full
 * screen width and a third of the screen height. It first tries to load a bitmap of that size
 * through ImageUtil and falls back to the bundled drawable.
 */
package com.velreren.houdask.ui.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velreren.houdask.R;
import com.velreren.houdask.util.ImageUtil;

public class GalleryAdapter extends BaseAdapter {

	Context mContext;
	WindowManager wm;
	/**
	 * Order matters: index i here must match the file name "t(i+1).png" built in getView.
	 */
	int[] res = {R.drawable.t1, R.drawable.t2, R.drawable.t3};

	public GalleryAdapter(Context context) {
		mContext = context;
		wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
	}
	@Override
	public int getCount() {
		// A fixed large count lets the gallery keep scrolling forward without reaching an end;
		// getItem and getItemId carry no data.
		return 1000;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a fresh inflate happens here; a recycled view is reused, and its size and image
			// are reset below on every call.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.gallery_item, null);
		}
		ImageView img = (ImageView) convertView.findViewById(R.id.home_img);
		int screenWidth = wm.getDefaultDisplay().getWidth();
		int screenHeight = wm.getDefaultDisplay().getHeight();
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(screenWidth, screenHeight / 3);
		img.setLayoutParams(layoutParams);

		// Example: position 4 gives 4 % 3 = 1, so this asks for "t2.png", and the fallback uses
		// res[1], which is R.drawable.t2.
		Bitmap bm = ImageUtil.getPicture("t" + (position % res.length + 1) + ".png", screenWidth, screenHeight / 3);
		if (bm != null) {
			img.setImageBitmap(bm);
		} else
			img.setImageResource(res[position % res.length]);

		return convertView;
	}

}
