/*
 * Plays the file whose path comes in the intent's PLAYING_URI extra in a VideoView with playback
 * controls. On back it hands the position and duration to PlayerUtil.record and then finishes.
 */
package framework.system.videoplayer;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;

import framework.system.videoplayer.util.PlayerUtil;

/**
 * 播放已下载的课件，返回时保存播放记录。
 */
public class VideoPlayerActivity extends Activity {
	private VideoView mVideoView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoview);
		mVideoView = (VideoView) findViewById(R.id.vv);
		mVideoView.setMediaController(new MediaController(this));
		mVideoView.setVideoPath(getIntent().getStringExtra(EastStudy.PLAYING_URI));
		mVideoView.start();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Both values are in milliseconds, as VideoView reports them, and are read before
			// finish is called.
			PlayerUtil.record(this, mVideoView.getCurrentPosition(), mVideoView.getDuration());
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
}
