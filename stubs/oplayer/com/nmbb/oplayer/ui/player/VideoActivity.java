/*
 * Stand-in for the video player screen of the outside player library (com.nmbb.oplayer), which no
 * package registry serves. It plays the intent's data URI in a plain VideoView from the extra
 * "startPosition" (seconds); on back it saves the play record and sends "su.player.end" with the
 * position and duration in seconds.
 */
package com.nmbb.oplayer.ui.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import framework.system.videoplayer.util.PlayerUtil;

public class VideoActivity extends Activity {
	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mVideoView = new VideoView(this);
		setContentView(mVideoView);
		setTitle(getIntent().getStringExtra("displayName"));
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideoURI(getIntent().getData());
		mVideoView.seekTo((int) (getIntent().getFloatExtra("startPosition", 0) * 1000));
		mVideoView.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			int position = mVideoView.getCurrentPosition();
			int duration = mVideoView.getDuration();
			PlayerUtil.record(this, position, duration);
			Intent intent = new Intent("su.player.end");
			intent.putExtra("vcurrpos", position / 1000f);
			intent.putExtra("vduation", duration / 1000f);
			sendBroadcast(intent);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
