/*
 * Starts the video player activity and saves playback records for the lesson currently playing.
 * play(Lesson, ...) stores the lesson id in EastStudy.PLAYING_LESSON_ID, makes sure the lesson is
 * stored, and then delegates to play(url, ...). record later reads the same id to build its
 * Record. Each method catches and prints its own exceptions, so a failure leaves nothing started
 * or saved.
 */
package framework.system.videoplayer.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.nmbb.oplayer.ui.player.VideoActivity;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.manager.RecordManager;

public class PlayerUtil {

    /**
     * 打开播放界面，从指定位置开始播放
     */
    public static void play(String url, Context context, String displayName,String position) {
        try {
            Intent intent = new Intent(context, VideoActivity.class);
            intent.setData(Uri.parse(url));
            intent.putExtra("displayName", displayName);
            // position must be numeric. A non-number or null throws, the catch below swallows it,
            // and no player is started.
            float passedTime=Float.parseFloat(position);
            // The player receives the position as a float extra, so "12.5" arrives as 12.5f.
            intent.putExtra("startPosition", passedTime);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void play(Lesson l, Context context,String position) {
        try {
            // The id is set before any lookup, so it changes even if the launch below fails.
            // record and the audio player read it later.
            EastStudy.PLAYING_LESSON_ID=l.get_id();
            LessonManager lessonManager = new LessonManager(context);
            Lesson lesson = lessonManager.get(l.get_id());
            // An unknown lesson is stored as given and played from its own URL. A known lesson
            // keeps its stored fields, but its URL is replaced by the stored filename when one
            // exists.
            if (lesson == null) {
                new LessonManager(context).add(l);
                lesson = l;
            } else {
                String filename = lessonManager.getFilename(l.get_id());
                if (!"".equals(filename)) {
                    lesson.setUrl(filename);
                }
            }
            play(lesson.getUrl(), context, lesson.getName(),position);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 记录播放数据
     */
    public static void record(Context context, int playdTime, int duration) {
        try {
            LessonManager lessonManager = new LessonManager(context);
            RecordManager recordManager = new RecordManager(context);

            Record r = new Record();
            // If no lesson is stored under the id, l is null, the catch prints the exception, and
            // no record is added.
            Lesson l = lessonManager.get(EastStudy.PLAYING_LESSON_ID);
            r.setLesson_id(EastStudy.PLAYING_LESSON_ID);
            r.setName(l.getName());
            r.setTime(playdTime);
            r.setTotal(duration);
            r.setUrl(l.getUrl());
            r.setType(l.getType());
            recordManager.add(r);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
