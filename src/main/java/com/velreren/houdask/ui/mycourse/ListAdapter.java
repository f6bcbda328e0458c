/*
 * Binds each Record to a my_course_item row with a progress bar, an mm:ss position label, a
 * type-based icon and a delete button. Tapping the icon sets EastStudy.PLAYING_LESSON_ID and plays
 * through PlayerUtil, using the local file path when LessonManager has one and the lesson's own
 * URL otherwise, with the position in seconds. The delete button asks for confirmation, removes
 * records by lesson id through this adapter's RecordManager and calls
 * MyCourseActivity.prepareView, which reloads from storage and replaces this adapter with a new
 * one.
 */
package com.velreren.houdask.ui.mycourse;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.bean.EastStudy;
import com.velreren.houdask.bean.Lesson;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.manager.RecordManager;

import framework.system.videoplayer.util.PlayerUtil;

import java.util.List;

public class ListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    List<Record> list;
    MyCourseActivity context;
    private LessonManager lessonManager;
    /**
     * This adapter keeps its own RecordManager, used only for deletes; the activity holds a
     * separate one.
     */
    private RecordManager recordManager;

    public ListAdapter(MyCourseActivity context, List<Record> list) {
        this.mInflater = LayoutInflater.from(context);
        this.context = context;
        this.list = list;

        lessonManager = new LessonManager(this.context);
        recordManager = new RecordManager(this.context);
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return list != null ? list.size() : 0;
    }

    @Override
    public Record getItem(int position) {
        return list != null ? list.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a record across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row keeps its old listeners and values until they are reset below.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.my_course_item, null);
        }
        final Record record = getItem(position);

        TextView value = (TextView) convertView.findViewById(R.id.item_id);
        TextView textView2 = (TextView) convertView.findViewById(R.id.textView2);
        Button btn1 = (Button) convertView.findViewById(R.id.btn1);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView2);
        ProgressBar  progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar1);
        // The bar works in whole seconds, so total 125,500 ms and time 60,400 ms give max 125 and
        // progress 60.
        progressBar.setMax(record.getTotal()/1000);
        progressBar.setProgress(record.getTime()/1000);

        value.setText(record.getName());
        Integer type = record.getType();
        // Type 3 gets the audio image, other types the video image.
        if(type == 3){
            imageView.setImageResource(R.drawable.audio_img);
        } else {
            imageView.setImageResource(R.drawable.video_img);
        }

        // Minutes are never folded into hours, and seconds are padded to two digits; 125,000 ms
        // gives "02:05", 45,000 ms gives "00:45" and 3,900,000 ms gives "65:00".
        int m_time = (int) (record.getTime() / (60 * 1000));
        int s_time = (int) (record.getTime() / 1000 % 60) ;
        String s = "";
        if(s_time >= 10 ){
             s = s_time +"";
        }else{
             s = "0"+s_time +"";
        }
        String time = "";
        if (m_time == 0) {
            time = "00:"+s;
        } else if(m_time >= 10){
            time=m_time+":"+s;
        }else{
            time = "0"+m_time+":"+s;
        }

        textView2.setText(time);

        // The listener is reset on each bind so a recycled row plays its current record.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String url =lessonManager.getFilePathName(record.getLesson_id());
                Lesson lesson = lessonManager.get(record.getLesson_id());
                // The literal text "null" is treated the same as a missing path, so both fall
                // through to the lesson URL.
                if (url != null && !"null".equals(url)) {
                    EastStudy.PLAYING_LESSON_ID = record.getLesson_id();
                    // The resume position is passed in seconds, as the pages pass it.
                    float progress = record.getTime() / 1000f;
                    PlayerUtil.play(url, context,lesson.getName(),String.valueOf(progress));
                } else {

                    // The lesson is fetched a second time here, and its own URL is played as is,
                    // with no rewriting step.
                    url = lessonManager.get(record.getLesson_id()).getUrl();
                    EastStudy.PLAYING_LESSON_ID = record.getLesson_id();
                    float progress = record.getTime() / 1000f;
                    PlayerUtil.play(url, context,lesson.getName(),String.valueOf(progress));

                }

            }
        });

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setMessage("确定要删除听课记录吗?");
                builder.setTitle("提示");
                builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // The record is removed by lesson id rather than by position in this
                            // list.
                            recordManager.delete(record.getLesson_id());
                            // prepareView sets a new adapter on the list, so this adapter and its
                            // managers are no longer used after a delete. Any exception is
                            // swallowed and the dialog closes.
                            context.prepareView();
                        } catch (Exception e) {
                        }
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });

        return convertView;
    }


}
