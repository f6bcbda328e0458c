/*
 * Feeds chat messages to a list using two row layouts, left for the teacher and right for the
 * user, chosen by message type. Each row shows the time, the sender name and the text, and an
 * image decoded from a local path when one is given.
 */
package com.velreren.houdask.ui.chat;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.Chat;
import com.velreren.houdask.util.DateUtil;

import java.util.Date;
import java.util.List;

/**
 * 聊天列表：老师的消息在左，自己的（type 1）在右。
 */
public class ChatMsgViewAdapter extends BaseAdapter {
	private static final int TYPE_TEACHER = 0;
	private static final int TYPE_MINE = 1;

	private final LayoutInflater mInflater;
	private final List<Chat> chats;

	public ChatMsgViewAdapter(Context context, List<Chat> chats) {
		mInflater = LayoutInflater.from(context);
		this.chats = chats;
	}

	@Override
	public int getCount() {
		return chats.size();
	}

	@Override
	public Chat getItem(int position) {
		return chats.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 1 gives the right-hand layout and every other value the left. The type is unboxed,
		// so it must not be null.
		return getItem(position).getType() == 1 ? TYPE_MINE : TYPE_TEACHER;
	}

	@Override
	public int getViewTypeCount() {
		// Matches the two codes above, and the list keeps a separate pool of recycled views for
		// each.
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Chat chat = getItem(position);
		// Because recycling is by view type, a reused view already has the layout this position
		// needs.
		if (convertView == null) {
			convertView = mInflater.inflate(getItemViewType(position) == TYPE_MINE
					? R.layout.chatting_item_msg_text_right : R.layout.chatting_item_msg_text_left, null);
		}
		((TextView) convertView.findViewById(R.id.tv_sendtime)).setText(DateUtil.toString(new Date(chat.getDate()), null));
		((TextView) convertView.findViewById(R.id.tv_username)).setText(chat.getName());
		((TextView) convertView.findViewById(R.id.tv_chatcontent)).setText(chat.getContent());
		ImageView photo = (ImageView) convertView.findViewById(R.id.iv_chatcontent);
		// Both branches set visibility because a recycled row may still show the previous
		// message's image.
		if (chat.getPhoto() != null && chat.getPhoto().length() > 0) {
			photo.setImageBitmap(BitmapFactory.decodeFile(chat.getPhoto()));
			photo.setVisibility(View.VISIBLE);
		} else {
			photo.setVisibility(View.GONE);
		}
		return convertView;
	}
}
