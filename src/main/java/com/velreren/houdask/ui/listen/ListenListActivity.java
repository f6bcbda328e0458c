/*
 * Shows the listening history as a portrait list with no title bar, backed by RecordManager and
 * drawn by the listen ListAdapter. prepareView creates the managers, loads the records, wires the
 * header back button and row taps, and sets an adapter. onResume reloads the records and sets a
 * fresh adapter each time. The clear handler asks for confirmation, deletes every record and
 * reruns prepareView, while the hardware back key opens the exit dialog and onDestroy cancels
 * downloads through LessonManager.
 */
package com.velreren.houdask.ui.listen;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velreren.houdask.R;
import com.velreren.houdask.SysApplication;
import com.velreren.houdask.bean.Record;
import com.velreren.houdask.manager.LessonManager;
import com.velreren.houdask.manager.RecordManager;
import com.velreren.houdask.util.Utils;

import java.util.List;

public class ListenListActivity extends Activity {
    private SharedPreferences mSharedPreferences;
    ListView mListView;
    private TextView mTitleView;
    /**
     * Both managers are created in prepareView and replaced each time it runs again, so they hold
     * the newest instances.
     */
    public LessonManager lessonManager;
    public RecordManager recordManager;
    List<Record> list;
    private ImageView backHeader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform throws once
        // content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.listen_list_activity);
        getWindow().setWindowAnimations(0);

        // prepareView must run here because onResume, which follows, reads recordManager and
        // mListView.
        prepareView();

        SysApplication.getInstance().addActivity(this);

    }

    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so the records are loaded and an adapter is set
        // twice on first launch.
        list = recordManager.list();
        mListView.setAdapter(new ListAdapter(this, list));
    }

    private void prepareView() {
        mSharedPreferences = getSharedPreferences("eaststudy", Context.MODE_PRIVATE);
        mTitleView = (TextView) findViewById(R.id.title_text);
        mTitleView.setText(R.string.listen);
        ImageView imageView = (ImageView) findViewById(R.id.clear);
        imageView.setVisibility(View.VISIBLE);

        lessonManager = new LessonManager(this);
        recordManager = new RecordManager(this);
        list = recordManager.list();
        // An empty history only shows a toast; the size call relies on recordManager.list() never
        // returning null.
        if (list.size()==0){
            Utils.showToast(this,"暂无听课记录");
        }
        mListView = (ListView) findViewById(R.id.listen_list);

        backHeader = (ImageView) findViewById(R.id.backHeader);
        backHeader.setImageResource(R.drawable.btn_back_style);
        // The header back button finishes the screen directly, unlike the hardware back key, which
        // goes through the exit dialog.
        View.OnClickListener backHeaderListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        };
        backHeader.setOnClickListener(backHeaderListener);
        mListView.setAdapter(new ListAdapter(this, list));
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent mIntent = new Intent();
                // Targets the plain Activity class, which is not a declared component of this app, so
                // the tap opens nothing instead of ending the app.
                mIntent.setClass(ListenListActivity.this, Activity.class);
                // Failing to find the target is caught and ignored, so a row tap simply has no
                // effect.
                try {
                    startActivity(mIntent);
                } catch (ActivityNotFoundException e) {
                }
            }
        });
    }


    public boolean onKeyDown(int nKeyCode, KeyEvent mEvent) {
        // Only the first press counts, so key repeats are ignored, and returning true keeps the
        // default handling from finishing the activity.
        if (nKeyCode == KeyEvent.KEYCODE_BACK && mEvent.getRepeatCount() == 0) {
            Utils.ShowExitdialog(ListenListActivity.this);
            return true;
        }
        return super.onKeyDown(nKeyCode, mEvent);
    }


    @Override
    protected void onDestroy() {
        // This cancels through the LessonManager created by the latest prepareView, which is a
        // different instance after a clear.
        lessonManager.cancelDownload();

        super.onDestroy();
    }

    /**
     * The View argument is not read; the dialog works on this activity alone.
     */
    public void clear(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("确定要清空听课记录吗?");
        builder.setTitle("提示");
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    recordManager.deleteAll();
                    // Rebuilding through prepareView creates new managers, reloads the now empty
                    // list and shows the empty toast. Exceptions from deleting or rebuilding are
                    // swallowed, so the dialog just closes.
                    prepareView();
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
}
