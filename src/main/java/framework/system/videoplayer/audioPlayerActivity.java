/*
 * Plays a single audio lesson through a bound PlayerService and mirrors playback on a seek bar and
 * two hh:mm:ss labels. Once the service connects, the activity registers a progress listener,
 * starts the URL from the intent, shows the total length and seeks to any saved position for the
 * current lesson. Progress values reach the views through myHandler. Every control first checks
 * audioService, which stays null until binding completes. Pressing back saves the position through
 * PlayerUtil.record and finishes, and onDestroy unbinds.
 */
package framework.system.videoplayer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.RecordManager;

import framework.system.videoplayer.util.PlayerUtil;

import java.util.ArrayList;
import java.util.List;

public class audioPlayerActivity extends Activity {
    /* 歌曲的名字 */
    public static List<String> mMusicList = new ArrayList<String>();

    private static final String MUSIC_PATH = "/mnt/sdcard/";

    public static int currentListItme = 0;

    private PlayerService audioService;

    public static SeekBar audioSeekBar = null;

    private ImageButton playButton = null;

    private ImageButton mFrontButton = null;

    private ImageButton mLastButton = null;

    private ImageButton exit = null;

    private TextView durationTextView = null;
    private TextView playedTextView = null;

    private TextView lessonNameTextView = null;

    private boolean isPaused = false;

    private AudioManager mAudioManager = null;
    private SeekBar audioVolume = null;

    private boolean isOnline = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_main);

        // These callbacks run on the main thread after onCreate has returned, so the views and
        // myHandler assigned further down are already set by the time they are used here.
        conn = new ServiceConnection() {
            public void onServiceDisconnected(ComponentName name) {
            }

            public void onServiceConnected(ComponentName name, IBinder service) {
                audioService = ((PlayerService.MsgBinder) service)
                        .getService();
                // Each progress value is sent as the message's what field, so the handler receives
                // the position as a plain int without building a message object.
                audioService.setOnProgressListener(new OnProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                        myHandler.sendEmptyMessage(progress);
                    }

                    @Override
                    public void onPlayError(MediaPlayer mp, int what, int extra) {
                        // The dialog cannot be cancelled and its only button just closes it.
                        // Nothing here restarts playback.
                        new AlertDialog.Builder(audioPlayerActivity.this)
                                .setTitle("播放已停止")
                                .setMessage("格式解析错误")
                                .setPositiveButton("确定",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialog,
                                                    int which) {

                                            }
                                        }).setCancelable(false).show();
                    }
                });
                recordManager = new RecordManager(audioPlayerActivity.this);

                // 默认进入的时候的文件地址
                Intent intent = audioPlayerActivity.this.getIntent();
                // The URL and the lesson name come from the CHOOSE_URL and LESSON_NAME extras of
                // the launching intent. A missing name is appended as the text "null".
                String url = intent.getStringExtra("CHOOSE_URL");
                String lessonName = "您正在收听的课件是：";
                lessonName += intent.getStringExtra("LESSON_NAME");
                lessonNameTextView.setText(lessonName);

                // Without a URL nothing is started and the duration label is left as it is, but a
                // saved position is still applied below.
                if (url != null) {
                    audioService.initParam(Uri.parse(url),
                            audioPlayerActivity.this);
                    if (url.contains("mnt")) {
                        isOnline = false;
                    } else {
                        isOnline = true;
                    }
                    audioService.playMusic();
                    // The button shows the pause icon while playing, which is the action the next
                    // tap performs. This matches isPaused starting out false.
                    playButton.setImageResource(R.drawable.video_pause);
                    // Worked example: a duration of 3725000 becomes the seek bar maximum. It gives
                    // i = 3725 seconds, hour 1, minute 62 reduced to 2, and second 5, shown as
                    // 01:02:05.
                    int i = audioService.audioDuration();
                    audioSeekBar.setMax(i);
                    i = i / 1000;
                    int hour = i / 3600;
                    int minute = i / 60;

                    int second = i % 60;
                    minute %= 60;
                    durationTextView.setText(String.format("%02d:%02d:%02d",
                            hour, minute, second));
                }

                // 获取记录
                Record record = recordManager
                        .getByLid(EastStudy.PLAYING_LESSON_ID);
                // The record is keyed by EastStudy.PLAYING_LESSON_ID, which
                // PlayerUtil.play(Lesson, ...) sets. Its time is the position PlayerUtil.record
                // saved from getCurrentPosition when back was pressed.
                if (record != null) { // 如果播放过则从上次播放时间继续播放
                    int playedTime = record.getTime();
                    if (playedTime >= 0)
                        audioService.seekTo(playedTime);
                }

            }
        };
        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates the service if it is not already running. The binding lasts
        // until onDestroy unbinds conn.
        bindService(intent, conn, Service.BIND_AUTO_CREATE);

        // Created on the main thread, so messages are handled there. Each one moves the seek bar
        // to msg.what and formats the same value into the played label, using the same hour,
        // minute and second split as the duration label.
        myHandler = new Handler() {
            public void handleMessage(Message msg) {

                int i = msg.what;
                audioSeekBar.setProgress(i);

                i = i / 1000;
                int hour = i / 3600;
                int minute = i / 60;

                int second = i % 60;
                minute %= 60;

                String curmSec = String.format("%02d:%02d:%02d", hour, minute,
                        second);
                playedTextView.setText(curmSec);
                super.handleMessage(msg);
            }
        };

        lessonNameTextView = (TextView) findViewById(R.id.audio_lesson_name);
        durationTextView = (TextView) findViewById(R.id.duration);
        playedTextView = (TextView) findViewById(R.id.curduration);
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        mFrontButton = (ImageButton) findViewById(R.id.btnFast);
        mLastButton = (ImageButton) findViewById(R.id.btnBack);
        audioSeekBar = (SeekBar) findViewById(R.id.seekbar);

        // Playback pauses while the thumb is being dragged and resumes on release, unless it had
        // been paused with the play button. Nothing happens before the service has connected.
        audioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (audioService != null && !isPaused) {
                    audioService.StartMusic();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
                if (audioService != null) {
                    audioService.PauseMusic();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekbar, int progress,
                    boolean fromUser) {
                // setProgress calls from myHandler also reach this listener, with fromUser false.
                // Without this check, every progress update would seek the player to where it
                // already is.
                if (fromUser && audioService != null) {
                    audioService.seekTo(progress);
                }
            }

        });

        /* 播放暂停的按钮事件 */
        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (audioService == null) {
                    return;
                }
                // isPaused flips after every tap, so taps alternate between resuming and pausing.
                if (isPaused) {
                    audioService.StartMusic();
                    playButton.setImageResource(R.drawable.video_pause);
                } else {
                    audioService.PauseMusic();
                    playButton.setImageResource(R.drawable.video_play);
                }
                isPaused = !isPaused;
            }
        });

        /* 快进按键 */
        mFrontButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (audioService != null) {
                    audioService.FastMusic();
                }
            }
        });
        /* 后退的按键 */
        mLastButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (audioService != null) {
                    audioService.BackMusic();
                }
            }
        });
    }

    private ServiceConnection conn;

    @Override
    protected void onDestroy() {
        // Pairs with the bindService call in onCreate.
        unbindService(conn);
        super.onDestroy();
    }

    private Handler myHandler;

    private RecordManager recordManager;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with no connected service skips the save and falls through to the default key
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && audioService != null) {
            PlayerUtil.record(this, audioService.getCurrentPosition(),
                    audioService.audioDuration());
            finish();
        }
        return super.onKeyDown(keyCode, event);

    }

}
