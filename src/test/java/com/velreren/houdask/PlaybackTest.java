/*
 * Robolectric tests that follow a lesson from the start of playback to the records it leaves
 * behind. A page call opens the video player, and the audio player is bound to a live
 * PlayerService. Favourites are downloaded and played from disk, and the my-course list deletes
 * records. Each player writes a Record through RecordManager when left with back, and the listen
 * and my-course lists read those same records, so most checks confirm that one screen's saved
 * position shows up on the next.
 */
package com.velreren.houdask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.nmbb.oplayer.ui.player.VideoActivity;
import com.velreren.houdask.Upgrade.AsyncUpdateRunner;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.manager.RecordManager;
import com.velreren.houdask.ui.allcourse.AllCourseActivity;
import com.velreren.houdask.ui.favor.FavorCourseActivity;
import com.velreren.houdask.ui.favor.FavorListAdapter;
import com.velreren.houdask.ui.home.HomeActivity;
import com.velreren.houdask.ui.listen.ListenListActivity;
import com.velreren.houdask.ui.mycourse.MyCourseActivity;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.atomic.AtomicReference;

import framework.system.videoplayer.PlayerService;
import framework.system.videoplayer.VideoPlayerActivity;
import framework.system.videoplayer.audioPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends AppTestBase {

	/** The view the video player plays in: its content view. */
	private static VideoView videoView(VideoActivity video) {
		// Assumes the VideoView is the first child of the content frame, so the cast holds only
		// while VideoActivity puts the player straight into it.
		return (VideoView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void aPagesPlaySavesARecordThatListenHistoryAndMyCourseListAndResume() throws Exception {
		MainActivity main = startMain();
		AllCourseActivity all = tab(main, MainActivity.TAB_TAG_ALLCOURSE);
		((AllCourseActivity) api(all)).play(lessonJson(201, "刑法总论 试听", 1, 1, "xf101.mp4"), "30");

		// The start offset "30" is in seconds, and the player turns it into 30 × 1000 = 30000 ms,
		// which getCurrentPosition reports below.
		VideoActivity video = startedActivity(VideoActivity.class);
		assertEquals("http://hdmobile.lessons.example/files/xf101.mp4", video.getIntent().getDataString());
		VideoView view = videoView(video);
		assertEquals(30000, view.getCurrentPosition());
		// The duration has to be set before back, because the record's total is taken when the
		// player closes: 600000 ms is stored and later shown as 10分钟.
		shadowOf(view).setDuration(600000);
		back(video);
		assertTrue(video.isFinishing());
		Record record = new RecordManager(app).getByLid(201);
		assertEquals(30000, (int) record.getTime());
		assertEquals(600000, (int) record.getTotal());
		// After the player closes, the page that asked for playback is told where it stopped, in
		// seconds: 30000 ms / 1000 gives 30.0.
		assertEquals("javascript:javaSeekTo(30.0)",
				shadowOf(web(all)).getLastLoadedUrl());

		ListenListActivity listen = tab(main, "ListenListActivity");
		ListView list = (ListView) listen.findViewById(R.id.listen_list);
		shadowOf(list).populateItems();
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getChildAt(0);
		assertEquals("刑法总论 试听", ((TextView) row.findViewById(R.id.item_id)).getText().toString());
		// The row formats the record's time of 30000 ms as 30秒 and its total of 600000 ms, which
		// is 600 s, as 10分钟.
		assertEquals("上次学习至:30秒    总学时:10分钟", ((TextView) row.findViewById(R.id.listen_time_id)).getText().toString());
		row.findViewById(R.id.imageView2).performClick();
		// The resume button passes the record's time back as the float extra startPosition, in
		// seconds, so 30000 ms becomes 30.0.
		assertEquals(30.0f, shadowOf(app).getNextStartedActivity().getFloatExtra("startPosition", -1), 0);
		// Not on the card: the record's url is sent to the server for the lesson's address.
		assertTrue(server.requests.stream().anyMatch(r -> r.startsWith("/files/xf101.mp4&tqpadsn=hd0001&tqpadmac=")));
		// a tap on the row itself names no declared screen; it must not end the app
		shadowOf(app).checkActivities(true);
		// With activity checking on, starting an intent that matches no declared activity throws,
		// so this click passes only if the app copes with that case itself. The finally block
		// turns the check off again for the rest of the test.
		try {
			shadowOf(list).performItemClick(0);
		} finally {
			shadowOf(app).checkActivities(false);
		}

		MyCourseActivity mine = tab(main, "MyCourseActivity");
		ListView courses = (ListView) mine.findViewById(R.id.listen_list);
		shadowOf(courses).populateItems();
		// My-course rows show the record's time as mm:ss, so 30000 ms becomes 00:30.
		assertEquals("00:30", ((TextView) courses.getChildAt(0).findViewById(R.id.textView2)).getText().toString());
		courses.getChildAt(0).findViewById(R.id.imageView2).performClick();
		// Resuming from my course starts the video player again at the saved 30000 ms.
		assertEquals(30000, videoView(startedActivity(VideoActivity.class)).getCurrentPosition());
	}

	@Test
	public void theAudioPlayerPlaysPausesSkipsSeeksResumesAndSavesItsRecord() throws Exception {
		// The upgrade has to succeed first, because the records and lessons used below are written
		// and read after it.
		assertTrue(AsyncUpdateRunner.upgrade(app, ""));
		Record saved = new Record();
		saved.setLesson_id(103);
		saved.setName("行政法 第一讲（音频）");
		saved.setTime(60000);
		saved.setTotal(3725000);
		saved.setType(3);
		new RecordManager(app).add(saved);
		// Marking lesson 103 as the one playing ties the player to the saved record, so the
		// service starts at its time of 60000 ms, as checked below.
		EastStudy.PLAYING_LESSON_ID = 103;

		// Registering media info for this URL gives the shadow player built for it a duration of
		// 3725000 ms.
		String url = "http://hdmobile.lessons.example/files/xzf103.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(url)),
				new ShadowMediaPlayer.MediaInfo(3725000, 0));
		AtomicReference<ShadowMediaPlayer> player = new AtomicReference<ShadowMediaPlayer>();
		// The create listener keeps the shadow of the player that the service builds, so the test
		// can later fire that player's error callback.
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> player.set(shadow));
		// Binding to PlayerService is routed to this same service instance, so the activity and
		// the assertions both see one player.
		PlayerService service = Robolectric.setupService(PlayerService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, PlayerService.class),
				new ComponentName(app, PlayerService.class), service.onBind(null));

		Intent intent = new Intent(app, audioPlayerActivity.class).putExtra("CHOOSE_URL", url).putExtra("LESSON_NAME",
				"行政法 第一讲（音频）");
		audioPlayerActivity audio = Robolectric.buildActivity(audioPlayerActivity.class, intent).setup().get();
		idle();
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s and is shown as 01:02:05.
		assertEquals("01:02:05", ((TextView) audio.findViewById(R.id.duration)).getText().toString());
		assertEquals("您正在收听的课件是：行政法 第一讲（音频）",
				((TextView) audio.findViewById(R.id.audio_lesson_name)).getText().toString());
		assertEquals(60000, service.getCurrentPosition());

		ImageButton play = (ImageButton) audio.findViewById(R.id.btnPlay);
		// The player is already playing once set up, so the first click pauses it and the button
		// then shows the play icon.
		play.performClick();
		assertEquals(R.drawable.video_play, shadowOf(play.getDrawable()).getCreatedFromResId());
		audio.findViewById(R.id.btnFast).performClick();
		idle();
		// Fast forward moves 5000 ms, from 60000 to 65000. The two back clicks then give 65000 − 2
		// × 5000 = 55000.
		assertEquals(65000, service.getCurrentPosition());
		audio.findViewById(R.id.btnBack).performClick();
		idle();
		audio.findViewById(R.id.btnBack).performClick();
		idle();
		assertEquals(55000, service.getCurrentPosition());
		SeekBar seek = (SeekBar) audio.findViewById(R.id.seekbar);
		assertEquals(3725000, seek.getMax());
		// A change made by the user seeks the service. Progress counts milliseconds, since the
		// bar's max is the 3725000 ms duration.
		shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 120000, true);
		idle();
		assertEquals(120000, service.getCurrentPosition());

		// The second click resumes play and the icon turns to pause. Advancing the main looper by
		// 1.1 s lets the current-time label move on from 120000 ms, which is 2 min, so it reads
		// 00:02:0x.
		play.performClick();
		assertEquals(R.drawable.video_pause, shadowOf(play.getDrawable()).getCreatedFromResId());
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
		assertTrue(((TextView) audio.findViewById(R.id.curduration)).getText().toString().startsWith("00:02:0"));

		// An error from the media player, with what 1 and extra 0, ends playback with the 播放已停止
		// dialog.
		player.get().invokeErrorListener(1, 0);
		idle();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("播放已停止", shadowOf(error).getTitle().toString());

		back(audio);
		// Leaving the player stores the service's position after the error as the record's time.
		assertEquals(service.getCurrentPosition(), (int) new RecordManager(app).getByLid(103).getTime());
	}

	@Test
	public void favouritesDownloadCheckTheFileOnPlayAndUnfavour() throws Exception {
		// A 2 ms delay per chunk keeps the download running long enough for its start toast to be
		// checked. The delay drops to 0 once the download is confirmed, so the file then finishes
		// quickly.
		server.chunkDelayMillis = 2;
		MainActivity main = startMainWithCatalog();
		LessonManager lessons = new LessonManager(app);
		// Lessons 101 and 102 come from the catalog loaded at start, and favouring both gives the
		// favourites screen two rows.
		for (int id : new int[] { 101, 102 }) {
			Lesson l = lessons.get(id);
			l.setFavor(1);
			lessons.updateFavor(l);
		}
		HomeActivity home = (HomeActivity) main.getCurrentActivity();
		home.favorClick(null);
		FavorCourseActivity favor = startedActivity(FavorCourseActivity.class);
		View row = favouriteRow(favor, "刑法总论 第一讲");
		assertEquals("主讲教师 ：罗老师", ((TextView) row.findViewById(R.id.textView3)).getText().toString());
		// a row scrolled out of view and reused shows the lesson it is reused for
		ListView favourites = (ListView) favor.findViewById(R.id.favor_list);
		FavorListAdapter adapter = (FavorListAdapter) favourites.getAdapter();
		// The row built for position 0 is handed back as convertView for position 1, which checks
		// that a reused row is refilled instead of keeping its old name.
		View reused = adapter.getView(1, adapter.getView(0, null, favourites), favourites);
		assertEquals(adapter.getItem(1).getName(), ((TextView) reused.findViewById(R.id.textView1)).getText().toString());

		// The play button on a lesson that has no local file asks to download it; ticking the box
		// and confirming starts the download.
		row.findViewById(R.id.imageView2).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((Checkable) ask.findViewById(R.id.download_confirm_check)).setChecked(true);
		confirm();
		server.chunkDelayMillis = 0;
		waitFor("the download's start", () -> "已经开始下载".equals(ShadowToast.getTextOfLatestToast()));
		// getFilePathName stays null until the finished download has been recorded.
		waitFor("the download", () -> lessons.getFilePathName(101) != null);
		File file = new File(lessons.getFilePathName(101));

		home.favorClick(null);
		favor = startedActivity(FavorCourseActivity.class);
		// Cutting the file to 1000 bytes makes its content differ from the lesson, so playing it
		// shows the corrupt-file toast instead of opening the player.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.setLength(1000);
		}
		favouriteRow(favor, "刑法总论 第一讲").findViewById(R.id.imageView2).performClick();
		assertEquals("课件已损坏,请重新下载", ShadowToast.getTextOfLatestToast());

		// Writing the lesson's bytes back from offset 0 restores the file, so the next play passes
		// the check and opens the player on the local path.
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			raf.write(server.lessonFile("101"));
		}
		favouriteRow(favor, "刑法总论 第一讲").findViewById(R.id.imageView2).performClick();
		// The file check and the player start do not finish inside the click, so the test waits
		// until an activity has been queued.
		waitFor("the player", () -> shadowOf(app).peekNextStartedActivity() != null);
		VideoPlayerActivity player = startedActivity(VideoPlayerActivity.class);
		assertEquals(file.getPath(), player.getIntent().getStringExtra(EastStudy.PLAYING_URI));
		VideoView view = (VideoView) player.findViewById(R.id.vv);
		shadowOf(view).setDuration(900000);
		// Seeking to 12000 ms before back makes that the record's saved time.
		view.seekTo(12000);
		back(player);
		assertEquals(12000, (int) new RecordManager(app).getByLid(101).getTime());

		// The second button unfavours the row's lesson. The screen then finishes and starts itself
		// again, so the new instance lists only lesson 101.
		favouriteRow(favor, "民法总则 第一讲").findViewById(R.id.imageView3).performClick();
		assertEquals(0, (int) lessons.get(102).getFavor());
		assertTrue(favor.isFinishing());
		FavorCourseActivity again = startedActivity(FavorCourseActivity.class);
		assertEquals(1, ((ListView) again.findViewById(R.id.favor_list)).getAdapter().getCount());
	}

	/**
	 * Lays out the list's rows and returns the first one whose name matches, or fails the test
	 * naming the lesson it could not find.
	 */
	private static View favouriteRow(FavorCourseActivity favor, String name) {
		ListView list = (ListView) favor.findViewById(R.id.favor_list);
		shadowOf(list).populateItems();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.textView1)).getText().toString())) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no favourite " + name);
	}

	@Test
	public void myCourseDeletesOneRecordAndClearsAll() throws Exception {
		assertTrue(AsyncUpdateRunner.upgrade(app, ""));
		// Two records, each at 90000 of 180000 ms, give the my-course list one row per lesson.
		for (int id : new int[] { 101, 102 }) {
			Record r = new Record();
			r.setLesson_id(id);
			r.setName(new LessonManager(app).get(id).getName());
			r.setTime(90000);
			r.setTotal(180000);
			r.setType(1);
			new RecordManager(app).add(r);
		}
		MainActivity main = startMain();
		MyCourseActivity mine = tab(main, "MyCourseActivity");
		ListView list = (ListView) mine.findViewById(R.id.listen_list);
		shadowOf(list).populateItems();
		assertEquals(2, list.getAdapter().getCount());

		// A row's delete button takes effect only after its dialog is confirmed; both the stored
		// records and the rebuilt adapter then drop to one.
		list.getChildAt(0).findViewById(R.id.btn1).performClick();
		confirm();
		assertEquals(1, new RecordManager(app).list().size());
		assertEquals(1, ((ListView) mine.findViewById(R.id.listen_list)).getAdapter().getCount());

		// clear asks for its own confirmation and then removes every record, which leaves the list
		// empty.
		mine.clear(null);
		confirm();
		assertEquals(0, new RecordManager(app).list().size());
		assertEquals(0, ((ListView) mine.findViewById(R.id.listen_list)).getAdapter().getCount());
	}
}
