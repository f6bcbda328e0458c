/*
 * Binds each listening-history Record to a listen_item row showing its name, last study date, last
 * position and total length, plus the lesson photo fetched through LessonManager. Tapping the play
 * image compares the local file's length with the size LessonManager reports for the lesson. It
 * then sets EastStudy.PLAYING_LESSON_ID and hands PlayerUtil.play either the local path or a URL
 * resolved by Utils.getActualUrl, with the resume position in seconds. The list is kept as the
 * reference the activity passed in.
 */
package com.velreren.houdask.ui.listen;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.util.DateUtil;
import com.velreren.houdask.util.Utils;

import framework.system.videoplayer.util.PlayerUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

public class ListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    List<Record> list;
    ListenListActivity context;
    private LessonManager lessonManager;

    public ListAdapter(ListenListActivity context, List<Record> list) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;
        lessonManager = new LessonManager(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return list != null ? list.size() : 0;
    }

    @Override
    public Record getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow row order rather than the record itself.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as is, and only a missing one is inflated, so every view below
        // must be reset on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listen_item, null);
        }
        final Record record = getItem(position);
        TextView value = (TextView) convertView.findViewById(R.id.item_id);
        TextView timeTextView = (TextView) convertView.findViewById(R.id.item_time_id);
        TextView studyTime = (TextView) convertView.findViewById(R.id.listen_time_id);

        ImageView imageView2 = (ImageView) convertView.findViewById(R.id.imageView2);
        ImageView imageView1 = (ImageView) convertView.findViewById(R.id.imageView1);

        // getDate() is used as epoch milliseconds, and DateUtil formats it with a null pattern
        // argument.
        String time = DateUtil.toString(new Date(record.getDate()), null);

        value.setText(record.getName());
        timeTextView.setText("上次学习:" + time);

        String s_time = "";
        String t_time = "";

        // Times are in milliseconds and are shown as whole seconds under a minute, otherwise as
        // whole minutes truncated; 59,999 ms gives "59秒" and 150,000 ms gives "2分钟".
        int m_time = (int) (record.getTime() / (60 * 1000));
        if (m_time == 0) {
            s_time = record.getTime() / 1000 + "秒";
        } else {
            s_time = m_time + "分钟";
        }

        // The total uses the same rule, so 3,600,000 ms shows as "60分钟" with no hour unit.
        int m_total = (int) (record.getTotal() / (60 * 1000));
        if (m_total == 0) {
            t_time = record.getTotal() / 1000 + "秒";
        } else {
            t_time = m_total + "分钟";
        }

        // The lesson is looked up once per bind by the record's lesson id, only to load its photo
        // into the row.
        Lesson lesson = lessonManager.get(record.getLesson_id());

        Utils.getImage(context, lesson.getPhoto(), imageView1);

        studyTime.setText("上次学习至:" + s_time + "    总学时:" + t_time);

        // The listener is replaced on every bind so a recycled row plays the record now at this
        // position, not the one it first showed.
        imageView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = lessonManager.getFilePathName(record.getLesson_id());
                Lesson lesson = lessonManager.get(record.getLesson_id());

                // A reported size of 0 skips the check; any other mismatch with the file length,
                // such as 5,000,000 against 4,200,000 bytes, shows the damaged-file toast and
                // stops. Any exception here is ignored and playback goes on.
                try {
                    int fileSize = lessonManager.getFileSize(record.getLesson_id());
                    File file = new File(url);
                    if (fileSize != 0 && fileSize != file.length()) {
                        Toast.makeText(context, "课件已损坏,请重新下载", Toast.LENGTH_SHORT).show();
                        return;
                    }
                } catch (Exception e) {
                }

                // With no local path the lesson is streamed from the record's own URL after
                // Utils.getActualUrl rewrites it for this context.
                if (url != null) {
                    EastStudy.PLAYING_LESSON_ID = record.getLesson_id();
                    // The resume position is passed in seconds, as the pages pass it.
                    PlayerUtil.play(url, context, lesson.getName(), String.valueOf(record.getTime() / 1000f));
                } else {
                    String sendUrl = Utils.getActualUrl(record.getUrl(), context);
                    EastStudy.PLAYING_LESSON_ID = record.getLesson_id();

                    PlayerUtil.play(sendUrl, context, lesson.getName(), String.valueOf(record.getTime() / 1000f));
                }

            }
        });

        return convertView;
    }

}
