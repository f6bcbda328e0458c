/*
 * Plays one audio source through a MediaPlayer owned by a bound service. Once playMusic starts it,
 * the service reports the position to a listener about once a second on its handler. initParam
 * must run before any playback or seek method, since they all use the player it creates; calling
 * it again releases the previous player. Errors go to the listener, and destroying the service
 * releases the player and stops the reports.
 */
package framework.system.videoplayer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

/**
 * 音频播放服务：用 MediaPlayer 播放一个音源，播放时大约每秒报告一次位置（毫秒）。
 */
public class PlayerService extends Service {
	/** 快进、后退的步长（毫秒） */
	private static final int SKIP_MS = 5000;

	private MediaPlayer mMediaPlayer;
	private OnProgressListener mListener;
	private final Handler mHandler = new Handler();
	private final IBinder mBinder = new MsgBinder();

	private final Runnable mProgressTask = new Runnable() {
		public void run() {
			if (mMediaPlayer != null && mMediaPlayer.isPlaying() && mListener != null) {
				mListener.onProgress(mMediaPlayer.getCurrentPosition());
			}
			// Reschedules itself even while paused, so the loop runs until release removes it.
			mHandler.postDelayed(this, 1000);
		}
	};

	public class MsgBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void setOnProgressListener(OnProgressListener listener) {
		mListener = listener;
	}

	public void initParam(Uri uri, Context context) {
		release();
		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			public boolean onError(MediaPlayer mp, int what, int extra) {
				if (mListener != null) {
					mListener.onPlayError(mp, what, extra);
				}
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// a completion listener.
				return true;
			}
		});
		try {
			mMediaPlayer.setDataSource(context, uri);
			// Prepares synchronously; on failure the trace is printed and the player is left
			// unprepared.
			mMediaPlayer.prepare();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void playMusic() {
		mMediaPlayer.start();
		// Removing first keeps a second playMusic call from starting a second loop that would
		// double the reports.
		mHandler.removeCallbacks(mProgressTask);
		mHandler.post(mProgressTask);
	}

	public void StartMusic() {
		mMediaPlayer.start();
	}

	public void PauseMusic() {
		if (mMediaPlayer.isPlaying()) {
			mMediaPlayer.pause();
		}
	}

	public void FastMusic() {
		// Example: at 58000 of 60000 ms the target is min(63000, 60000) = 60000; BackMusic at 3000
		// clamps -2000 to 0.
		seekTo(Math.min(getCurrentPosition() + SKIP_MS, audioDuration()));
	}

	public void BackMusic() {
		seekTo(Math.max(getCurrentPosition() - SKIP_MS, 0));
	}

	public void seekTo(int ms) {
		mMediaPlayer.seekTo(ms);
	}

	public int audioDuration() {
		return mMediaPlayer.getDuration();
	}

	public int getCurrentPosition() {
		return mMediaPlayer.getCurrentPosition();
	}

	private void release() {
		mHandler.removeCallbacks(mProgressTask);
		if (mMediaPlayer != null) {
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
	}

	@Override
	public void onDestroy() {
		release();
		super.onDestroy();
	}
}
